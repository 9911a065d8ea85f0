// Stand-in for the shared library's calculation frequency filter: the frequency F7 offers those of the country and those of none.
package kd.swc.hsbp.business.cal.helper;

public class CalFrequencyFilterHelper {

    /** The frequency F7 offers the frequencies of the country (and those of no country). */
    public static void setCalFrequencyFilter(kd.bos.form.field.events.BeforeF7SelectEvent evt, Long countryId) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("country.id", "=", countryId);
        filter.or(kd.bos.orm.query.QFilter.isNull("country"));
        evt.addCustomQFilter(filter);
    }
}
