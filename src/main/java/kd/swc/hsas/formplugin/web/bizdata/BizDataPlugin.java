/*
 * Shows and requires only the form fields that fit the chosen business item: one typed value field
 * picked by the item's data type, and either person or salary file picked by its apply level.
 * checkBizItem lays this out on bind and whenever bizitem changes. If the user switches items
 * while any dependent field holds data, a confirm dialog opens. The old item's id travels through
 * the dialog's custom value, so Cancel can put it back and OK clears the fields and lays out the
 * form again. Save operations also get a custom option variable.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * <p/>
 * Description：业务数据表单插件
 * </p>
 *
 */
public class BizDataPlugin extends SWCDataBaseEdit {

    /**
     * Callback id that links the dialog opened in propertyChanged to its branch in
     * confirmCallBack, so both places must use this constant.
     */
    private static final String CHANGE_BIZ_ITEM = "changeBizItem";

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject bizItem = (DynamicObject) this.getModel().getValue("bizitem");
        // With no item selected, person, salary file and all five value fields are hidden here,
        // because checkBizItem returns at once on a null item and would leave them as they are.
        if (bizItem == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"person", "salaryfile", "textvalue",
                    "datevalue", "booleanvalue", "longvalue", "decimalvalue"});
            return;
        }

        // 动态设置相关字段的显示和必录属性
        checkBizItem();
    }

    /**
     * 值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (SWCStringUtils.equals(fieldKey, "bizitem")) {
            // Only the first change-set entry is read, which fits a single header field.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject oldBizItem = (DynamicObject) changeData.getOldValue();
            // On a first selection there is nothing to clear, so the layout is applied without a
            // prompt.
            if (oldBizItem == null) {
                this.checkBizItem();
                return;
            }

            //当切换“业务项目”时，清空“上个业务项目”及“上个业务项目的数据类型”的相关字段（所有的字段）
            boolean needClear = this.checkNeedClear();
            // The new item is already in the model while the dialog is open, and the layout still
            // matches the old item. The switch is finished or undone only in confirmCallBack.
            if (needClear) {
                // 弹出是否清空的提示。若确定清空，则执行切换；若取消，则还原到原先的值。
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGE_BIZ_ITEM, this);
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("切换业务项目后，将清空已填写的计薪人员、发薪档案、值等相关信息，请确定是否切换。",
                        "BizDataPlugin_0", "swc-hsas-formplugin");
                //保存老值的ID到弹框的customVaule参数中
                this.getView().showConfirm(msg, null, options, ConfirmTypes.Default, confirmCallBacks, null,
                        String.valueOf(oldBizItem.getLong("id")));
            } else {
                this.checkBizItem();
            }
        }
    }

    // 判断是否需要清空
    private boolean checkNeedClear() {
        // Text counts as filled only when it is non-empty, and every other field counts when it is
        // non-null. So a stored false or zero still triggers the prompt.
        return this.getModel().getValue("person") != null
                || this.getModel().getValue("salaryfile") != null
                || SWCStringUtils.isNotEmpty((String) this.getModel().getValue("textvalue"))
                || this.getModel().getValue("booleanvalue") != null
                || this.getModel().getValue("datevalue") != null
                || this.getModel().getValue("longvalue") != null
                || this.getModel().getValue("decimalvalue") != null;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (SWCStringUtils.equals(callBackId, CHANGE_BIZ_ITEM)) {
            // 若确定清空，则执行切换；若取消，则还原到原先的值。
            if (MessageBoxResult.Yes.equals(result)) {
                // These setValue calls raise change events for fields other than bizitem, which
                // propertyChanged ignores. Clearing must come first so the new layout starts from
                // empty values.
                this.getModel().setValue("person", null);
                this.getModel().setValue("salaryfile", null);
                this.getModel().setValue("textvalue", null);
                this.getModel().setValue("booleanvalue", null);
                this.getModel().setValue("datevalue", null);
                this.getModel().setValue("longvalue", null);
                this.getModel().setValue("decimalvalue", null);
                this.checkBizItem();
            } else {
                //还原老值的ID
                String oldBizItemIdStr = messageBoxClosedEvent.getCustomVaule();
                // With no stored id nothing is restored, and the new item stays selected under the
                // old layout.
                if (SWCStringUtils.isNotEmpty(oldBizItemIdStr)) {
                    Long oldBizItemId = Long.valueOf(oldBizItemIdStr);
                    // beginInit/endInit wrap the restore so it is not handled as a fresh user
                    // change. Otherwise it would reach propertyChanged and prompt again, since the
                    // fields are still filled. updateView then pushes the restored value to the
                    // screen.
                    this.getModel().beginInit();
                    this.getModel().setValue("bizitem", oldBizItemId);
                    this.getModel().endInit();
                    this.getView().updateView();
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (SWCStringUtils.equals("save", operateKey)) {
            // Only the save operation gets the option variable "save" set to "true", for
            // operation-side code to read.
            source.getOption().setVariableValue("save", Boolean.TRUE.toString()); //在操作参数里面增加自定义参数
        }
    }

    // 根据数据类型和应用级别动态设置相关字段的显示和必录属性
    private void checkBizItem() {
        DynamicObject bizItem = (DynamicObject) this.getModel().getValue("bizitem");
        if (bizItem == null) {
            return;
        }
        // 先根据数据类型设置显示和必录
        long dataTypeId = bizItem.getLong("datatype.id");
        this.handleByDataType(dataTypeId);
        // 再根据应用级别设置显示和必录
        String applyLevel = bizItem.getString("applylevel");
        this.handleByApplyLevel(applyLevel);
    }

    // 根据数据类型动态设置相关字段的显示和必录属性
    private void handleByDataType(long dataTypeId) {
        List<String> fieldList = new LinkedList<>();
        // 不可见的字段
        fieldList.add("textvalue");
        fieldList.add("booleanvalue");
        fieldList.add("datevalue");
        fieldList.add("longvalue");
        fieldList.add("decimalvalue");

        String visibleField = null;
        // For example, id 1040 takes longvalue out of the list, so text, boolean, date and decimal
        // are hidden and made optional while longvalue is shown and required. An id not listed
        // here leaves visibleField null, which hides all five fields and makes none of them
        // required.
        if (dataTypeId == 1030L) {//1030=文本
            fieldList.remove("textvalue");
            visibleField = "textvalue";
        } else if (dataTypeId == 1060L) { //1060=布尔（是/否）
            fieldList.remove("booleanvalue");
            visibleField = "booleanvalue";
        } else if (dataTypeId == 1050L) { //1050=日期
            fieldList.remove("datevalue");
            visibleField = "datevalue";
        } else if (dataTypeId == 1040L) {//1040=整数
            fieldList.remove("longvalue");
            visibleField = "longvalue";
        } else if (dataTypeId == 1010L) { //1010=小数
            fieldList.remove("decimalvalue");
            visibleField = "decimalvalue";
        }

        String[] fields = new String[fieldList.size()];
        fieldList.toArray(fields);
        // 把所有不需要的字段设为不可见
        this.getView().setVisible(Boolean.FALSE, fields);

        //把不需要的字段设置为非必填非必录
        for (String invisibleField : fieldList) {
            // The cast assumes each of these keys is bound to a FieldEdit control.
            FieldEdit fieldEdit = (FieldEdit) this.getView().getControl(invisibleField);
            fieldEdit.setMustInput(false);
        }

        if (SWCStringUtils.isNotEmpty(visibleField)) {
            // 把需要的字段设为可见
            this.getView().setVisible(Boolean.TRUE, new String[]{visibleField});
            FieldEdit fieldEdit = (FieldEdit) this.getView().getControl(visibleField);
            fieldEdit.setMustInput(true);
        }
    }

    // 根据应用级别动态设置相关字段的显示和必录属性。注意：只会操作计薪人员及发薪档案的属性。
    private void handleByApplyLevel(String applyLevel) {
        FieldEdit personField = (FieldEdit) this.getView().getControl("person");
        FieldEdit salaryFileField = (FieldEdit) this.getView().getControl("salaryfile");

        // An apply level other than "1" or "2", including null, leaves person and salary file in
        // whatever state the form or an earlier call gave them.
        if (SWCStringUtils.equals(applyLevel, "1")) {// 1=员工
            this.getView().setVisible(Boolean.TRUE, new String[]{"person"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"salaryfile"});
            personField.setMustInput(true);
            salaryFileField.setMustInput(false);
        } else if (SWCStringUtils.equals(applyLevel, "2")) {// 2=档案
            this.getView().setVisible(Boolean.FALSE, new String[]{"person"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"salaryfile"});
            personField.setMustInput(false);
            salaryFileField.setMustInput(true);
        }
    }

}
