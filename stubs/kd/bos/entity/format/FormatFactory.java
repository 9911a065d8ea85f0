// Stand-in for the host platform's format factory: a java.text.Format for a kind of value and the user's formats.
package kd.bos.entity.format;

import java.text.Format;
import java.text.SimpleDateFormat;

public class FormatFactory {
    private final FormatTypes type;

    private FormatFactory(FormatTypes type) {
        this.type = type;
    }

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory(type);
    }

    public Format getFormat(FormatObject formats) {
        if (type == FormatTypes.Date && formats.getDateFormat() != null) {
            return new SimpleDateFormat(formats.getDateFormat().getPattern());
        }
        return type == FormatTypes.Time ? new SimpleDateFormat("HH:mm:ss") : new SimpleDateFormat("yyyy-MM-dd");
    }
}
