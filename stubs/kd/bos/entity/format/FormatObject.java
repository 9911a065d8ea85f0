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

    private NumberFormatObject numberFormat = new NumberFormatObject();
    private TimeFormatObject timeFormat = new TimeFormatObject();
    private CurrencyFormatObject currencyFormat = new CurrencyFormatObject();

    public NumberFormatObject getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(NumberFormatObject numberFormat) {
        this.numberFormat = numberFormat;
    }

    public TimeFormatObject getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(TimeFormatObject timeFormat) {
        this.timeFormat = timeFormat;
    }

    public CurrencyFormatObject getCurrencyFormat() {
        return currencyFormat;
    }

    public void setCurrencyFormat(CurrencyFormatObject currencyFormat) {
        this.currencyFormat = currencyFormat;
    }
}
