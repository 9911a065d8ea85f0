/*
 * Builds the change-history timeline shown on one tab of the salary file sidebar. When the form
 * binds data with that tab current, or when the user switches to it, the change records of the
 * salary file passed in the form's custom parameters are queried newest first. Each record with a
 * pay status or employee group change becomes a text line plus a time. These lines are laid out in
 * a newly generated flex panel that replaces the placeholder list control. An empty query shows
 * the empty-info panel instead, and every tab selection hides that panel first.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.file.FileSidebarService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 人员档案侧边栏右侧页签编辑页面
 */
public class FileRightPageEdit extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Key of the placeholder container whose metadata is replaced on each rebuild; the generated
     * root panel must carry this same key.
     */
    private static final String FLEX_DYNAMIC_LIST = "flexdynreclist";
    private static final String PANE_LEMPTY_INFO = "panelemptyinfo";
    private static final String PANEL_LEFT = "panelleft";
    private static final String PANEL_RIGHT= "panelright";
    private static final String DIRECTION_ROW = "row";
    private static final String DIRECTION_COLUMN = "column";
    private static final String ALIGN_ITEM_CENTER = "center";
    private static final String ALIGN_ITEM_STRETCH = "stretch";
    private static final String IMG_BEGIN = "imgbegin";
    private static final String IMG_END = "imgend";
    /**
     * Icon for every entry except the newest of several; the newest of several records gets
     * IMG_END_URL instead.
     */
    private static final String IMG_BEGIN_URL = "/icons/pc/state/completed_13_13.png";
    private static final String IMG_END_URL = "/icons/pc/state/current34_34.png";
    private static final String LBL_BORDER = "lblborder";
    private static final String LBL_RIGHT_CONTENT = "lblrightcontent";
    private static final String PX_10 = "10px";
    private static final String PX_5 = "5px";
    private static final String PX_1 = "1px";
    private static final String PX_14 = "14px";
    private static final String PX_210 = "210px";
    /**
     * Tab page whose selection triggers the timeline build; TAB_AP is the tab control that holds
     * it.
     */
    private static final String TAB_PAGE_AP = "tabpageap11";
    private static final String TAB_AP = "tabap1";
    private static final String PAY_STATUS = "1";
    private static final String FONT_COLOR = "#BBBBBB";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here lets tabSelected rebuild the timeline each time the user switches to
        // the dynamic record tab.
        Tab tab = this.getView().getControl(TAB_AP);
        tab.addTabSelectListener(this);
    }

    // 查询档案变动记录
    private DynamicObject[] queryFileChangeRecordById() {
        // The calling page passes the salary file id inside a "customvariables" map; the cast is
        // unchecked and the id must be stored as a String.
        Map<String, Object> customMap = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("customvariables");
        if (null != customMap && customMap.size() > 0) {
            String salaryfileId = (String) customMap.get("salaryfileid");
            if (SWCStringUtils.isNotEmpty(salaryfileId)) {
                // The records come back ordered newest first. The layout relies on this to give
                // index 0 the current-state icon. Only the pay status, employee group and creation
                // time fields are read later.
                DynamicObject[] dynamicObjects = new SWCDataServiceHelper("hsas_filechangerecord").query(
                        "id," + "oldpaystatus,newpaystatus," + "oldadminorg,newadminorg," + "oldempgroup,newempgroup,"
                                + "createtime", new QFilter[] {
                                        new QFilter("salaryfile", "=", salaryfileId) }, "createtime desc");
                return dynamicObjects;
            }
        }
        // A missing map or a missing or empty id ends here, so callers see the same result as a
        // file with no change records.
        return new DynamicObject[0];
    }

    // 构造动态流程记录，数据刷新
    private void createDynamicRecord() {
        DynamicObject[] dynamicObjects = queryFileChangeRecordById();
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            // With no records the method returns before any rebuild, so the list control keeps
            // whatever metadata it had before.
            this.getView().setVisible(Boolean.TRUE, PANE_LEMPTY_INFO);
            FileSidebarService.showEmptyPage(PANE_LEMPTY_INFO, this.getView());
            return;
        }
        // Once records exist the panel is hidden. If every record is filtered out below, it stays
        // hidden and the list is rebuilt with no entries.
        this.getView().setVisible(Boolean.FALSE, PANE_LEMPTY_INFO);
        List<Map<String, String>> dynamicRecordList = new ArrayList<>();
        Map<String, String> map = null;
        String oldpaystatus = null;
        String newpaystatus = null;
        String createTime = null;
        StringBuilder msg = new StringBuilder();
        for (DynamicObject changeRecord : dynamicObjects) {
            // A fresh map and a cleared builder for each record keep text from one record out of
            // the next.
            map = new HashMap<>();
            msg.setLength(0);
            oldpaystatus = changeRecord.getString("oldpaystatus");
            newpaystatus = changeRecord.getString("newpaystatus");
            createTime = SWCDateTimeUtils.format(changeRecord.getDate("createtime"));
            // 动态判断发薪状态是否有变化，如果有变化，记录变化信息，没有变化，继续查其他字段变化
            if (!SWCStringUtils.equals(oldpaystatus, newpaystatus)) {
                // Any value other than "1", including null, is shown as stopped pay. For example,
                // old "1" with a different new value gives 发薪状态：正常发薪 --> 停止发薪.
                map.put("lableStr", String.format("%s：%s --> %s", ResManager.loadKDString("发薪状态", "FileRightPageEdit_0", "swc-hsas-formplugin"),
                        ("1".equals(oldpaystatus) ? ResManager.loadKDString("正常发薪", "FileRightPageEdit_1", "swc-hsas-formplugin"): ResManager.loadKDString("停止发薪", "FileRightPageEdit_2", "swc-hsas-formplugin")),
                        ("1".equals(newpaystatus) ? ResManager.loadKDString("正常发薪", "FileRightPageEdit_1", "swc-hsas-formplugin") : ResManager.loadKDString("停止发薪", "FileRightPageEdit_2", "swc-hsas-formplugin"))));
                map.put("createTimeStr", createTime);
                dynamicRecordList.add(map);
                // Because of this continue, a record whose pay status changed shows only that
                // line, even if its employee group changed too.
                continue;
            }

            // 动态判断计薪人员组是否有变化，如果有变化，记录变化信息
            if (!SWCStringUtils.equals(changeRecord.getString("oldempgroup.id"), changeRecord.getString("newempgroup.id"))) {
                String empgroupMsg = String.format("%s：%s --> %s", ResManager.loadKDString("计薪人员组", "FileRightPageEdit_5", "swc-hsas-formplugin"),
                        (null == changeRecord.getString("oldempgroup.name") ? ResManager.loadKDString("未填写", "FileRightPageEdit_4", "swc-hsas-formplugin") : changeRecord.getString("oldempgroup.name")),
                        (null == changeRecord.getString("newempgroup.name") ? ResManager.loadKDString("未填写", "FileRightPageEdit_4", "swc-hsas-formplugin") : changeRecord.getString("newempgroup.name")));
                if (msg.length() > 0) {
                    msg.append('\n');
                    msg.append(empgroupMsg);
                } else {
                    msg.append(empgroupMsg);
                }
            }
            // Records where neither pay status nor employee group changed leave msg empty and are
            // dropped, so list indices can differ from query indices.
            if (msg.length() > 0) {
                map.put("lableStr", msg.toString());
                map.put("createTimeStr", createTime);
                dynamicRecordList.add(map);
            }
        }
        // The metadata is turned into a control description and swapped in under
        // FLEX_DYNAMIC_LIST, replacing the previous timeline.
        this.getView().updateControlMetadata(FLEX_DYNAMIC_LIST, createDynamicFlexPanel(dynamicRecordList).createControl());

    }

    // 创建动态流程对象
    private FlexPanelAp createDynamicFlexPanel(List<Map<String, String>> dynamicRecordList) {
        // Each record i becomes a child panel holding a left column (icon and connector line) and
        // a right column (text and time). With three records, i=0 gets the IMG_END icon, a line
        // and a bottom margin, and i=1 gets the IMG_BEGIN icon, a line and a margin. The last
        // record, i=2, gets only the IMG_BEGIN icon, with no line and no margin. A single record
        // is both first and last, so it takes the last-entry branch and the IMG_BEGIN icon.
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(FLEX_DYNAMIC_LIST);
        panelAp.setDirection(DIRECTION_ROW);
        panelAp.setWrap(false);
        int dynamicRecordSize = dynamicRecordList.size();
        for (int i = 0; i < dynamicRecordSize; i++) {
            FlexPanelAp childPanel = new FlexPanelAp();
            // Keys carry the index so each generated control is unique in the form, for example
            // "flexdynreclist2".
            childPanel.setKey(FLEX_DYNAMIC_LIST + i);
            childPanel.setAlignItems(ALIGN_ITEM_STRETCH);
            childPanel.setWidth(new LocaleString("240px"));

            // 流程左侧
            FlexPanelAp createLeftPanle = createLeftPanle(i);
            createLeftPanle.setDirection(DIRECTION_COLUMN);
            // 流程右侧
            FlexPanelAp createRightPanle = createRightPanle(i);
            createRightPanle.setDirection(DIRECTION_COLUMN);
            // 流程记录最后一条的情况，不需要设置伸缩符
            if (i == dynamicRecordSize - 1) {
                createLeftPanle.getItems().add(createImage(IMG_BEGIN, IMG_BEGIN_URL, i));

                // 流程右边的label
                createRightPanle.getItems().add(createRightLabel(dynamicRecordList.get(i).get("lableStr"),i, 0));
                createRightPanle.getItems().add(createRightLabel(dynamicRecordList.get(i).get("createTimeStr"), i, 1));

                childPanel.getItems().add(createLeftPanle);
                childPanel.getItems().add(createRightPanle);

                panelAp.getItems().add(childPanel);
            } else { // 多条流程
                if (i == 0) {
                    createLeftPanle.getItems().add(createImage(IMG_END, IMG_END_URL, i));
                } else {
                    createLeftPanle.getItems().add(createImage(IMG_BEGIN, IMG_BEGIN_URL, i));
                }
                createLeftPanle.getItems().add(createLeftLabel(i));

                // 流程右边的label
                createRightPanle.getItems().add(createRightLabel(dynamicRecordList.get(i).get("lableStr"), i, 0));
                createRightPanle.getItems().add(createRightLabel(dynamicRecordList.get(i).get("createTimeStr"), i, 1));
                childPanel.getItems().add(createLeftPanle);
                childPanel.getItems().add(createRightPanle);
                // 设置底端距离
                Style style = new Style();
                Margin margin = new Margin();
                margin.setBottom(PX_10);
                style.setMargin(margin);
                childPanel.setStyle(style);

                panelAp.getItems().add(childPanel);
            }
        }
        return panelAp;
    }

    // 动态流程左侧伸缩点面板
    private FlexPanelAp createLeftPanle(int i) {
        // The left column does not grow and centers its items, so the icon sits above the
        // connector line.
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(PANEL_LEFT + i);
        panelAp.setWrap(false);
        panelAp.setGrow(0);
        panelAp.setDirection(DIRECTION_COLUMN);
        panelAp.setAlignItems(ALIGN_ITEM_CENTER);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight(PX_10);
        style.setMargin(margin);
        panelAp.setStyle(style);
        panelAp.setFontSize(3);

        return panelAp;
    }

    // 左侧伸缩点面板图片
    private ImageAp createImage(String key, String url, int i) {
        ImageAp imageAp = new ImageAp();
        // The index suffix keeps keys unique across entries, for example "imgbegin3" or "imgend0".
        imageAp.setKey(key + i);
        imageAp.setWidth(new LocaleString(PX_14));
        imageAp.setHeight(new LocaleString(PX_14));
        imageAp.setImageKey(url);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop(PX_5);
        margin.setBottom(PX_5);
        style.setMargin(margin);
        imageAp.setStyle(style);

        return imageAp;
    }

    // 动态流程左侧伸缩点线段
    private LabelAp createLeftLabel(int i) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(LBL_BORDER + i);
        // Full height with only a left border draws a grey vertical line through the rest of the
        // column below the icon, linking it to the next entry.
        labelAp.setHeight(new LocaleString("100%"));
        Border border = new Border();
        String borderStyle = PX_1 + "_solid_#CCCCCC";
        border.setLeft(borderStyle);
        Style style = new Style();
        style.setBorder(border);
        labelAp.setStyle(style);

        return labelAp;
    }

    // 动态流程右侧内容
    private LabelAp createRightLabel(String name, int i, int num) {
        LabelAp labelAp = new LabelAp();
        // num 0 is the change text and num 1 the time; for example, i=2 and num=1 gives key
        // "lblrightcontent2_1".
        labelAp.setKey(LBL_RIGHT_CONTENT + i + "_" + num);
        labelAp.setName(new LocaleString(name));
        // Text wraps inside the fixed 210px width instead of widening the entry.
        labelAp.setAutoTextWrap(true);
        labelAp.setWidth(new LocaleString(PX_210));
        labelAp.setBackColor("#F5F6F8");
        labelAp.setFontSize(11);
        Padding padding = new Padding();
        padding.setLeft(PX_10);
        padding.setTop(PX_5);
        padding.setBottom(PX_5);
        padding.setRight(PX_5);
        Style style = new Style();
        style.setPadding(padding);
        labelAp.setStyle(style);

        // 设置在时间label的前景色
        if (num == 1) {
            labelAp.setForeColor(FONT_COLOR);
        }

        return labelAp;
    }

    // 创建动态流程右侧画板
    private FlexPanelAp createRightPanle(int i) {
        // The right column only gets 5px of left padding here; its direction is set by the caller.
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(PANEL_RIGHT + i);
        Padding padding = new Padding();
        padding.setLeft(PX_5);
        Style style = new Style();
        style.setPadding(padding);
        panelAp.setStyle(style);

        return panelAp;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The empty panel is hidden before the key is checked, so switching to any tab clears it,
        // and createDynamicRecord shows it again if there are no records.
        this.getView().setVisible(Boolean.FALSE, PANE_LEMPTY_INFO);
        String tabKey = tabSelectEvent.getTabKey();
        switch (tabKey) {
            case TAB_PAGE_AP:
                createDynamicRecord();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Tab tab = getView().getControl(TAB_AP);
        // 当前页签为动态记录页签时构造动态记录
        if (SWCStringUtils.equals(tab.getCurrentTab(), TAB_PAGE_AP)) {
            createDynamicRecord();
        }
    }
}
