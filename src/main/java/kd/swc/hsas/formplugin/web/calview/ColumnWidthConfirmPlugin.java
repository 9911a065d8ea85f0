/*
 * Dialog that edits a single column width: the value the opener passes as a custom parameter fills
 * the field, and clicking OK returns it to the parent, but only if it lies from 10 to 500.
 */
package kd.swc.hsas.formplugin.web.calview;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 列表方案 -- 列宽设置
 */
public class ColumnWidthConfirmPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String COLUMN_WIDTH_NUM = "columnwidthnum";


    @Override
    public void afterCreateNewData(EventObject e) {
        Object columnwidthnum = this.getView().getFormShowParameter().getCustomParam(COLUMN_WIDTH_NUM);
        this.getView().getModel().setValue(COLUMN_WIDTH_NUM, columnwidthnum);
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String clkKey = control.getKey();
        Map<String,Object> returnData = new HashMap<String,Object>();
        // Validation runs before the key check; 0 counts as no value entered, so 0 gives the
        // enter-a-value error, while 5 or 600 gives the range error and the dialog stays open.
        int columnWidthNum = (int) this.getModel().getDataEntity().getInt(COLUMN_WIDTH_NUM);
        if(columnWidthNum < 10 || columnWidthNum > 500 ){
            if(columnWidthNum == 0){
                this.getView().showErrorNotification(ResManager.loadKDString("请输入列宽值",
                        "ColumnWidthConfirmPlugin_1", "swc-hsas-formplugin", new Object[0]));
            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("超出数值范围[10,500]",
                        "ColumnWidthConfirmPlugin_0", "swc-hsas-formplugin", new Object[0]));
            }
            return;
        }
        // Only the OK button returns data, clickStatus "ok" and the width, which beforeClosed
        // forwards to the parent.
        if(BTN_OK.equals(clkKey)){
            returnData.put("clickStatus", "ok");
            returnData.put("columnWidthNum", columnWidthNum);
            this.getView().setReturnData(returnData);
            this.getView().close();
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
