// Stand-in for the shared library's HRBaseDaoFactory.
package kd.hr.hbp.business.dao.factory;

public class HRBaseDaoFactory {
}
