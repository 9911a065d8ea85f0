package kd.swc.hsas.business.paysalarysetting;

/**
 * PaySalarySettingHelper
 */
public class PaySalarySettingHelper {
    /** 删除全部分录行用的行号：0 .. rowCount-1 */
    public static int[] getDeleteRowIndexes(int rowCount) {
        int[] rows = new int[Math.max(rowCount, 0)];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        return rows;
    }
}
