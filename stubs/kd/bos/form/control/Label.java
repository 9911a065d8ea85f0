// Stand-in for the host platform's label: its text is kept and journaled.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        log("text " + text);
    }

    public String getText() {
        return text;
    }

    public void hideTips() {
        log("tips hidden");
    }
}
