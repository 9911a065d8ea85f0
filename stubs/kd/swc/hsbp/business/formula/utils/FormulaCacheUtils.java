// Stand-in for the shared library's formula cache utils.
package kd.swc.hsbp.business.formula.utils;

public class FormulaCacheUtils {
}
