/*
 * Shows which base-service people clash with the payroll person being saved, and lets the user
 * pick the matching one. `beforeBindData` reads the "swcperson" map and the "bospersons" list from
 * the form's custom parameters. It appends one entry row per base-service person and shades every
 * cell whose value equals the payroll person's value for the same key. The commit click reads the
 * same two parameters again, because no state is kept in fields. It then returns the matching
 * person's userID, the button key and "itemkey" to the parent form and closes the dialog.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 人员同步-》人员一致性校验
 * 
 */
public class PersonSyncValidatePlugin extends AbstractFormPlugin {
    private static final String BTN_COMMIT="btncommit";
    /**
     * 人员分录实体标识
     */
    private static final String ENTITY_ENTITY="entryentity";
    private static final String SYSTEM_OPERATION="systemop";
    private static final String LBL_TIPS = "tips";
    private static final String GRAY = "#EFF3FD";
    
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);  
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //数据模型
        IDataModel dataModel = this.getModel();
        //集团侧人员对象信息
        Map<String,Object> swcPerson = (Map<String, Object>) formShowParameter.getCustomParam("swcperson");
        // Rows and shading are produced only when a non-empty payroll person was passed, but the
        // tip label below is set in every case.
        if (null != swcPerson && !swcPerson.isEmpty()){
            //集团侧的人员号
            String swcPersonNumber=(String) swcPerson.get("number");
            //设置基础服务中人员信息到实体区域中
            this.setBosPersonIntoEntryEntity(formShowParameter, dataModel, swcPersonNumber);
            //将集团侧的人员信息与基础服务中的人员信息进行比对然后进行颜色加深
            this.setEntryGridColor(formShowParameter);
        }
        //设置提示
        this.setTipLabel();
    }

    private void setTipLabel() {
        Label tips = (Label)this.getControl(LBL_TIPS);
        tips.setText(ResManager.loadKDString("系统云->基础服务中存在以下人员，与当前计薪人员存在部分相同信息，保存失败，请修改数据：","PersonSyncValidatePlugin_0","swc-hsas-formplugin"));
    }

    /**
     * The same "swcperson" parameter is read again here, this time cast to a string-valued map, so
     * that its entries can be compared as strings.
     */
    private void setEntryGridColor(FormShowParameter formShowParameter) {
        /**
         * 获取集团侧的人员信息
         * 字段名=字段值 ，非人员
         */
        Map<String, String> swcPerson = (Map<String, String>) formShowParameter.getCustomParam("swcperson");
        /**
         * 基础服务中的人员信息
         * 字段名=字段值
         */
        List<Map<String, Object>> bosPersons =(List<Map<String, Object>>) formShowParameter.getCustomParam("bospersons");
        /**
         * 设置与集团侧人员相同信息的单元格样式
         */
        List<CellStyle> cellStyles = this.getEntryGridCellStyle(swcPerson, bosPersons);
        EntryGrid entryGrid = this.getControl(ENTITY_ENTITY);
        entryGrid.setCellStyle(cellStyles);
        
    }

    /**
     * 设置颜色
     * @param swcPerson
     * @param bosPersons
     * @return 样式
     */
    private List<CellStyle> getEntryGridCellStyle(Map<String, String> swcPerson, List<Map<String, Object>> bosPersons) {
        // Produces at most one style per pair of base-service person and payroll field. `rowIndex`
        // counts base-service people from 0 in list order, which is the order in which
        // `setBosPersonIntoEntryEntity` inserted their rows.
        List<CellStyle> cellStyles = new ArrayList<CellStyle>();
        if (null != swcPerson && !swcPerson.isEmpty()){
            int rowIndex = 0;
            //遍历基础服务中的人员信息
            for (Map<String,Object> bosPerson:bosPersons) {
                for (Map.Entry<String, String> swcPersonEntry : swcPerson.entrySet()) {
                    // A fresh style is made for each field so that every matching cell gets its
                    // own entry. A style left without a field key means no match, and it is
                    // dropped below. For example, payroll {name:"A", phone:"1"} against row 0
                    // {name:"A", phone:"2"} yields a single style for "name" at row 0.
                    CellStyle cellStyle = new CellStyle();
                    /**
                     * 设置颜色
                     */
                    this.drawPersonSyncConflictEntry(Collections.singletonMap(swcPersonEntry.getKey(), swcPersonEntry.getValue()), bosPerson, cellStyle,rowIndex);
                    if (null != cellStyle.getFieldKey()) {
                        cellStyles.add(cellStyle);
                    }
                }
                rowIndex++;
            } 
        }
        return cellStyles;
    }
    /**
     * 
     * @param swcPerson 集团侧的人员数据
     * @param bosPerson 基础服务中符合条件的人员信息
     * @param cellStyle 样式
     * @param rowIndex 数据行
     */
    private void drawPersonSyncConflictEntry(Map<String, String> swcPerson, Map<String, Object> bosPerson, CellStyle cellStyle, int rowIndex) {
        /**
         * 遍历集团侧的人员信息
         */
        for (Map.Entry<String, String> swcPersonEntrySet : swcPerson.entrySet()) {
            String swcPersonKey=swcPersonEntrySet.getKey();
            //根据集团侧的键值去基础服务中取值
            if (SWCStringUtils.equals((String) bosPerson.get(swcPersonKey),swcPerson.get(swcPersonKey))){
                cellStyle.setFieldKey(swcPersonKey);
                cellStyle.setBackColor(GRAY);
                cellStyle.setRow(rowIndex);
            }     
        }
    }
    /**
     * 设置基础服务中人员信息到实体区域中
     * @param formShowParameter 
     * @param dataModel
     * @param swcPersonNumber 集团侧的人员号
     */
    private void setBosPersonIntoEntryEntity(FormShowParameter formShowParameter, IDataModel dataModel, String swcPersonNumber) {
        List<Map<String, Object>> bosPersons = (List<Map<String, Object>>) formShowParameter.getCustomParam("bospersons");
        //获取实体信息行
        int entryEntityQty = dataModel.getEntryRowCount(ENTITY_ENTITY);
        for (Map<String, Object> bosPerson : bosPersons) {
            //在指定位置后插入行
            int entryEntityIndex = dataModel.insertEntryRow(ENTITY_ENTITY, entryEntityQty);
            //基础服务人员编号
            String bosPersonId = (String) bosPerson.get("number");
            //判断同一人
            if (null != bosPersonId && SWCStringUtils.equals(bosPersonId,swcPersonNumber)) {
                dataModel.setValue(SYSTEM_OPERATION, ResManager.loadKDString("与该人员为同一人","PersonSyncValidatePlugin_1","swc-hsas-formplugin"), entryEntityIndex);
            } else {
                dataModel.setValue(SYSTEM_OPERATION, ResManager.loadKDString("忽略","PersonSyncValidatePlugin_2","swc-hsas-formplugin"), entryEntityIndex);
            }
            //设置值到实体区域中
            this.setValueIntoEntryEntity(bosPerson, entryEntityIndex, dataModel);
            entryEntityQty++;
        }
    }

    /**
     * 设置值到实体区域中
     * @param map 基础服务中的人员信息
     * @param entryEntityIndex 实体行
     * @param dataModel 模型
     */
    private void setValueIntoEntryEntity(Map<String, Object> map, int entryEntityIndex, IDataModel dataModel) {
        // Only the five listed keys are copied into the entry fields of the same name. Any other
        // key, such as "userID", is skipped.
        for (Map.Entry<String, Object> entrySet : map.entrySet()) {
            //获取基础服务中的键值
            String mapKey=entrySet.getKey();
            switch(mapKey) {
                case "number" :
                case "name":
                case "phone":
                case "email":
                case "idcard":
                    dataModel.setValue(mapKey, entrySet.getValue(), entryEntityIndex);
                break;
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The commit button needs this registration, or `click` is never called for it.
        this.addClickListeners(BTN_COMMIT);
    }
   @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case BTN_COMMIT:
                //获取表单视图参数
                IFormView formView = this.getView();
                //获取要引用的基础服务人员id
                String personId = this.getBosPersonId(formView);
                //返回的值
                Map<String,String> returnData=new HashMap<String,String>();
                //基础服务人员id
                returnData.put("personid", personId);
                //按钮
                returnData.put("button", BTN_COMMIT);
                /**
                 * 比对的标示
                 */
                returnData.put("itemkey", (String) formView.getFormShowParameter().getCustomParam("itemkey"));
                // The parent form receives three keys: "personid", "button" and "itemkey". It can
                // use "itemkey" to tell which comparison this dialog answered.
                formView.returnDataToParent(returnData);
                formView.close();
        }
    }

    /**
     * 获取基础服务中人员的id
     * @param formView
     * @return 人员的id
     */
    @SuppressWarnings("unchecked")
    private String getBosPersonId(IFormView formView) {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Map<String, Object> swcPerson=(Map<String, Object>) formShowParameter.getCustomParam("swcperson");
        List<Map<String, Object>> bosPersons=(List<Map<String, Object>>) formShowParameter.getCustomParam("bospersons");
        String personId=null;
        String swcPersonNumber=(String) swcPerson.get("number");
        // The loop does not stop at the first hit, so if several base-service people share the
        // payroll number, the last one in the list wins.
        for (Map<String, Object> bosPerson : bosPersons) {
            String tempPersonId = (String) bosPerson.get("number");
            if(null != tempPersonId && SWCStringUtils.equals(tempPersonId,swcPersonNumber)) {
                personId=String.valueOf(bosPerson.get("userID"));
            }
        }
        return personId;
    }
}
