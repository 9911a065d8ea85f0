// Stand-in for the shared library's h r base dao factory.
package kd.hr.hbp.business.dao.factory;

public class HRBaseDaoFactory {
}
