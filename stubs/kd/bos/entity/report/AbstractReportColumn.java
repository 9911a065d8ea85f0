// Stand-in for the host platform's report column base: caption, user format, and its client metadata.
package kd.bos.entity.report;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.format.FormatObject;

public abstract class AbstractReportColumn {
    private LocaleString caption = new LocaleString("");
    private FormatObject userFormat;
    private boolean hideSingleColumnRow;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public FormatObject getUserFormat() {
        return userFormat;
    }

    public void setUserFormat(FormatObject userFormat) {
        this.userFormat = userFormat;
    }

    public boolean isHideSingleColumnRow() {
        return hideSingleColumnRow;
    }

    public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
        this.hideSingleColumnRow = hideSingleColumnRow;
    }

    public abstract Map<String, Object> createColumn();
}
