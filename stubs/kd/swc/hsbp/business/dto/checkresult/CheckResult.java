// Stand-in for the shared library's result of a check: passed or not, and the message.
package kd.swc.hsbp.business.dto.checkresult;

import java.io.Serializable;

public class CheckResult implements Serializable {
    private boolean pass;
    private String message;

    public CheckResult() {
        this.pass = true;
    }

    public CheckResult(boolean pass, String message) {
        this.pass = pass;
        this.message = message;
    }

    public static CheckResult pass() {
        return new CheckResult(true, null);
    }

    public static CheckResult fail(String message) {
        return new CheckResult(false, message);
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
