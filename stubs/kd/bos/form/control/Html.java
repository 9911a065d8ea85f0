// Stand-in for the host platform's Html control.
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String content) {
        log("content " + content);
    }
}
