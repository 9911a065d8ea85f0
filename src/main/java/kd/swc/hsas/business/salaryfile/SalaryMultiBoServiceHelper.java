package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Services of the multi-record sub-pages of a salary file (salary structure, regular items).
 */
public class SalaryMultiBoServiceHelper {
    /** The salary file row, or null. */
    public static DynamicObject getSalaryFileDyobj(Object salaryFileId) {
        return salaryFileId == null ? null : new SWCDataServiceHelper("hsas_salaryfile").queryOne(Long.valueOf(String.valueOf(salaryFileId)));
    }

    /** Puts the parameters a sub-page of a file reads into the map (and returns it). */
    public static Map<String, Object> getCustomParams(Map<String, Object> customParams, DynamicObject salaryFile) {
        if (salaryFile == null) {
            return customParams;
        }
        customParams.put("salaryfileid", salaryFile.getString("id"));
        customParams.put("personid", salaryFile.getString("person.id"));
        customParams.put("currency", salaryFile.getString("paysubject.currency.id"));
        customParams.put("status", salaryFile.getString("status"));
        customParams.put("payrollgroupcountry", salaryFile.getString("payrollgroup.country.id"));
        customParams.put("org", salaryFile.getString("org.id"));
        customParams.put("country", salaryFile.getString("payrollregion.id"));
        return customParams;
    }

    /** Standard items usable on a file's page: audited, enabled, of the payroll group's country. */
    public static QFilter getStandardItemFilter(FormShowParameter parameter) {
        QFilter filter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
        Object country = parameter.getCustomParam("payrollgroupcountry");
        if (country != null && !String.valueOf(country).isEmpty()) {
            filter.and(AreaHelper.addCountryFilter(Long.parseLong(String.valueOf(country))));
        }
        return filter;
    }

    /** Standard items not yet on the page's rows. */
    public static QFilter filterSalaryStandardItem(IDataModel model) {
        List<Object> used = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity("entryentity")) {
            if (row.get("standarditem") != null) {
                used.add(row.getDynamicObject("standarditem").getPkValue());
            }
        }
        return new QFilter("id", "not in", used);
    }

    /** Opens the standard item picker (several items) with a filter. */
    public static void showSalaryStandardItemList(IFormView view, CloseCallBack callBack, QFilter filter) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("hsbs_standarditem", true);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        parameter.setListFilterParameter(new ListFilterParameter(filters, null));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }

    /** The calculation frequency and currency each standard item carries. */
    public static void selectPaySalaryAccountConfig(List<Long> itemIds, Map<Long, Long> frequencies, Map<Long, Long> currencies) {
        if (itemIds == null || itemIds.isEmpty()) {
            return;
        }
        for (DynamicObject item : new SWCDataServiceHelper("hsbs_standarditem").query(itemIds.toArray())) {
            Long id = item.getLong("id");
            if (item.get("calfrequency") != null) {
                frequencies.put(id, item.getLong("calfrequency.id"));
            }
            if (item.get("currency") != null) {
                currencies.put(id, item.getLong("currency.id"));
            }
        }
    }

    /** Writes the latest salary structure into the effective history version of the file. */
    public static void setPkIdToSalaryFileHis(String salaryFileId, Long salaryStruId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfilehis");
        for (DynamicObject his : helper.query(null, new QFilter[] {new QFilter("bo.id", "=", Long.valueOf(salaryFileId)),
            new QFilter("datastatus", "=", "1")})) {
            his.set("salarystru", salaryStruId);
            helper.updateOne(his);
        }
    }

    /** The history list ("<entity>his") of one record, opened as a modal of the parent page. */
    public static ListShowParameter getBaseDataHisListShowParemeter(String parentPageId, String entityNumber, Long boId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityNumber + "his");
        parameter.setParentPageId(parentPageId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("bo.id", "=", boId));
        return parameter;
    }

    /** A record of a file's sub-page, opened for view as a modal with the file's parameters. */
    public static BillShowParameter getBaseShowParameter(Long pkId, String entityNumber, String parentPageId, long salaryFileId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entityNumber);
        parameter.setParentPageId(parentPageId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.VIEW);
        getCustomParams(parameter.getCustomParams(), getSalaryFileDyobj(salaryFileId));
        parameter.setPkId(pkId);
        return parameter;
    }
}
