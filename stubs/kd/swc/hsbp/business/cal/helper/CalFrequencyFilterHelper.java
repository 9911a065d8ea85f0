// Stand-in for the shared library's CalFrequencyFilterHelper.
package kd.swc.hsbp.business.cal.helper;

public class CalFrequencyFilterHelper {

    /** Limits a calculation-frequency picker to the frequencies usable in a country. */
    public static void setCalFrequencyFilter(kd.bos.form.field.events.BeforeF7SelectEvent evt, Long countryId) {
        evt.addCustomQFilter(kd.swc.hsbp.business.area.AreaHelper.addCountryFilter(countryId));
    }
}
