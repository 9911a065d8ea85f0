// Stand-in for the shared HR library's data access factory: empty, used only by plug-ins left out of the build.
package kd.hr.hbp.business.dao.factory;

public class HRBaseDaoFactory {
}
