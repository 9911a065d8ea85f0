// Stand-in for the shared library's area helper.
package kd.swc.hsbp.business.area;

public class AreaHelper {
}
