/*
 * Holds the batch period-generation settings as a plain serializable bean. Each field has a getter
 * and setter that store the value as given, with no checks. Unset int fields read as 0, and unset
 * String, Long and Date fields read as null.
 */
package kd.swc.hsas.business.cal.vo;

/**
 * What the batch-generate dialog hands back to the period form: the frequency and its start rule, how many
 * periods to generate from which start date, and how the period, pay-out and payment dates are derived.
 */
public class BatchGenerateReturnInfo implements java.io.Serializable {
    /**
     * Java serialization compares this value, so changing it makes instances serialized earlier
     * unreadable.
     */
    private static final long serialVersionUID = 1L;
    private String calFrequencyType;
    private Long calFrequencyPkValue;
    /**
     * The number of periods to generate. As an int it is 0 when never set, and nothing here
     * rejects 0 or negative counts.
     */
    private int createRowCount;
    /**
     * The four start-rule day values sit side by side. The bean does not check which one the
     * frequency type needs or whether the day is in range, so the reader of this object must pick
     * the one that applies.
     */
    private int monthDay;
    private int weekDay;
    private int halfMonthFirstDay;
    private int halfMonthSecDay;
    private java.util.Date startDate;
    /**
     * Each of the period, rate and pay dates is described by a field name. The rate and pay dates
     * also carry a rule string and a day number. These are stored as given, without checking that
     * the rule and the day fit together.
     */
    private String periodDateUseField;
    private String rateDateUseField;
    private String rateDateRule;
    private int rateDateDay;
    private String payDateUseField;
    private String payDateRule;
    private int payDateDay;

    public String getCalFrequencyType() {
        return calFrequencyType;
    }

    public void setCalFrequencyType(String calFrequencyType) {
        this.calFrequencyType = calFrequencyType;
    }

    public Long getCalFrequencyPkValue() {
        return calFrequencyPkValue;
    }

    public void setCalFrequencyPkValue(Long calFrequencyPkValue) {
        this.calFrequencyPkValue = calFrequencyPkValue;
    }

    public int getCreateRowCount() {
        return createRowCount;
    }

    public void setCreateRowCount(int createRowCount) {
        this.createRowCount = createRowCount;
    }

    public int getMonthDay() {
        return monthDay;
    }

    public void setMonthDay(int monthDay) {
        this.monthDay = monthDay;
    }

    public int getWeekDay() {
        return weekDay;
    }

    public void setWeekDay(int weekDay) {
        this.weekDay = weekDay;
    }

    public int getHalfMonthFirstDay() {
        return halfMonthFirstDay;
    }

    public void setHalfMonthFirstDay(int halfMonthFirstDay) {
        this.halfMonthFirstDay = halfMonthFirstDay;
    }

    public int getHalfMonthSecDay() {
        return halfMonthSecDay;
    }

    public void setHalfMonthSecDay(int halfMonthSecDay) {
        this.halfMonthSecDay = halfMonthSecDay;
    }

    public java.util.Date getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    public String getPeriodDateUseField() {
        return periodDateUseField;
    }

    public void setPeriodDateUseField(String periodDateUseField) {
        this.periodDateUseField = periodDateUseField;
    }

    public String getRateDateUseField() {
        return rateDateUseField;
    }

    public void setRateDateUseField(String rateDateUseField) {
        this.rateDateUseField = rateDateUseField;
    }

    public String getRateDateRule() {
        return rateDateRule;
    }

    public void setRateDateRule(String rateDateRule) {
        this.rateDateRule = rateDateRule;
    }

    public int getRateDateDay() {
        return rateDateDay;
    }

    public void setRateDateDay(int rateDateDay) {
        this.rateDateDay = rateDateDay;
    }

    public String getPayDateUseField() {
        return payDateUseField;
    }

    public void setPayDateUseField(String payDateUseField) {
        this.payDateUseField = payDateUseField;
    }

    public String getPayDateRule() {
        return payDateRule;
    }

    public void setPayDateRule(String payDateRule) {
        this.payDateRule = payDateRule;
    }

    public int getPayDateDay() {
        return payDateDay;
    }

    public void setPayDateDay(int payDateDay) {
        this.payDateDay = payDateDay;
    }
}
