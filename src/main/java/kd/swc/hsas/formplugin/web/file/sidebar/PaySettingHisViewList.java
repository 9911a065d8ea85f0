/*
 * Drives the pay-setting history list shown in a salary file sidebar. When the list filter is set,
 * it takes the person from the view two levels up and limits the list to that person's salary
 * files. It then rebuilds a "panelconstant" panel in the parent view from the same filters and
 * shows the history page there. It also adds a pay-type quick filter and opens the salary file
 * when its number is clicked. One dynamic column's text becomes salary item names, and the modify
 * operation opens the history maintenance form for the selected row after permission and status
 * checks.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.util.Arrays;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.file.FileSidebarService;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileSubTableServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * <p>
 * 薪资档案-工资支付设置-历史列表插件
 */
public class PaySettingHisViewList extends AbstractListPlugin {
    private static final Log LOGGER = LogFactory.getLog(PaySettingHisViewList.class);
    /**
     * Operation key that beforeDoOperation intercepts; every other key passes through unchanged.
     */
    private static final String OP_MODIFY = "donothing_modify";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 获取人员信息
        DynamicObject personObj = null;
        // Reaching two views up can throw when the list is not nested as expected; any exception
        // leaves personObj null, so the method stops after the standard filters.
        try {
            personObj =
                (DynamicObject)getView().getParentView().getParentView().getModel().getValue("person");
        } catch (Exception ex) {
            // 上级视图不可用时不处理
        }
        if (personObj == null) {
            return;
        }
        List<QFilter> qFilterList = e.getQFilters();
        // The filter goes into the event's own list, so it narrows this list and is also part of
        // the array handed to the panel builder below.
        qFilterList.add(new QFilter("salaryfile.person", "=", personObj.getPkValue()));

        // 创建panel
        FlexPanelAp flexPanelAp =
            FileSidebarService.createFlexpanelAp(qFilterList.stream().toArray(QFilter[]::new), "hsas_paysettinghis",
                "hsas_paysettinghis", "panelconstant");

        // 更新panel
        IFormView parentView = getView().getParentView();
        // The panel is rebuilt each time the filter is set, so the parent's panel is built from
        // the same filters as this list.
        parentView.updateControlMetadata("panelconstant", flexPanelAp.createControl());

        // 展示页面
        FileSidebarService.showEntryHisPage(getView().getParentView(), "hsas_paysettinghis", "panelconstant");

        // Sends the actions queued on the parent view, the metadata update and the page display,
        // to the client along with this list's response.
        getView().sendFormAction(parentView);

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The pay-type column is appended after any common filter columns already defined for the
        // list.
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        CommonFilterColumn payTypeCol = new CommonFilterColumn();
        payTypeCol.setFieldName("paytype");
        payTypeCol.setCaption(
            new LocaleString(ResManager.loadKDString("支付形式", "PaySettingHisViewList_0", "swc-hsas-formplugin", new Object[0])));
        // Item values "1" and "2" are matched against the paytype field; the first item is the
        // unrestricted choice.
        payTypeCol.setComboItems(Arrays.asList(
            new ComboItem(new LocaleString(ResManager.loadKDString("不限", "PaySettingHisViewList_1", "swc-hsas-formplugin", new Object[0])), ""),
            new ComboItem(new LocaleString(ResManager.loadKDString("银行转账", "PaySettingHisViewList_2", "swc-hsas-formplugin", new Object[0])), "1"),
            new ComboItem(new LocaleString(ResManager.loadKDString("现金发放", "PaySettingHisViewList_3", "swc-hsas-formplugin", new Object[0])), "2")));
        // Defaults to the first item's value, so the list opens with no pay-type choice applied.
        payTypeCol.setDefaultValue("");
        commonFilterColumns.add(payTypeCol);

    }

    /**
     * Only the salary file number column is handled; any other hyperlink column falls to the
     * default branch and nothing is done here.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        String colKey = e.getFieldName();
        switch (colKey) {
            // 薪资档案编号
            case "salaryfile_number":
                BillList list = (BillList)e.getHyperLinkClickEvent().getSource();
                Object pkId = list.getFocusRowPkId();
                // Cancels the default hyperlink handling so only the salary file form opens.
                e.setCancel(true);
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysettinghis");
                QFilter[] qFilters = new QFilter[1];
                qFilters[0] = new QFilter("id", "=", pkId);
                // The clicked row is a history record, so its salary file id is read back from the
                // history entity by the row's primary key before the file is opened.
                DynamicObject dynamicObject = helper.queryOne("salaryfile.id", qFilters);
                Long salaryFileId = dynamicObject.getLong("salaryfile.id");
                SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(salaryFileId, getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case OP_MODIFY:
                jumpToPaySettingHisModify(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        // Only this column's display text is replaced, built by PaySalarySettingHelper from the
        // row's data; other columns keep their formatted values.
        if (fieldKey.equals("dynamictextlistcolumnap")) {
            e.setFormatValue(PaySalarySettingHelper.getSalaryItemName(e.getRowData()));
        }
    }

    /**
     * 跳转到工资支付历史维护页面。
     * 
     * @param args
     */
    private void jumpToPaySettingHisModify(BeforeDoOperationEventArgs args) {
        IListView listview = (IListView)getView();
        ListSelectedRowCollection selectIds = listview.getSelectedRows();

        // Checks permission on the history entity and that rows are selected; on failure the
        // method returns without opening anything.
        boolean isVerifyPassed =
            SalaryFileSubTableServiceHelper.verifyPermAndIsSelected(args, getView(), selectIds, "hsas_paysettinghis");
        if (!isVerifyPassed) {
            return;
        }

        // Only the first selected row is used, even when several rows are selected.
        Object pkId = selectIds.getPrimaryKeyValues()[0];

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(listview.getBillFormId());
        // Loads the fields verifyHisDataStatus needs and the salary file reference used for the
        // caption below.
        DynamicObject salaryfileSubObj = serviceHelper.queryOne("id, bo, datastatus, salaryfile", pkId);
        isVerifyPassed = SalaryFileSubTableServiceHelper.verifyHisDataStatus(args, getView(), salaryfileSubObj);
        if (!isVerifyPassed) {
            return;
        }

        StringBuilder caption = new StringBuilder(getView().getFormShowParameter().getCaption());
        // The caption becomes the list caption, a hyphen and the person's name, e.g. "Pay history"
        // and "Name" give "Pay history-Name".
        caption.append('-').append(salaryfileSubObj.getString("salaryfile.person.name"));
        // Opens hsas_paysettinghis_m for this history row's id, with the show parameter prepared
        // from the loaded record.
        BaseShowParameter parameter = SalaryFileSubTableServiceHelper.getBaseShowParameter(pkId.toString(),
            "hsas_paysettinghis_m", salaryfileSubObj);
        parameter.setCaption(caption.toString());
        getView().showForm(parameter);
    }
}
