package kd.swc.hsas.business.person;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * PersonHelper
 */
public class PersonHelper {

    /** A tip on the parent form when the page is embedded in one, else on the page itself. */
    public static void showNotification(IFormView parentView, IFormView view, String message) {
        IFormView target = parentView != null ? parentView : view;
        target.showTipNotification(message);
        if (parentView != null) {
            view.sendFormAction(parentView);
        }
    }

    /** A person's birthday, from the personal info (hsas_personalinfo.birthday); null when unknown. */
    public static Date getPersonBirthDay(DynamicObject person) {
        if (person == null) {
            return null;
        }
        DynamicObject info = new SWCDataServiceHelper("hsas_personalinfo").queryOne("birthday",
            new QFilter[] {new QFilter("person.id", "=", person.getPkValue())});
        return info == null ? null : info.getDate("birthday");
    }

    /** Hides buttons on a page embedded in the view. */
    public static void setEmbedFormViewBtnVisible(IFormView view, String pageId, String[] keys) {
        IFormView embedded = view.getView(pageId);
        if (embedded != null) {
            embedded.setVisible(Boolean.FALSE, keys);
            view.sendFormAction(embedded);
        }
    }

    /** Collapses the filter panel of the view's parent list. */
    public static void setAdvConCollapse(IFormView view) {
        IFormView parent = view.getParentView();
        Map<String, Object> collapse = new HashMap<>(2);
        collapse.put("collapse", true);
        (parent != null ? parent : view).updateControlMetadata("filtercontainerap", collapse);
    }

    /** Embeds the detail page of an assignment into a flex of the view; its page id is kept under the flex key. */
    public static void asyncEmbedEmpPosinfoentFormView(String flexKey, String formId, Object pkId, IFormView view, String personId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(flexKey);
        parameter.setCustomParam("personid", personId);
        if (pkId != null) {
            parameter.setCustomParam("pkId", pkId);
        }
        view.getPageCache().put(flexKey, parameter.getPageId());
        view.showForm(parameter);
    }
}
