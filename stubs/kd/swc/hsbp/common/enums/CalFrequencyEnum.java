// Stand-in for the shared library's calculation frequencies, named as stored.
package kd.swc.hsbp.common.enums;

public enum CalFrequencyEnum {
    DAY, WEEK, BIWEEKLY, HALF_MONTH, MONTH, SEASON, HALF_YEAR, YEAR, OTHER
}
