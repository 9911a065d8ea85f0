// Stand-in for the host platform's date display format: a date pattern.
package kd.bos.entity.format;

public class DateFormatObject {
    private final String pattern;

    public DateFormatObject(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }
}
