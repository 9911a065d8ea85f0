/*
 * Runs the abandon operation on selected history entries and formats the list's date columns.
 * Abandon collects the entry keys of the selected rows, loads those entry records and executes the
 * abandon operation on them, then refreshes on success. Packaging of the position end date, start
 * date and end date columns shares one page-cache value. The position end date stores it, a start
 * date may clear it, and an empty end date displays it and then removes it.
 */
package kd.swc.hsas.formplugin.web.file;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCArrayUtils;

/**
 * 档案变更记录插件
 */
public class EmpPosorgrelEntHisListPlugin extends AbstractListPlugin {

    private static final String ABANDON = "donothing_abandon";
    private static final String POSENDDATE = "posenddate";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A cancel set by an earlier handler skips the abandon work.
        if (args.isCancel()) {
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case ABANDON:
                // The abandon is executed here from the before hook itself, and the arguments are
                // not cancelled.
                this.abandonEmpPosOrgRelEnt();
                break;
            default:
                break;
        }
    }


    /**
     * 废弃工作经历
     */
    private void abandonEmpPosOrgRelEnt() {
        // With nothing selected, nothing is queried or executed.
        List<Object> entryIds = this.getEntrySelectRowIds();
        if(entryIds.isEmpty()){
            return;
        }
        DynamicObject[] empPosOrgRelEntDyobjs = this.getEmpPosOrgRelEntDyobjs(entryIds);
        if(SWCArrayUtils.isEmpty(this.getEmpPosOrgRelEntDyobjs(entryIds))){
            return;
        }

        // The abandon operation runs against the history entry entity with no extra options. A
        // failed result is shown in full through the operation-result display.
        OperationResult operationResult = OperationServiceHelper.executeOperate(ABANDON,"hsas_empposorgrelentryhis",
                empPosOrgRelEntDyobjs, null);
        if(operationResult.isSuccess()){
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("废弃成功", "EmpPosorgrelEntHisListPlugin_0",
                    "swc-hsas-formplugin", new Object[]{}));
        }else{
            this.getView().showOperationResult(operationResult);
        }
    }

    /**
     * Loads all entry records for the given primary keys in one query.
     */
    private DynamicObject[] getEmpPosOrgRelEntDyobjs(List<Object> entryIds) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposorgrelentryhis");
        return  serviceHelper.query(entryIds.toArray());
    }

    private List<Object> getEntrySelectRowIds() {
        List<Object> entryRowIds = new ArrayList<>();
        IListView view = (IListView)this.getView();
        ListSelectedRowCollection selectedRowColl = view.getSelectedRows();
        for(ListSelectedRow selectedRow  : selectedRowColl) {
            // Entry keys, not bill keys, are collected, so each selected entry row contributes its
            // own id.
            entryRowIds.add(selectedRow.getEntryPrimaryKeyValue());
        }
        return entryRowIds;
    }

    /**
     * 自定义列表打包数据
     *
     * @param e 打包数据事件参数对象
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        ColumnDesc columnDesc = (ColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        switch (fieldKey) {
            case "bsled":
                setBrled(e);
                break;
            case POSENDDATE:
                // Index 1 of the format-value array holds the raw column value. A null value
                // leaves any earlier cached date in place.
                Object[] posEndDateValues = (Object[])e.getFormatValue();
                if(posEndDateValues[1] != null){
                    SWCPageCache pageCache = new SWCPageCache(getView());
                    pageCache.put(POSENDDATE,posEndDateValues[1]);
                }
                break;
            case "bsed":
                saveBred(e);
                break;
            default:
                break;
        }
    }

    private void saveBred(PackageDataEvent e) {
        // 开始日期为空或晚于缓存的任职结束日期时，清除该缓存
        Object[] bredDateValues = (Object[])e.getFormatValue();
        Timestamp bsed = (Timestamp)bredDateValues[1];
        SWCPageCache pageCache = new SWCPageCache(getView());
        Object posEndDateObj = pageCache.get(POSENDDATE,Object.class);

        if(posEndDateObj != null){
            // The cached value is parsed as Timestamp text; text in another form makes valueOf
            // throw IllegalArgumentException.
            Timestamp posEndDate = Timestamp.valueOf((String) posEndDateObj);
            // If the start date is later than the cached position end date, the cache is dropped.
            // The next empty end date then shows blank instead of that date.
            if(bsed == null || bsed.after(posEndDate)){
                pageCache.remove(POSENDDATE);
            }

        }

    }

    // 结束日期
    private void setBrled(PackageDataEvent e) {
        SWCPageCache pageCache = new SWCPageCache(getView());
        // A value equal to this fixed timestamp is handled like a missing end date.
        Timestamp ts = Timestamp.valueOf( "2199-12-31 00:00:00.0" );
        // 获取当前填写日期
        Object[] values = (Object[]) e.getFormatValue();
        // A real end date is displayed as it is and leaves the cache untouched.
        if (null == values[1] || values[1].equals(ts)) {
            // 没有结束日期时，显示缓存的任职结束日期，无缓存则显示为空
           Object posEndDate = pageCache.get(POSENDDATE,Object.class);
            String viewDate = "";
            if (posEndDate != null) {
                String oldDate = (String) posEndDate;
                String[] newDate = oldDate.split(" ");
                // Only the text before the first space is kept, with dashes turned into slashes.
                // For example, yyyy-MM-dd HH:mm:ss displays as yyyy/MM/dd.
                viewDate = newDate[0].replace('-', '/');
            }
            e.setFormatValue(viewDate);
            // The cache is cleared after use, so a cached date fills at most one empty end date.
            pageCache.remove(POSENDDATE);
        }
    }
}
