/*
 * Keeps a proration task form's base date, proration schedule and schedule history version
 * consistent while editing. Changing the base date clears the schedule. Choosing a schedule looks
 * up that schedule's valid history version whose effective range covers the base date and fills it
 * in. After data binding, and after each of those two changes, setEnableStatus locks or unlocks
 * the schedule and version fields from the current values. Picker filters limit schedules to ones
 * effective on the base date, versions to valid versions of the chosen schedule, and salary files
 * to the user's organization permission.
 */
package kd.swc.hsas.formplugin.web.basedata.prorationtask;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * 按日折算任务表单插件
 */
public class ProrationTaskEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Field keys of the form's model; the same strings are the property names that propertyChanged
     * and beforeF7Select compare against.
     */
    private static final String SALARYFILE_KEY = "salaryfile";
    private static final String PRORATIONSCH_KEY = "prorationsch";
    private static final String PRORATIONSCHV_KEY = "prorationschv";
    private static final String PRORATIONDATE_KEY = "prorationdate";

    /**
     * Entity queried by getProrationschv for schedule history versions.
     */
    private static final String HSAS_PRORATIONSCHHIS = "hsas_prorationschhis";

    @Override
    public void registerListener(EventObject paramEventObject) {
        super.registerListener(paramEventObject);
        // 折算表历史
        BasedataEdit prorationtask = this.getView().getControl(PRORATIONSCHV_KEY);
        prorationtask.addBeforeF7SelectListener(this);
        // 薪资档案
        BasedataEdit salaryfile = this.getView().getControl(SALARYFILE_KEY);
        salaryfile.addBeforeF7SelectListener(this);
        // 折算表
        BasedataEdit prorationsch = this.getView().getControl(PRORATIONSCH_KEY);
        prorationsch.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Locks are computed once data is bound, so an opened record starts with enabled fields
        // that match its stored date and schedule.
        super.afterBindData(e);
        // 设置字段状态
        setEnableStatus();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
                beforeSave(source);
            default:
                break;
        }
    }

    private void beforeSave(FormOperate operate) {
        // Adds a variable named "save" with the text "true" to the save operation's options, where
        // code that handles the operation can read it.
        operate.getOption().setVariableValue("save", Boolean.TRUE.toString());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // data变化信息
        ChangeData[] changeData = args.getChangeSet();
        // Only the two watched properties are handled, and each handler reads just the first
        // change row.
        switch (name) {
            case PRORATIONDATE_KEY:
                setProrationDate(changeData);
                // 设置字段状态
                setEnableStatus();
                break;
            case PRORATIONSCH_KEY:
                setProrationschv(changeData);
                // 设置字段状态
                setEnableStatus();
                break;
            default:
                break;
        }

    }

    /**
     * 折算基准日变化后，清空折算表
     * @param changeData
     */
    private void setProrationDate(ChangeData[] changeData) {
        ChangeData data = changeData[0];
        IDataModel model = this.getModel();
        Date newDate = (Date) data.getNewValue();
        Date oldDate = (Date) data.getOldValue();
        // The schedule is kept only when the old and new values are the same object; any other new
        // value, null included, empties the schedule so the user must pick one effective on the
        // new date.
        if (newDate == oldDate) {
            return;
        }
        model.setValue(PRORATIONSCH_KEY, null);
    }

    /**
     * 折算表变化后设置折算表历史
     */
    private void setProrationschv(ChangeData[] changeData) {
        ChangeData data = changeData[0];
        IDataModel model = this.getModel();
        DynamicObject newObj = (DynamicObject) data.getNewValue();
        DynamicObject oldObj = (DynamicObject) data.getOldValue();
        // Removing the schedule also removes the version, before any lookup or date read.
        if (newObj == null) {
            model.setValue(PRORATIONSCHV_KEY, null);
            return;
        }
        Long id = newObj.getLong("id");
        // 获取按日折算任务数据
        DynamicObject prorationTaskObj = this.getModel().getDataEntity();
        // The base date comes from the data entity, so the lookup uses the date currently held in
        // the model.
        Date prorationdate = prorationTaskObj.getDate(PRORATIONDATE_KEY);
        // 折算表未发生变化
        if (SWCObjectUtils.equals(newObj, oldObj)) {
            return;
        }
        DynamicObject obj = getProrationschv(id, prorationdate);
        // When no valid version covers the base date, the history field is cleared.
        if (!SWCObjectUtils.isEmpty(obj)) {
            model.setValue(PRORATIONSCHV_KEY, obj.getLong("id"));
        } else {
            model.setValue(PRORATIONSCHV_KEY, null);
        }
    }

    private DynamicObject getProrationschv(Long id, Date prorationdate) {
        // 获取按日折算表历史数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper(HSAS_PRORATIONSCHHIS);
        // Matches versions of this schedule with bsed <= base date < bsled, so the end bound is
        // exclusive: a version whose bsled equals the base date does not match, while the next
        // version starting on that date does.
        QFilter filter = new QFilter("bo", "=", id);
        filter.and("bsed", "<=", prorationdate);
        filter.and("bsled", ">", prorationdate);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        String selectPropeties = "id,prorationtype";
        // queryOne returns a single matching row with only id and prorationtype loaded; only its
        // id is used by the caller.
        DynamicObject obj = helper.queryOne(selectPropeties, new QFilter[]{filter});
        return obj;
    }

    /**
     * 设置字段状态
     */
    private void setEnableStatus() {
        // In VIEW status this returns early; every other status goes on to set the locks.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status == OperationStatus.VIEW) {
            return;
        }
        // 获取按日折算任务数据
        DynamicObject prorationTaskObj = this.getModel().getDataEntity();
        Date prorationdate = prorationTaskObj.getDate(PRORATIONDATE_KEY);
        Object prorationsch = prorationTaskObj.get(PRORATIONSCH_KEY);
        // 1、若折算基准日未选择，折算表、折算表历史为锁定
        if (SWCObjectUtils.isEmpty(prorationdate)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{PRORATIONSCH_KEY, PRORATIONSCHV_KEY});
            return;
        }
        // 2、若折算表有值，折算表历史解锁可修改
        if (!SWCObjectUtils.isEmpty(prorationsch)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{PRORATIONSCHV_KEY});
            return;
        }
        // 3、若折算表为空，折算表解锁，折算表历史锁定
        this.getView().setEnable(Boolean.TRUE, new String[]{PRORATIONSCH_KEY});
        this.getView().setEnable(Boolean.FALSE, new String[]{PRORATIONSCHV_KEY});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // The picker's show parameter is cast to a list parameter so that its list filters can be
        // set.
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        switch (fieldKey) {
            case PRORATIONSCHV_KEY:
                setProrationschvF7Filter(param);
                break;
            case SALARYFILE_KEY:
                setSalaryFileF7Filter(param);
                break;
            case PRORATIONSCH_KEY:
                setProrationschF7Filter(param);
                break;
            default:
                break;
        }
    }

    /**
     * 设置折算表 过滤条件：折算基准日
     * @param param
     */
    private void setProrationschF7Filter(ListShowParameter param) {
        // 获取按日折算任务数据
        DynamicObject prorationTaskObj = this.getModel().getDataEntity();
        // With no base date both bounds compare against null; setEnableStatus keeps this field
        // locked in that state.
        Date prorationdate = prorationTaskObj.getDate(PRORATIONDATE_KEY);
        List<QFilter> qFilters = Lists.newArrayList();
        // 过滤条件为基准日在起止时间的范围内
        QFilter qFilter = new QFilter("bsed", "<=", prorationdate);
        qFilter.and("bsled", ">", prorationdate);
        qFilters.add(qFilter);
        // setQFilters replaces the picker's filter list instead of appending to it.
        param.getListFilterParameter().setQFilters(qFilters);
    }

    /**
     * 设置薪资档案 过滤条件：权限
     * @param param
     */
    private void setSalaryFileF7Filter(ListShowParameter param) {
        String permItemId = this.getView().getFormShowParameter().getPermissionItemId();
        // Builds an organization permission filter on salary files for this task form and the
        // current permission item; the first argument is passed through as given.
        QFilter orgFilterByOrgPerm =
            SWCPermissionServiceHelper.getOrgFilterByOrgPerm("/UHMBBGZQ65X",
                    "hsas_prorationtask", permItemId, "hsas_salaryfile");
        // When no permission filter comes back, the picker keeps its existing filters.
        if (SWCObjectUtils.isEmpty(orgFilterByOrgPerm)) {
            return;
        }
        // Appended to the picker's existing filters, unlike the schedule and version pickers,
        // which replace theirs.
        param.getListFilterParameter().getQFilters().add(orgFilterByOrgPerm);
    }

    /**
     * 设置折算表历史
     * 调整过滤条件：折算表
     * @param param
     */
    private void setProrationschvF7Filter(ListShowParameter param) {
        DynamicObject obj = (DynamicObject)this.getModel().getValue(PRORATIONSCH_KEY);
        // With no schedule chosen the picker keeps its default filters; setEnableStatus keeps the
        // version locked in that case.
        if (SWCObjectUtils.isEmpty(obj)) {
            return;
        }
        List<QFilter> qFilters = Lists.newArrayList();
        // 在有效状态的折算表版本中选择
        QFilter qFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        // Restricts the list to versions whose bo is the chosen schedule's id.
        qFilter.and("bo", "=", obj.get("id"));
        qFilters.add(qFilter);
        param.getListFilterParameter().setQFilters(qFilters);
    }


}
