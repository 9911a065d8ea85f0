// Stand-in for the shared library's AreaHelper.
package kd.swc.hsbp.business.area;

public class AreaHelper {
}
