// Stand-in for the host platform's Html control.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
        log("content " + content);
    }

    public String getContent() {
        return content;
    }
}
