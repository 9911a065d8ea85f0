// Stand-in for the host platform's QRCode control.
package kd.bos.form.control;

public class QRCode extends Control {
    public void setUrl(String url) {
        log("url " + url);
    }
}
