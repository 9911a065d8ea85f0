package kd.swc.hsas.common.constants;

/**
 * CalTableExportProgressConstants
 */
public class CalTableExportProgressConstants {
}
