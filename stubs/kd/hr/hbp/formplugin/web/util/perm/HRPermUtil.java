// Stand-in for the shared library's HRPermUtil.
package kd.hr.hbp.formplugin.web.util.perm;

public class HRPermUtil {
}
