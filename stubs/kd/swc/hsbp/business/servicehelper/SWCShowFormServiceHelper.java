// Stand-in for the shared library's s w c show form service helper.
package kd.swc.hsbp.business.servicehelper;

public class SWCShowFormServiceHelper {
}
