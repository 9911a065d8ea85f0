// Stand-in for the shared library's HRBaseServiceHelper.
package kd.hr.hbp.business.servicehelper;

public class HRBaseServiceHelper {
}
