// Stand-in for the shared library's AreaHelper.
package kd.swc.hsbp.business.area;

public class AreaHelper {

    /** Base data usable in a country: assigned to that country, or to none (all countries). */
    public static kd.bos.orm.query.QFilter addCountryFilter(long countryId) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("country.id", "=", countryId);
        return filter.or(new kd.bos.orm.query.QFilter("country", "is null", null));
    }
}
