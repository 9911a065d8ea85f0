// Stand-in for the host platform's QRCode control.
package kd.bos.form.control;

public class QRCode extends Control {
    private String url;

    public void setUrl(String url) {
        this.url = url;
        host.Journal.log("qrcode " + getKey() + " " + url);
    }

    public String getUrl() {
        return url;
    }
}
