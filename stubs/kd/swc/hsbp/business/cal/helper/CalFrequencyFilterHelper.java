// Stand-in for the shared library's CalFrequencyFilterHelper.
package kd.swc.hsbp.business.cal.helper;

public class CalFrequencyFilterHelper {

    /** Frequencies of the country (or of every country), enabled and audited. */
    public static void setCalFrequencyFilter(kd.bos.form.field.events.BeforeF7SelectEvent event, Long countryId) {
        kd.bos.orm.query.QFilter filter = kd.swc.hsbp.business.area.AreaHelper.addCountryFilter(countryId);
        filter.and(new kd.bos.orm.query.QFilter("enable", "=", "1"));
        filter.and(new kd.bos.orm.query.QFilter("status", "=", "C"));
        event.addCustomQFilter(filter);
    }
}
