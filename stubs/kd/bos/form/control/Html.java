// Stand-in for the host platform's Html control.
package kd.bos.form.control;

public class Html extends Control {

    private String content;

    /** The HTML shown (the host's method name is spelt setConent). */
    public void setConent(String content) {
        this.content = content;
        log("html " + content);
    }

    public String getConent() {
        return content;
    }

    public String getContent() {
        return content;
    }
}
