// Stand-in for the shared HR library's text helpers: empty, used only by plug-ins left out of the build.
package kd.hr.hbp.common.util;

public class HRStringUtils {
}
