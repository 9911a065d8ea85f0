// Stand-in for the host platform's kinds of display formats.
package kd.bos.entity.format;

public enum FormatTypes {
    Date, Time, Number, Currency
}
