// Stand-in for the shared library's tax calculation service: whether it is on (app cache taxservice, key enable).
package kd.swc.hsbp.business.taxservice;

public class TaxCalServiceHelper {

    /** Whether the tax calculation service is on: app cache region "taxservice", key "enable" ("false" turns it off). */
    public static boolean getTaxCalEnableStatus() {
        Object enable = kd.bos.entity.cache.AppCache.get("taxservice").get("enable", Object.class);
        return enable == null || !"false".equals(String.valueOf(enable));
    }
}
