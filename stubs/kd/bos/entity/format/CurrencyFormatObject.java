// Stand-in for the host platform's user currency format: a number format with the currency sign in front.
package kd.bos.entity.format;

public class CurrencyFormatObject extends NumberFormatObject {
    private String currencySymbols = "";

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols == null ? "" : currencySymbols;
    }
}
