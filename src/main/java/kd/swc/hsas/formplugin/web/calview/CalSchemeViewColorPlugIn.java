/*
 * Builds a dialog with one radio button per hsas_calcolor record that is enabled and has status C,
 * and returns the chosen color when OK is pressed. loadCustomControlMetas generates the panel
 * layout. getEntityType clones the form's entity type and registers one text property per record.
 * Each of these two events runs its own query for the same records. On btnok the first value of
 * the data entity is returned as colorId together with clickStatus "ok", the view closes, and
 * beforeClosed forwards the return data to the parent.
 */
package kd.swc.hsas.formplugin.web.calview;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算方案颜色
 */
public class CalSchemeViewColorPlugIn extends AbstractFormPlugin {

    private static final String PANEL_KEY = "flexpanelap";

    private static final String RADIOGOUP_KEY = "radiogroupfield";
    private static final String BTN_OK = "btnok";

    private static final Log logger = LogFactory.getLog(CalSchemeViewColorPlugIn.class);
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        //1、颜色信息
        DynamicObject[] results = getOrgTypeDys();

        //2、构造信息
        FlexPanelAp panel = createPanel(results);

        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", PANEL_KEY);
        //取面板中的控件
        List<Map<String, Object>> items = (List<Map<String, Object>>) panel.createControl().get("items");

        for (Map<String, Object> item : items) {
            Map<String, Object> subItem = (Map<String, Object>) item.get("item");
            String type = (String) subItem.get("type");
            if (SWCStringUtils.equals(type, "radio")) {
                // Every generated radio is given the same group key, so the radios are treated as
                // one group.
                subItem.put("group", RADIOGOUP_KEY);
            }
        }
        mapHead.put("items", items);
        // The panel is registered under PANEL_KEY, the same id given to the panel in createPanel.
        e.getItems().add(mapHead);

    }

    /**
     * 创建面板
     *
     * @param orgTypeDys
     * @return
     */
    private FlexPanelAp createPanel(DynamicObject[] orgTypeDys) {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setId(PANEL_KEY);
        panel.setKey(PANEL_KEY);
        for (DynamicObject dy : orgTypeDys) {
            FieldAp radioField = getRadioField(dy.getString("id"), dy.getString("name"), dy.getString("number"));
            // The total record count goes into the margins, so the spacing depends on how many
            // colors are shown.
            panel.getItems().add(modifyStyle(radioField, orgTypeDys.length, dy.getString("number")));
        }
        return panel;
    }

    private FieldAp modifyStyle(FieldAp radioField, int length, String number) {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("100px");
        // Integer division spaces the radios by count. With 4 records the margin is 100 / 4 - 15 =
        // 10px, and with 3 records it is 33 - 15 = 18px. From 10 records up, the result drops to
        // -5px or below. With no records this is never reached, because the loop does not run.
        margin.setTop(100 / length - 15 + "px");
        margin.setBottom(100 / length - 15 + "px");
        radioField.setWidth(new LocaleString("220px"));
        style.setMargin(margin);
        // The record's number is passed as the field's foreground color. The same number is also
        // shown in the label text.
        radioField.setFieldForeColor(number);
        radioField.setStyle(style);
        return radioField;
    }

    private FieldAp getRadioField(String id, String name, String number) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(id);
        fieldAp.setKey(id);
        // The label is a square glyph, eleven spaces, the record name, eleven spaces, then the
        // record number.
        StringBuilder stringBuffer = new StringBuilder("■").append("           ").append(name).append("           ").append(number);
        String appendName = stringBuffer.toString();
        fieldAp.setName(new LocaleString(appendName));
        fieldAp.setFieldFontSize(12);
        RadioField rf = new RadioField();
        // The radio field and its appearance use the record id as both id and key, so each
        // generated control is unique per color record.
        rf.setId(id);
        rf.setKey(id);
        rf.setName(new LocaleString(name));
        rf.setItems(id);
        fieldAp.setField(rf);
        return fieldAp;
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        //复制原实体的MainEntityType
        try {
            // The original type is cloned rather than changed directly, and the clone is handed
            // back through setNewEntityType.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // When cloning fails, only the message is logged. newMainType stays null, no
            // properties are registered, and null is passed to setNewEntityType.
            logger.error(exp.getMessage());
        }
        //动态创建
        DynamicObject[] orgTypes = getOrgTypeDys();
        for (DynamicObject dy : orgTypes) {
            String txtHidden = dy.getString("name");
            TextProp textProp = new TextProp();
            // The dynamic property is named after the record's name, while the radio controls are
            // keyed by record id.
            textProp.setName(txtHidden);
            //往实体类型对象中加入属性信息
            if (newMainType != null) {
                newMainType.registerSimpleProperty(textProp);
            }
        }
        //设置新的实体类型
        e.setNewEntityType(newMainType);
    }

    /**
     * 核算颜色信息
     *
     * @return
     */
    private DynamicObject[] getOrgTypeDys() {
        //已启用
        //状态正常
        QFilter filter = new QFilter("enable", "=", "1");
        QFilter filter2 = new QFilter("status", "=", "C");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calcolor");
        // Both filters apply together, so only records that are enabled and in status C are
        // returned.
        DynamicObject[] results = serviceHelper.query(new QFilter[]{filter, filter2});
        return results;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        Map<String, Object> returnData = new HashMap<>();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The first property of the data entity is read by index. It is read on every click, but
        // it is returned only when OK was clicked.
        String colorId = dataEntity.getString(0);
        if (BTN_OK.equals(clkKey)) {
            returnData.put("clickStatus", "ok");
            returnData.put("colorId", colorId);
            this.getView().setReturnData(returnData);
            // Closing fires beforeClosed, which sends the color result to the parent view.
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
