/*
 * Lists person-add rules for a calculation task and starts an add run from the rule the user
 * picks. Clicking btn_add seeds a progress record with status 0 and the start time in the "hsas"
 * cache under "cache_addperson_key_<calTaskId>". It then dispatches a realtime CalPersonAddTask
 * carrying calTaskId and ruleHisId, and closes with "openAddProgress", which beforeClosed forwards
 * to the parent.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.swc.hsas.business.schedule.CalPersonAddTask;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalPersonAddCfglistPlugin extends AbstractListPlugin {
    private static final String BTN_ADD = "btn_add";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btn_add"});
    }

    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control)evt.getSource();
        String key = ctlSource.getKey();
        if (SWCStringUtils.equals(key, "btn_add")) {
            IListView view = (IListView)this.getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            // With no row selected, only a tip is shown and no job is dispatched.
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "CalPersonAddCfglistPlugin_0", "swc-hsas-formplugin", new Object[0]));
            } else {
                // Only the first selected row is used, even when several are selected.
                ListSelectedRow selectedRow = selectedRows.get(0);
                Long ruleHisId = (Long)selectedRow.getPrimaryKeyValue();
                Long calTaskId = (Long)view.getFormShowParameter().getCustomParam("taskId");
                String name = (String)this.getView().getFormShowParameter().getCustomParam("name");
                JobInfo job = new JobInfo();
                job.setJobType(JobType.REALTIME);
                job.setName(String.format(ResManager.loadKDString("添加核算人员(%s)", "CalPersonAddCfglistPlugin_1", "swc-hsas-formplugin", new Object[0]), name));
                job.setId(UUID.randomUUID().toString());
                job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
                job.setRunByLang(Lang.get());
                job.setTaskClassname(CalPersonAddTask.class.getName());
                Map<String, Object> params = new HashMap(16);
                params.put("calTaskId", calTaskId);
                params.put("ruleHisId", ruleHisId);
                job.setParams(params);
                // Seeding the entry before dispatch means the progress page finds status 0 and
                // waits, rather than stopping at once on a missing entry.
                CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
                progress.setStatus(0);
                progress.setStartDate(new Date());
                SWCAppCache.get("hsas").put(String.format("cache_addperson_key_%s", calTaskId), progress);
                JobClient.dispatch(job);
                // Closing fires beforeClosed, which passes this value up so the parent can open
                // the progress form.
                this.getView().setReturnData("openAddProgress");
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }

    }
}
