// Stand-in for the host platform's user time format.
package kd.bos.entity.format;

public class TimeFormatObject {
    private String pattern = "HH:mm:ss";

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
