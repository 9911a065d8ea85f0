// Stand-in for the shared library's check result: passed or not, with the message of what failed.
package kd.swc.hsbp.business.dto.checkresult;

public class CheckResult {
    private boolean pass;
    private String message;

    public CheckResult() {
        this(true, "");
    }

    public CheckResult(boolean pass, String message) {
        this.pass = pass;
        this.message = message;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
