package kd.swc.hsas.business.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * EmpPosInfoSyncHelper
 */
public class EmpPosInfoSyncHelper {

    /** The personal info (hsas_personalinfo) of a person, or null. */
    public static DynamicObject getPersonalInfoDyobj(Object personId) {
        return personId == null ? null : new SWCDataServiceHelper("hsas_personalinfo").queryOne(null,
            new QFilter[] {new QFilter("person.id", "=", personId)});
    }

    /** What changed on the assignment pages embedded in a view (page ids under "empposinfoflex" / "empposinfoentflex"). */
    public static String getDataChangeDesc(IFormView view, SWCPageCache pageCache) {
        StringBuilder desc = new StringBuilder();
        for (String flex : new String[] {"empposinfoflex", "empposinfoentflex"}) {
            String pageId = pageCache.get(flex, String.class);
            IFormView page = pageId == null ? null : view.getView(pageId);
            if (page != null && page.getModel().getDataChanged()) {
                desc.append(desc.length() == 0 ? "" : "\r\n").append(page.getModel().getChangeDesc());
            }
        }
        return desc.toString();
    }
}
