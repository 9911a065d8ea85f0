// Stand-in for the host platform's Image control.
package kd.bos.form.control;

public class Image extends Control {

    public void setUrl(String url) {
        log("url " + url);
    }
}
