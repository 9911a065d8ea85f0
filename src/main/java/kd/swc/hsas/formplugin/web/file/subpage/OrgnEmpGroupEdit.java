/*
 * Edits one hsas_orgnempgroup record that links an admin org and an employment group to a salary
 * file. Before binding, the empgroup picker is limited to ids returned by the remote IHBSSService
 * for app hsas. Before saveafteraudit, the stored adminorg and empgroup ids are copied into the
 * page cache. After a successful save, the parent's salary file preview and right page are
 * refreshed. Changing adminorg recomputes the escrow-staff flag from the file's person.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.common.utils.SalaryFileUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 管理组织与用工组关系的编辑插件
 */
public class OrgnEmpGroupEdit extends SWCDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The remote result is cast to a list of ids and used directly in an in filter, so the
        // picker shows only groups the service returns for hsas.
        List<Long> empgoupIds = (List) SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService",
            "getEmpgroupByAppNumber", new Object[]{"hsas"});
        QFilter qFilter = new QFilter("id", "in", empgoupIds);
        BasedataEdit empgoupEdit = (BasedataEdit)this.getControl("empgroup");
        empgoupEdit.setQFilters(Collections.singletonList(qFilter));
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
    	super.beforeDoOperation(args);
    	FormOperate formOperate=(FormOperate)args.getSource();
    	if (SWCStringUtils.equals("saveafteraudit", formOperate.getOperateKey())) {

            SWCPageCache pageCache = new SWCPageCache(getView());
            // The stored row is read before the save runs, so the cached ids are the values as
            // they were, not the edited ones; an unsaved record finds no row and caches nothing.
            Long id = (Long) getModel().getDataEntity().getPkValue();
            DynamicObject data = new SWCDataServiceHelper("hsas_orgnempgroup").queryOne(id);
            if (data != null) {
                pageCache.put("oldAdminorgId", data.getString("adminorg.id"));
                pageCache.put("oldEmpgroupId", data.getString("empgroup.id"));
            }
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Refresh runs only for these three keys and only on success, so a failed save leaves the
        // parent pages unchanged.
        if (("saveafteraudit".equals(e.getOperateKey()) || "save".equals(e.getOperateKey())
            || SWCStringUtils.equals("formsave", e.getOperateKey()))
            && e.getOperationResult().isSuccess()) {

            SalaryFileUtils.refreshSalaryFilePreview(this.getView().getParentView(), this.getView());
            SalaryFileUtils.refreshSalaryFileRightPage(this.getView().getParentView(), this.getView(),
                e.getOperateKey());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            // 管理组织变更时重新设置是否托管人员
            case "adminorg":
                DynamicObject salaryFileDyobj = (DynamicObject) this.getModel().getValue("salaryfile");
                // Only the first change-set row is read, and the flag is recomputed only when both
                // the new org and the salary file are set, so clearing adminorg keeps the previous
                // flag.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (null != newValue && null != salaryFileDyobj) {
                    SWCSalaryFileServiceHelper.setIsEscrowStaff(this.getModel(),
                        salaryFileDyobj.get("person.id"), (DynamicObject) newValue, this.getView());
                }
                break;
            default:
                break;
        }
    }

}
