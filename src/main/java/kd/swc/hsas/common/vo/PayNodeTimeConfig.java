/*
 * Plain serializable bean with one getter and setter per field and no logic of its own; radio
 * decides whether a rule uses the calendar period fields or workCalDay.
 */
package kd.swc.hsas.common.vo;

import java.io.Serializable;

/**
 * 发薪节点时间规则（版本分录 starttimecfg/endtimecfg 的 JSON）：按期间日期加减天数，或按工作日历第几天；
 * 可选节假日顺延（holidayWay: before/after）与指定时间（当日秒数）。
 */
public class PayNodeTimeConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    /** calPeriod | workCalendar */
    private String radio;
    /** 期间日期字段：startDate / endDate / payDate ... */
    private String calPeriodField;
    /**
     * Primitive, so a rule that never sets it counts zero days.
     */
    private int calPeriodDays;
    /** before | after */
    private String calPeriodWay;
    /**
     * Defaults to 0 when unset, like calPeriodDays.
     */
    private int workCalDay;
    /**
     * Defaults to TRUE, but as a Boolean it can be set to null, and unboxing a null throws
     * NullPointerException.
     */
    private Boolean autoCreateEnable = Boolean.TRUE;
    /**
     * Defaults to FALSE, and can likewise be set to null.
     */
    private Boolean holidayEnable = Boolean.FALSE;
    private String holidayWay;
    /**
     * Null when no time is given; counted in seconds of the day, 09:30 is 34200.
     */
    private Integer specificTime;

    public String getRadio() {
        return radio;
    }

    public void setRadio(String radio) {
        this.radio = radio;
    }

    public String getCalPeriodField() {
        return calPeriodField;
    }

    public void setCalPeriodField(String calPeriodField) {
        this.calPeriodField = calPeriodField;
    }

    public int getCalPeriodDays() {
        return calPeriodDays;
    }

    public void setCalPeriodDays(int calPeriodDays) {
        this.calPeriodDays = calPeriodDays;
    }

    public String getCalPeriodWay() {
        return calPeriodWay;
    }

    public void setCalPeriodWay(String calPeriodWay) {
        this.calPeriodWay = calPeriodWay;
    }

    public int getWorkCalDay() {
        return workCalDay;
    }

    public void setWorkCalDay(int workCalDay) {
        this.workCalDay = workCalDay;
    }

    public Boolean getAutoCreateEnable() {
        return autoCreateEnable;
    }

    public void setAutoCreateEnable(Boolean autoCreateEnable) {
        this.autoCreateEnable = autoCreateEnable;
    }

    public Boolean getHolidayEnable() {
        return holidayEnable;
    }

    public void setHolidayEnable(Boolean holidayEnable) {
        this.holidayEnable = holidayEnable;
    }

    public String getHolidayWay() {
        return holidayWay;
    }

    public void setHolidayWay(String holidayWay) {
        this.holidayWay = holidayWay;
    }

    public Integer getSpecificTime() {
        return specificTime;
    }

    public void setSpecificTime(Integer specificTime) {
        this.specificTime = specificTime;
    }
}
