package kd.swc.hsas.business.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * SWCSalaryFileServiceHelper
 */
public class SWCSalaryFileServiceHelper {
    /**
     * Opens the card of a salary file (hsas_addpersonfile) in a new tab, with the file's id, person
     * and status; a file that no longer exists gives a notice.
     */
    public static void assembleSalaryFileDataAndOpenFormView(Long salaryFileId, IFormView view) {
        assembleSalaryFileDataAndOpenFormView(salaryFileId, view, false);
    }

    /**
     * As above; with checkPerm the view right on salary files is checked first. The card also gets
     * isCardExpire when the add form flagged an expired bank card on this view's page cache (the
     * flag is handed on once, then cleared).
     */
    public static void assembleSalaryFileDataAndOpenFormView(Long salaryFileId, IFormView view, boolean checkPerm) {
        if (checkPerm && !SWCPermissionServiceHelper.hasPerm(Long.parseLong(kd.bos.context.RequestContext.get().getUserId()),
            "/UHMBBGZQ65X", "hsas_salaryfile", "47150e89000000ac")) {
            view.showTipNotification(SWCPermissionServiceHelper.getNoPermTips(
                ResManager.loadKDString("档案查看", "SWCSalaryFileServiceHelper_2", "swc-hsas-business")));
            return;
        }
        DynamicObject file = new SWCDataServiceHelper("hsas_salaryfile").queryOne(salaryFileId);
        if (file == null) {
            view.showErrorNotification(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。",
                "SWCSalaryFileServiceHelper_0", "swc-hsas-business"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_addpersonfile");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("salaryfileid", String.valueOf(salaryFileId));
        parameter.setCustomParam("personid", file.getDynamicObject("person") == null ? null
            : String.valueOf(file.getDynamicObject("person").getPkValue()));
        parameter.setCustomParam("status", file.getString("status"));
        String isCardExpire = view.getPageCache().get("isCardExpire");
        if (isCardExpire != null) {
            parameter.setCustomParam("isCardExpire", isCardExpire);
            view.getPageCache().remove("isCardExpire");
        }
        parameter.setCaption(String.format(ResManager.loadKDString("发薪档案 - %s", "SWCSalaryFileServiceHelper_1",
            "swc-hsas-business"), file.getString("name")));
        holdPersonDataSource(parameter, (String) parameter.getCustomParam("personid"));
        view.showForm(parameter);
    }

    /** The primary keys of the rows picked in a list picker, as longs. */
    public static List<Long> getF7SelectPkIds(ListSelectedRowCollection rows) {
        List<Long> ids = new ArrayList<>();
        if (rows != null) {
            for (ListSelectedRow row : rows) {
                ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
            }
        }
        return ids;
    }

    /** The currency id of a pay subject (hsbs_paysubject), as text; null when it has none. */
    public static String getCurrencyIdInPaySubject(String paySubjectId) {
        if (paySubjectId == null || paySubjectId.isEmpty() || "0".equals(paySubjectId)) {
            return null;
        }
        DynamicObject paySubject = new SWCDataServiceHelper("hsbs_paysubject").queryOne(Long.valueOf(paySubjectId));
        return paySubject == null || paySubject.get("currency") == null ? null : paySubject.getString("currency.id");
    }

    /** The default currency of a salary file: that of its pay subject. */
    public static Long getCurrencyId(String salaryFileId) {
        DynamicObject salaryFile = salaryFileId == null ? null : new SWCDataServiceHelper("hsas_salaryfile").queryOne(Long.valueOf(salaryFileId));
        if (salaryFile == null) {
            return null;
        }
        String currency = salaryFile.get("paysubject.currency") != null ? salaryFile.getString("paysubject.currency.id")
            : getCurrencyIdInPaySubject(salaryFile.getString("paysubject.id"));
        return currency == null ? null : Long.valueOf(currency);
    }

    /** Salary items a file may use: audited and enabled. */
    public static QFilter filterSalaryItem(IDataModel model) {
        return new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
    }

    /** Opens the salary item picker (several items) with a filter; the pick returns to the callback. */
    public static void showSalaryItemList(IFormView view, CloseCallBack callBack, QFilter filter) {
        ListShowParameter parameter = kd.bos.form.ShowFormHelper.createShowListForm("hsbs_salaryitem", true);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        parameter.setListFilterParameter(new ListFilterParameter(filters, null));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }

    /**
     * A person paid through an admin org other than that of their main assignment is an escrow
     * staff: the flag is set and may be changed; under the main assignment's org it is cleared and locked.
     */
    public static void setIsEscrowStaff(IDataModel model, Object personId, DynamicObject adminOrg, IFormView view) {
        DynamicObject mainEmp = new SWCDataServiceHelper("hsas_empposinfo").queryOne("adminorg",
            new QFilter[] {new QFilter("person.id", "=", personId), new QFilter("isprimary", "=", Boolean.TRUE),
                new QFilter("status", "=", "C")});
        boolean escrow = mainEmp == null || mainEmp.get("adminorg") == null
            || !String.valueOf(mainEmp.getDynamicObject("adminorg").getPkValue()).equals(String.valueOf(adminOrg.getPkValue()));
        model.setValue("isescrowstaff", escrow);
        view.setEnable(escrow, "isescrowstaff");
    }

    /** Fills the currency of the last of the first rows of "entryentity" from the file's pay subject. */
    public static void setCurrencyIntoEntryentity(IFormView view, int size) {
        Long currency = getCurrencyId(view.getFormShowParameter().getCustomParam("salaryfileid"));
        if (currency != null && view.getModel().getValue("currency", size - 1) == null) {
            view.getModel().setValue("currency", currency, size - 1);
        }
    }

    /** The field keys of an entity, as its metadata gives them (the id excluded). */
    public static List<String> getEntityFields(String entity) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (!"id".equals(property.getName())) {
                fields.add(property.getName());
            }
        }
        return fields;
    }

    /** The field keys an object carries (the id excluded). */
    public static List<String> getEntityFields(DynamicObject dyobj) {
        List<String> fields = new ArrayList<>();
        for (String key : dyobj.values().keySet()) {
            if (!"id".equals(key) && !(dyobj.get(key) instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                fields.add(key);
            }
        }
        return fields;
    }

    /** Copies the named fields of the current object into the object being synchronised. */
    public static void putCurrDyobjFieldIntoSyncDyobjField(DynamicObject current, DynamicObject sync, List<String> fieldKeys) {
        for (String key : fieldKeys) {
            if (current.containsProperty(key)) {
                sync.set(key, current.get(key));
            }
        }
    }

    /**
     * The card page holds its person's data source in its page cache ("datasource"), as the person
     * page does, for the pages opened inside it (the work-experience history abandons with it).
     */
    private static void holdPersonDataSource(FormShowParameter card, String personId) {
        String dataSource = kd.swc.hsas.business.person.PersonSalaryParamCheckHelper.getDataSourceByPersonId(personId);
        new kd.bos.mvc.cache.PageCache(card.getPageId()).put("datasource", dataSource);
    }
}
