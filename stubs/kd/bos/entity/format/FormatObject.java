// Stand-in for the host platform's user display formats.
package kd.bos.entity.format;

public class FormatObject {
    private DateFormatObject dateFormat;

    public DateFormatObject getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(DateFormatObject dateFormat) {
        this.dateFormat = dateFormat;
    }
}
