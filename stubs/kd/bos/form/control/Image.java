// Stand-in for the host platform's Image control.
package kd.bos.form.control;

public class Image extends Control {

    public void setTips(String tips) {
        log("tips " + tips);
    }
}
