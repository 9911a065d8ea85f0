// Stand-in for the shared library's FormulaCacheUtils.
package kd.swc.hsbp.business.formula.utils;

public class FormulaCacheUtils {
}
