// Stand-in for the host platform's user number format: fraction digits and grouping.
package kd.bos.entity.format;

public class NumberFormatObject {
    private int minimumFractionDigits;
    private int maximumFractionDigits = 10;
    private boolean groupingUsed = true;

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
        if (maximumFractionDigits < minimumFractionDigits) {
            maximumFractionDigits = minimumFractionDigits;
        }
    }

    public int getMaximumFractionDigits() {
        return maximumFractionDigits;
    }

    public void setMaximumFractionDigits(int maximumFractionDigits) {
        this.maximumFractionDigits = maximumFractionDigits;
    }

    public boolean isGroupingUsed() {
        return groupingUsed;
    }

    public void setGroupingUsed(boolean groupingUsed) {
        this.groupingUsed = groupingUsed;
    }

    /** A decimal format of these digits, with the prefix. */
    java.text.DecimalFormat toFormat(String prefix) {
        java.text.DecimalFormat f = new java.text.DecimalFormat();
        f.setGroupingUsed(groupingUsed);
        f.setMinimumFractionDigits(minimumFractionDigits);
        f.setMaximumFractionDigits(Math.max(minimumFractionDigits, maximumFractionDigits));
        f.setPositivePrefix(prefix);
        f.setNegativePrefix(prefix + "-");
        return f;
    }
}
