// Stand-in for the shared library's h r perm util.
package kd.hr.hbp.formplugin.web.util.perm;

public class HRPermUtil {
}
