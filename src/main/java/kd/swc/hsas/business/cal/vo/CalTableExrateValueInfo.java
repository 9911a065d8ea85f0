/*
 * Holds the result of converting one amount: the amount in the calculation currency, the original
 * amount, and the exchange-rate row and rate used. The getters and setters are plain. exrateRowId
 * is a primitive long, so it reads 0 when never set, while the BigDecimal fields read null.
 */
package kd.swc.hsas.business.cal.vo;

import java.math.BigDecimal;

/**
 * 金额换算结果：计算币别金额、原币金额及所用汇率
 */
public class CalTableExrateValueInfo {
    private BigDecimal calAmountValue;
    private BigDecimal oriAmountValue;
    private long exrateRowId;
    private BigDecimal exrateValue;

    public BigDecimal getCalAmountValue() {
        return calAmountValue;
    }

    public void setCalAmountValue(BigDecimal calAmountValue) {
        this.calAmountValue = calAmountValue;
    }

    public BigDecimal getOriAmountValue() {
        return oriAmountValue;
    }

    public void setOriAmountValue(BigDecimal oriAmountValue) {
        this.oriAmountValue = oriAmountValue;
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
