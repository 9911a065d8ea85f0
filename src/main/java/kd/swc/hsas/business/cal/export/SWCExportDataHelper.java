package kd.swc.hsas.business.cal.export;

/**
 * SWCExportDataHelper
 */
public class SWCExportDataHelper {
}
