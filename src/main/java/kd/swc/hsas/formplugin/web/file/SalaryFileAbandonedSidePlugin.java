/*
 * Adjusts which buttons a salary-file side page shows, based on the salary file selected on the
 * parent form. beforeBindData reads that file from the parent model and first sets the "new" and
 * delete-toggle visibility according to which related page opened this one. It then queries the
 * file's status, caches it, and locks or hides row buttons for status "E". Finally it queries the
 * file's emptype and hides the add-position button for "B". Both later steps only ever hide the
 * add-position button, so either can hide it and neither brings it back.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryFileAbandonedSidePlugin extends AbstractFormPlugin {

    /**
     * 分录区域操作栏编码
     */
    private static final String TBL_ADD_EMP_POS="tbladdemppos";
    private static final String TBL_EDIT_EMP_POS="tbleditemppos";
    private static final String TBL_VIEW_EMP_POS="tblviewemppos";
    /**
     *工具栏按钮编码
     **/
    private static final String TBL_REFRESH="tblrefresh";
    private static final String TBL_DELETE="isshowlogicdelete";
    /**
     * Related pages that get the "new" button and lose the delete toggle; every other page,
     * including a missing currentRelatePage parameter, loses "new" instead.
     */
    private static final String[] SALARY_MULTI_BO_PAGES = {"hsas_regularitem", "hsas_salarystru_m"};
    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // The parent form's model must hold a salaryfile object; its id drives both of the queries
        // below.
        DynamicObject salaryFileObj = (DynamicObject)getView().getParentView().getModel().getValue("salaryfile");
        setButtonVisible();
        long id = salaryFileObj.getLong("id");
        setPageStatus(id);
        setPartTimeFileButtonVisible(id);
    }

    private void setButtonVisible(){
        String billFormId = (String) getView().getFormShowParameter().getCustomParam("currentRelatePage");
        if (Arrays.asList(SALARY_MULTI_BO_PAGES).contains(billFormId)){
            getView().setVisible(Boolean.FALSE, new String[]{ TBL_DELETE});
            getView().setVisible(Boolean.TRUE,new String[]{"new"});
        }else {
            getView().setVisible(Boolean.FALSE,new String[]{"new"});
        }
    }

    private void setPartTimeFileButtonVisible(long id) {
        //判断员工身份信息为兼职时，隐藏新增任职经历按钮
        QFilter qIdFilter = new QFilter("id", "=", id);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Only the emptype field is loaded for the one id; a null result leaves the buttons as
        // they are.
        DynamicObject salaryFileDyobj = serviceHelper.queryOne("emptype", new QFilter[]{qIdFilter});
        if(null != salaryFileDyobj && "B".equals(salaryFileDyobj.getString("emptype"))){
            getView().setVisible(Boolean.FALSE, new String[]{TBL_ADD_EMP_POS});
        }
    }

    private void setPageStatus(long id){
        QFilter qIdFilter = new QFilter("id", "=", id);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject salaryFileDyobj = serviceHelper.queryOne("status", new QFilter[]{qIdFilter});
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The raw status is cached under "status" so later handlers on this page can read it
        // without another query.
        pageCache.put("status", salaryFileDyobj.getString("status"));
        if(SWCStringUtils.equals(salaryFileDyobj.getString("status"), "E")){
            //在职状态为离职且子页签历史记录为离职字段状态，则隐藏任职经历的新增按钮，以及标记删除按钮
            getView().getModel().setValue(TBL_DELETE, Boolean.TRUE);
            this.getView().setEnable(Boolean.FALSE, new String[]{TBL_DELETE});
            this.getView().setVisible(Boolean.FALSE, new String[]{TBL_ADD_EMP_POS});
            this.getView().setVisible(Boolean.FALSE, new String[]{TBL_EDIT_EMP_POS});
        }else{
            //除@离职的历史记录，隐藏查看按钮
            getView().setVisible(false, new String[]{TBL_VIEW_EMP_POS});
        }
    }
}
