/*
 * Prepares business data list rows for display and export. For items of data type 1060 it shows
 * the stored 1/0 textvalue as localized yes/no words, and it joins the calculation task numbers
 * linked to each row through the hsas_calbizdatarel entity. Filters typed against those words are
 * rewritten back to 1/0, and the list's bill form id decides whether unfiled or filed rows are
 * listed. An exportlist operation leaves a page-cache flag that the next export query reads and
 * removes to skip the task-number lookup. File and unfile operations notify and refresh on
 * success, and business item category pickers and column filters are narrowed by organization
 * permission.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 业务数据-列表插件
 */
public class BizDataList extends AbstractListPlugin {

    /***
     * 在打包数据时方法
     * 设置布尔字段的文本值和计算任务单号。
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection dataCollection = e.getPageData();
        if (CollectionUtils.isEmpty(dataCollection)) {
            return;
        }
        // One relation query covers every row id on the page, grouped by id, instead of one query
        // per row.
        List<Long> bizDataIdList = dataCollection.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
        // 1.批量获取归档关系数据
        Map<Long, List<DynamicObject>> calRelListMap = getCalRelListMap(bizDataIdList);
        // 2.遍历处理
        for (DynamicObject data : dataCollection) {
             // 3.处理布尔类型值和计算任务单号
            setBooleanValueAndCalTaskNumber(data, calRelListMap.get(data.getLong("id")),true);
        }
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] dataCollection = e.getQueryValues();
        if(dataCollection == null || dataCollection.length == 0){
            return;
        }
        // 获取导出行标识
        String isexportlist = getPageCache().get("isexportlist");
        // The flag is read and removed at once, so only the export that follows an exportlist
        // operation skips the relation lookup.
        getPageCache().remove("isexportlist");

        Map<Long, List<DynamicObject>> calRelListMap = null;
        boolean needSetCalTaskNumber = false ;

        if (!SWCStringUtils.equals(isexportlist, "1")) {
            // 1.批量获取归档关系数据
            List<Long> bizDataIdList = Arrays.stream(dataCollection).map(data -> data.getLong("id")).collect((Collectors.toList()));
            calRelListMap = getCalRelListMap(bizDataIdList);
            needSetCalTaskNumber = true ;
        }else {
            // With an empty map every row gets null relations, and only the boolean text is
            // converted.
            calRelListMap = new HashMap<>(0) ;
        }
        for(DynamicObject data : dataCollection){
            setBooleanValueAndCalTaskNumber(data,calRelListMap.get(data.getLong("id")),needSetCalTaskNumber);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = source.getOperateKey();
        if (SWCStringUtils.equals("file", operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("归档成功。", "BizDataList_2",
                        "swc-hsas-formplugin", new Object[0]));
                // Refresh reruns the list query, including the filestatus condition added in
                // setFilter.
                this.getView().invokeOperation("refresh");
            }
        }else if(SWCStringUtils.equals("unfile",operateKey))  {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("反归档成功。", "BizDataList_3",
                        "swc-hsas-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        } else if (SWCStringUtils.equals("exportlist", operateKey)) {
            // 标记为导出列表操作
            getPageCache().put("isexportlist", "1");
        }
    }


    /**
     * 设置业务数据列表过滤条件
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        ListView view = (ListView) this.getView();
        String billFormId = view.getBillFormId();
        List<QFilter> qFilterList = e.getQFilters();
        Iterator<QFilter> iterator = qFilterList.iterator();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            String propertyName = filter.getProperty();
            // 处理字段是textvalue
            if (!SWCStringUtils.equals("textvalue", propertyName)) {
                continue;
            }
            String textValue = (String) filter.getValue();
            if (SWCStringUtils.isEmpty(textValue)) {
                continue;
            }
            String trueValue = ResManager.loadKDString("是", "BizDataList_0",
                "swc-hsas-formplugin", new Object[0]);
            String falseValue = ResManager.loadKDString("否", "BizDataList_1",
                "swc-hsas-formplugin", new Object[0]);
            String booleanValue = null;
            // The yes word is checked first, and replace swaps every occurrence of it for the
            // stored digit.
            if (textValue.contains(trueValue)) {
                booleanValue = textValue.replace(trueValue, "1");
            } else if (textValue.contains(falseValue)) {
                booleanValue = textValue.replace(falseValue, "0");
            } else {
                // Text with neither word cannot match a stored 1/0, so this filter is limited to
                // items of other data types.
                filter.and(new QFilter("bizitem.datatype.id", "!=", Long.valueOf(1060L)));
                continue;
            }
            // The result is (typed condition AND type != 1060) OR (digit condition AND type =
            // 1060); for example, typing the yes word matches non-1060 items by their text and
            // 1060 items stored as 1.
            filter.and(new QFilter("bizitem.datatype.id", "!=", Long.valueOf(1060L)));
            // getCP keeps the compare operator the user chose for the original filter.
            QFilter newFilter = new QFilter(propertyName, filter.getCP(), booleanValue);
            newFilter.and(new QFilter("bizitem.datatype.id", "=", Long.valueOf(1060L)));
            filter.or(newFilter);
        }
        // 业务数据，过滤出未归档的数据
        // 归档数据，过滤出已归档的数据
        switch (billFormId) {
            case "hsas_bizdata":
                qFilterList.add(new QFilter("filestatus", "=", "0"));
                break;
            case "hsas_filebizdata":
                qFilterList.add(new QFilter("filestatus", "=", "1"));
                break;
            // Any other bill form id adds no file-status condition.
            default:
                break;
        }
    }

    /**
     * 根据业务数据id批量获取计算任务业务数据关系数据
     *
     * @param bizDataIdList 业务数据id列表
     */
    private Map<Long, List<DynamicObject>> getCalRelListMap(List<Long> bizDataIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbizdatarel");
        // Loads only bizdataid and caltasknumber for relations whose bizdataid is among the given
        // ids.
        DynamicObjectCollection calRels = helper.queryOriginalCollection("bizdataid,caltasknumber",
                new QFilter[]{new QFilter("bizdataid", "in", bizDataIdList)});
        if (CollectionUtils.isNotEmpty(calRels)) {
            // Grouping by bizdataid keeps every relation row of a business data record together,
            // so one record can carry several task numbers.
            return (Map)calRels.stream().collect(Collectors.groupingBy(calRel -> calRel.getLong("bizdataid")));
        }
        // No relations give an empty map, so callers get null for every id.
        return new HashMap<>(0);
    }

    /**
     * 设置布尔字段的文本值和计算任务单号
     */
    private void setBooleanValueAndCalTaskNumber(DynamicObject data, List<DynamicObject> calRels, boolean isDealTaskNumber) {
        // 设置字段 文本值
        DynamicObject bizItem = data.getDynamicObject("bizitem");
        // Any 1060 value other than "1" is shown as the no word, including an empty or null value.
        long dataTypeId = bizItem.getLong("datatype.id");
        if (dataTypeId == 1060L) {
            String trueValue = ResManager.loadKDString("是", "BizDataList_0",
                    "swc-hsas-formplugin", new Object[0]);
            String falseValue = ResManager.loadKDString("否", "BizDataList_1",
                    "swc-hsas-formplugin", new Object[0]);
            if (SWCStringUtils.equals("1", data.getString("textvalue"))) {
                data.set("textvalue", trueValue);
            } else {
                data.set("textvalue", falseValue);
            }
        }

        // 设置计算任务单号
        if (!isDealTaskNumber) {
            return;
        }

        // 将计算任务单号合并到一起
        // 数据可能产生重复，在代码中进行去重
        if (CollectionUtils.isNotEmpty(calRels)) {
            // Null or empty relations leave caltasknumber as loaded.
            StringBuilder sb = new StringBuilder();
            for (int index = 0; index < calRels.size(); index++) {
                String calTaskNumber = calRels.get(index).getString("caltasknumber");
                // Seen numbers are checked by splitting the text built so far; for example A, A, B
                // gives "A,B", while A, B, B gives "A,B," because the comma is added before the
                // later duplicate is skipped.
                if (!Arrays.asList(sb.toString().split(",")).contains(calTaskNumber)) {
                    sb.append(calTaskNumber);
                    if (index + 1 < calRels.size()) {
                        sb.append(',');
                    }
                }

            }
            String num = sb.toString();
            // Strips the trailing comma left when the last relation's number was a duplicate.
            if (SWCStringUtils.isNotEmpty(num) && num.endsWith(",")) {
                num = num.substring(0, num.length() - 1);
            }
            data.set("caltasknumber", num);
        }

    }

    /**
     * 对业务数据界面基础资料、业务项种类字段进行过滤（选择权限内）
     *
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        // Only the category id and name filter fields get the permission filter; other fields keep
        // the picker's filters.
        switch (fieldName) {
            case "bizitem.bizitemcategory.id":
            case "bizitem.bizitemcategory.name":
                args.getQfilters().add(getBizItemCategoryFilter());
                break;
        }

    }

    /**
     * 对业务数据列表基础资料、业务项种类字段进行过滤（选择权限内）
     *
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // Only the category name column is narrowed; other column filters come from the base class
        // alone.
        switch (fieldName) {
            case "bizitem.bizitemcategory.name":
                args.getQFilters().add(getBizItemCategoryFilter());
                break;
        }

    }

    /**
     * 获取业务项种类的权限过滤条件
     */
    private QFilter getBizItemCategoryFilter() {
        IListView listView = (IListView) this.getView();
        String formId = ((AbstractListView) listView).getBillFormId();
        // The permission filter is built for the current list's bill form id, so both business
        // data lists get it; the other arguments are passed through as given.
        QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilterByOrgPerm("/UHLXNRR9KPZ", formId, "47150e89000000ac",
                "hsbs_bizitemcategory");
        return orgFilter;
    }

}
