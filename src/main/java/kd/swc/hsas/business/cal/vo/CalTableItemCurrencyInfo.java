/*
 * Records, for one calculation record, its original and calculation currency ids and the rate row
 * and rate value that convert between them. Getters and setters store values as given.
 */
package kd.swc.hsas.business.cal.vo;

import java.math.BigDecimal;

/**
 * 计算记录的币别与换算汇率（原币 → 计算币别）
 */
public class CalTableItemCurrencyInfo {
    private Long calTableId;
    private Long oriCurrencyId;
    private Long calCurrencyId;
    /**
     * Primitive, so it is 0 when no rate row was set.
     */
    private long exrateRowId;
    /**
     * Defaults to one, so an unset rate reads as 1 rather than null. Multiplying by it leaves an
     * amount unchanged, e.g. 250 stays 250.
     */
    private BigDecimal exrateValue = BigDecimal.ONE;

    public Long getCalTableId() {
        return calTableId;
    }

    public void setCalTableId(Long calTableId) {
        this.calTableId = calTableId;
    }

    public Long getOriCurrencyId() {
        return oriCurrencyId;
    }

    public void setOriCurrencyId(Long oriCurrencyId) {
        this.oriCurrencyId = oriCurrencyId;
    }

    public Long getCalCurrencyId() {
        return calCurrencyId;
    }

    public void setCalCurrencyId(Long calCurrencyId) {
        this.calCurrencyId = calCurrencyId;
    }

    public long getExrateRowId() {
        return exrateRowId;
    }

    public void setExrateRowId(long exrateRowId) {
        this.exrateRowId = exrateRowId;
    }

    public BigDecimal getExrateValue() {
        return exrateValue;
    }

    public void setExrateValue(BigDecimal exrateValue) {
        this.exrateValue = exrateValue;
    }
}
