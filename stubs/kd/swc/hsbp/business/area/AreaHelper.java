// Stand-in for the shared library's area helper.
package kd.swc.hsbp.business.area;

public class AreaHelper {

    /** Area type "2" means one country; any other area type is global. */
    private static final String AREA_COUNTRY = "2";

    /** The area is complete: an area type, and for a country area also the country. */
    public static boolean checkArea(kd.bos.dataentity.entity.DynamicObject data) {
        String areaType = data.getString("areatype");
        if (areaType == null || areaType.isEmpty()) {
            return false;
        }
        return !AREA_COUNTRY.equals(areaType) || data.getDynamicObject("country") != null;
    }

    /** Rows usable in the area: global rows, plus the country's rows for a country area; null without an area type. */
    public static kd.bos.orm.query.QFilter addAreaFilter(long countryId, String areaType) {
        if (areaType == null || areaType.isEmpty()) {
            return null;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("areatype", "=", "1");
        if (AREA_COUNTRY.equals(areaType)) {
            filter.or(new kd.bos.orm.query.QFilter("country.id", "=", countryId));
        }
        return filter;
    }

    /** Rows of the country, or rows for every country (no country set on them). */
    public static kd.bos.orm.query.QFilter addCountryFilter(long countryId) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("country.id", "=", countryId);
        filter.or(kd.bos.orm.query.QFilter.isNull("country"));
        return filter;
    }

    /** The country field is shown only for a country area; leaving a country area clears it. */
    public static void setAreaTypeAndcountryStatus(kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView view) {
        boolean country = AREA_COUNTRY.equals(model.getDataEntity().getString("areatype"));
        if (!country && model.getValue("country") != null) {
            model.beginInit();
            model.setValue("country", null);
            model.endInit();
        }
        view.setVisible(country, "country");
    }

    /** OK: clears the fields and entries that depend on the area; Cancel: puts the old area type back. */
    public static void confirmAfterModifyAraeType(kd.bos.form.events.MessageBoxClosedEvent evt, kd.bos.entity.datamodel.IDataModel model,
        kd.bos.form.IFormView view, String[] keys, String[] entryKeys) {
        if (evt.getResult() == kd.bos.form.MessageBoxResult.Yes || evt.getResult() == kd.bos.form.MessageBoxResult.OK) {
            clear(model, view, keys, entryKeys);
            setAreaTypeAndcountryStatus(model, view);
        } else {
            model.beginInit();
            model.setValue("areatype", evt.getCustomVaule() == null || evt.getCustomVaule().isEmpty() ? null : evt.getCustomVaule());
            model.endInit();
            view.updateView("areatype");
        }
    }

    /** OK: clears the fields and entries that depend on the country; Cancel: puts the old country back. */
    public static void confirmAfterModifyCountry(kd.bos.form.events.MessageBoxClosedEvent evt, kd.bos.entity.datamodel.IDataModel model,
        kd.bos.form.IFormView view, String[] keys, String[] entryKeys) {
        if (evt.getResult() == kd.bos.form.MessageBoxResult.Yes || evt.getResult() == kd.bos.form.MessageBoxResult.OK) {
            clear(model, view, keys, entryKeys);
        } else {
            String old = evt.getCustomVaule();
            model.beginInit();
            model.setValue("country", old == null || old.isEmpty() ? null : Long.valueOf(old));
            model.endInit();
            view.updateView("country");
        }
    }

    private static void clear(kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView view, String[] keys, String[] entryKeys) {
        model.beginInit();
        for (int i = 0; keys != null && i < keys.length; i++) {
            model.setValue(keys[i], null);
        }
        for (int i = 0; entryKeys != null && i < entryKeys.length; i++) {
            model.deleteEntryData(entryKeys[i]);
        }
        model.endInit();
        host.Journal.log("area changed: cleared " + java.util.Arrays.toString(keys) + " " + java.util.Arrays.toString(entryKeys));
    }

    /** On opening: the country field's visibility follows the area type already set. */
    public static void initAreaTypeAndcountryStatus(kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView view) {
        view.setVisible(AREA_COUNTRY.equals(model.getDataEntity().getString("areatype")), "country");
    }
}
