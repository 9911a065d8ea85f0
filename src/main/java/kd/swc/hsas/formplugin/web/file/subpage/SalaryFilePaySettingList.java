/*
 * Customizes the pay-setting list page. At filter setup it puts a pay-type combo filter ahead of
 * the status filter, and the salary-item picker in the filter panel is narrowed to enabled items
 * of one data type. The delete operation receives the current page id, and a custom import
 * operation opens a modal import start page. A dynamic text column is filled per row with the
 * joined names of related salary items.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @Description: 薪资发放设置单据列表
 */
public class SalaryFilePaySettingList extends SWCDataBaseList {

    /**
     * Operation key that beforeDoOperation answers by opening the modal import start page.
     */
    private static final String IMPORT_DATA = "donothing_importdata";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
        CommonFilterColumn typeCol = new CommonFilterColumn();
        typeCol.setFieldName("paytype");
        typeCol.setCaption(new LocaleString(ResManager.loadKDString("支付形式","SalaryFilePaySettingList_0","swc-hsas-formplugin",new Object[0])));
		List<ComboItem> list = new ArrayList<>();
		// Three choices: an unrestricted option with an empty value first, then bank transfer as
		// "1" and cash payment as "2".
		list.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限","SalaryFilePaySettingList_1","swc-hsas-formplugin",new Object[0])), ""));
		list.add(new ComboItem(new LocaleString(ResManager.loadKDString("银行转账","SalaryFilePaySettingList_2","swc-hsas-formplugin",new Object[0])), "1"));
		list.add(new ComboItem(new LocaleString(ResManager.loadKDString("现金发放","SalaryFilePaySettingList_3","swc-hsas-formplugin",new Object[0])), "2"));
		typeCol.setComboItems(list);
		
        // The existing status filter is taken out of the list and re-added after the pay-type
        // column, so pay type shows before status; if several columns are named "status", all are
        // removed and only the last one is put back.
        FilterColumn statusCol = null;
        Iterator<FilterColumn> it = listFilterColumns.iterator();
        FilterColumn fc = null;
        while(it.hasNext()) {
            fc = it.next();
            if (fc.getFieldName().equals("status")) {
                statusCol = fc;
                it.remove();
            }
        }
        
        listFilterColumns.add(typeCol);
        // With no status column present, only the pay-type column is appended.
        if(null != statusCol) {
            listFilterColumns.add(statusCol);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The id and name variants of the salary item field get the same two conditions, appended
        // to the base class's custom filters rather than replacing them.
        switch (fieldName) {
            case "salaryitem.id":
            case "salaryitem.name":
                List<QFilter> qFilters = new ArrayList<QFilter>();
                setAmoutFilter(qFilters);
                args.getCustomQFilters().addAll(qFilters);
                break;
            default:
                break;
        }
    }

    /**
     * Adds two conditions to the given list: data type number equal to a fixed code, and enable
     * not equal to "2".
     */
    private void setAmoutFilter(List<QFilter> qFilters) {
        QFilter amountFilter = new QFilter("datatype.number", "=", "1020_S");
        QFilter enableFilter = new QFilter("enable", "!=", "2");
        qFilters.add(enableFilter);
        qFilters.add(amountFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Delete passes this list's page id to the operation through the option variable "pageId".
        if("delete".equals(operateKey)) {
            formOperate.getOption().setVariableValue("pageId", this.getView().getPageId());
        }else if (SWCStringUtils.equals(operateKey, IMPORT_DATA)) {
            // The modal form receives this list's bill form id, the operate key "importData", the
            // import plugin class name and a localized list name as custom parameters.
            FormShowParameter importShowParameter = new FormShowParameter();
            importShowParameter.setCustomParam("BillFormId", ((IListView)this.getView()).getBillFormId());
            importShowParameter.setFormId("hsas_importpaysetting");
            importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            importShowParameter.setCaption(ResManager.loadKDString("个人发薪档案引入起始页","SalaryFileList_0","swc-hsas-formplugin",new Object[0]));
            importShowParameter.setCustomParam("OperateKey", "importData");

            importShowParameter.setCustomParam("ImportPlugin", "kd.swc.hsas.formplugin.web.salaryfile.PaySettingBatchImportPlugin");
            importShowParameter.setCustomParam("ListName", ResManager.loadKDString("薪资发放设置","SalaryFilePaySettingList_4","swc-hsas-formplugin",new Object[0]));
            this.getView().showForm(importShowParameter);
        }
    }
    
	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
		String fieldKey = columnDesc.getFieldKey();
		// Only this dynamic text column is computed; the joined text comes from
		// PaySalarySettingHelper, which is given the whole row object.
		if (fieldKey.equals("dynamictextlistcolumnap")) {
			splitJoinSalaryItem(e);// 将关联项目进行拼接
		}
	}

	/**
	 * 将关联薪资项目名称拼接后显示在列表上
	 *
	 * @param e
	 */
	private void splitJoinSalaryItem(PackageDataEvent e) {
		DynamicObject salarySettingRow = e.getRowData();
		String salaryItemJoinName = PaySalarySettingHelper.getSalaryItemName(salarySettingRow);
		e.setFormatValue(salaryItemJoinName);
	}

}
