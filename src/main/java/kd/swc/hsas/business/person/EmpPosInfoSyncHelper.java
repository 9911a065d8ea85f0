/*
 * Reads a person's join-company and begin-service dates from the personal-info record. Also names
 * the embedded employment cards that hold unsaved changes, with the main employment card checked
 * before its detail card.
 */
package kd.swc.hsas.business.person;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * EmpPosInfoSyncHelper: the employment record and the person data it takes over.
 */
public class EmpPosInfoSyncHelper {
    /** The personal-info record of a person; null when there is none. */
    public static DynamicObject getPersonalInfoDyobj(Object personId) {
        // A null person id returns null without querying; only joincompanydate and
        // beginservicedate are loaded.
        if (personId == null) {
            return null;
        }
        return new SWCDataServiceHelper("hsas_personalinfo").queryOne("joincompanydate, beginservicedate",
            new QFilter[] {new QFilter("person.id", "=", personId)});
    }

    /** Names the embedded employment cards (empposinfoflex, empposinfoentflex) holding unsaved changes; empty = none. */
    public static String getDataChangeDesc(IFormView view, SWCPageCache pageCache) {
        List<String> changed = new ArrayList<>(2);
        addIfChanged(view, pageCache.get("empposinfoflex", String.class), changed,
            ResManager.loadKDString("任职经历", "EmpPosInfoSyncHelper_0", "swc-hsas-business"));
        // The detail card's page id lives in the employment card's own page cache, so the detail
        // is checked only while that card's view is found.
        IFormView empPosInfoView = view.getView(pageCache.get("empposinfoflex", String.class));
        if (empPosInfoView != null) {
            addIfChanged(view, new SWCPageCache(empPosInfoView).get("empposinfoentflex", String.class), changed,
                ResManager.loadKDString("任职经历详情", "EmpPosInfoSyncHelper_1", "swc-hsas-business"));
        }
        // Names are joined by commas, record before detail; when neither card changed, the result
        // is "".
        return String.join(",", changed);
    }

    private static void addIfChanged(IFormView view, String pageId, List<String> changed, String name) {
        // A null page id, or a page the view cannot find, counts as unchanged.
        IFormView page = pageId == null ? null : view.getView(pageId);
        if (page != null && page.getModel().getDataChanged()) {
            changed.add(name);
        }
    }
}
