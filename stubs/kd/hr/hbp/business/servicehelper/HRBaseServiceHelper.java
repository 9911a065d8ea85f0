// Stand-in for the shared library's h r base service helper.
package kd.hr.hbp.business.servicehelper;

public class HRBaseServiceHelper {
}
