/*
 * Builds the payroll person card in a sidebar: a title panel and a column of seven sub-panels
 * keyed panelkey0 to panelkey6, each filled with an embedded form or list for the person held by
 * the parent view. After data binding it checks the person permission, replaces the title and
 * content panel metadata, then embeds the person form, the personal info form and the employment
 * position list in panels 0 to 2. Panels 3 to 6 get a person-filtered list, a placeholder page, or
 * are hidden, depending on permission and on whether related records exist. Embedding methods
 * store child page ids in the page cache under this page's id plus the form id, which is how
 * afterBindData finds embedded views to hide their toolbars.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.PersonDBHelper;
import kd.swc.hsas.business.person.PersonPermissionHelper;
import kd.swc.hsas.business.service.HSASPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.entity.SWCI18NParam;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * The information on the Person page of the Personal Card
 */
public class PersonSidebarViewEdit extends AbstractFormPlugin {

    /**
     * Key of the control whose metadata is replaced by the content panel built in createFlexpanel.
     */
    private static final String CONENT_PANEL = "conentpanel";
    /**
     * Key of the content panel and prefix of its sub-panels, which append their index, e.g. index
     * 3 gives "panelkey3".
     */
    private static final String PANEL_KEY = "panelkey";
    private static final String TITLE_PANEL_KEY = "titlepanelkey";
    private static final String MARGIN_10 = "10px";
    private static final String MARGIN_40 = "40px";
    private static final String DIRECTION_COLUMN = "column";
    private static final String DIRECTION_ROW = "row";
    private static final String ALIGN_ITEMS_STRETCH = "stretch";
    private static final String ALIGN_ITEMS_CENTER = "center";
    private static final String PANEL_TITLE = "paneltitle";
    private static final String BACK_COLOR_FFFFFF = "#FFFFFF";
    private static final int FONTSIZE_18 = 18;
    /**
     * Used for both grow and shrink, so sub-panels keep their content size in the column instead
     * of stretching or shrinking.
     */
    private static final int GROW = 0;
    /**
     * Number of sub-panels created, indices 0 to 6; nameMap and formIdMap must cover indices 2 to
     * 6 for createFlexpanel and the loop in afterBindData.
     */
    private static final int PAGE_NUM = 7;
    /**
     * First index handled by the loop in afterBindData; panels 0 to 2 are embedded by their own
     * methods.
     */
    private static final int EMP_PAGE_NUM = 3;
    /**
     * Maps panel keys to the entity each panel shows; the loop and the list and placeholder
     * methods look entries up by panel key, so a new loop panel needs an entry here.
     */
    private static Map<String, String> formIdMap = new HashMap<>();
    /**
     * Captions by panel index 2 to 6, shown on the collapsible sub-panels.
     */
    private static Map<Integer, SWCI18NParam> nameMap;

    static {
        formIdMap.put("panelkey2", "hsas_empposinfowithent");
        formIdMap.put("panelkey3", "hsas_perbankcard");
        formIdMap.put("panelkey4", "hsas_perprotitle");
        formIdMap.put("panelkey5", "hsas_perocpqual");
        formIdMap.put("panelkey6", "hsas_perpractqual");
        nameMap = new HashMap<>();
        nameMap.put(2, new SWCI18NParam("任职信息", "PersonSidebarViewEdit_2", "swc-hsas-formplugin"));
        nameMap.put(3, new SWCI18NParam("银行卡", "PersonSidebarViewEdit_3", "swc-hsas-formplugin"));
        nameMap.put(4, new SWCI18NParam("职称信息", "PersonSidebarViewEdit_4", "swc-hsas-formplugin"));
        nameMap.put(5, new SWCI18NParam("职业资格", "PersonSidebarViewEdit_5", "swc-hsas-formplugin"));
        nameMap.put(6, new SWCI18NParam("执业资格", "PersonSidebarViewEdit_6", "swc-hsas-formplugin"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView formView = this.getView();
        // If the person from the parent view's model is null or the permission check fails,
        // nothing below runs and the panels keep their designed content.
        DynamicObject personObj = (DynamicObject)this.getView().getParentView().getModel().getValue("person");
        // Evaluated before the null test, so a user without permission sees the no-permission
        // message even when no person is set.
        boolean hasPersonPerm = this.checkSideBarPermission("hsas_person");
        if (personObj == null || !hasPersonPerm) {
            return;
        }
        Object personId = personObj.getPkValue();
        // 顶部的总标题，创建一个flexPanelAp
        this.getView().updateControlMetadata(PersonSidebarViewEdit.PANEL_TITLE, this.createTitleFlexpanel().createControl());
        // 内容部分，创建整个内容部分的flexPanelAp
        this.getView().updateControlMetadata(PersonSidebarViewEdit.CONENT_PANEL, this.createFlexpanel().createControl());
        // 计薪人员
        String thisPageId = this.getView().getPageId();
        // The content panel metadata is replaced first because each embedded form targets one of
        // its panelkeyN containers.
        this.embedPersonInPersonAddPage(formView, personId, PersonSidebarViewEdit.PANEL_KEY + 0);
        // Reads back the page id cached by embedPersonInPersonAddPage to reach the embedded person
        // view and hide its advanced toolbar.
        String personPageId = this.getPageCache().get(thisPageId + "hsas_person");
        IFormView personPageView = this.getView().getView(personPageId);
        if (null != personPageView) {
            personPageView.setVisible(Boolean.FALSE, new String[] {"advtoolbar"});
            // Sends the child view's queued visibility change to the client with this response.
            this.getView().sendFormAction(personPageView);
        }
        this.embedPersonalInfoInPersonAddPage(formView, personId, PersonSidebarViewEdit.PANEL_KEY + 1);
        // 个人信息
        String personalinfoPageId = this.getPageCache().get(thisPageId + "hsas_personalinfo");
        // When embedPersonalInfoInPersonAddPage found no person row it cached no page id, and the
        // null check below skips the toolbar change.
        IFormView personalView = this.getView().getView(personalinfoPageId);
        if (null != personalView) {
            personalView.setVisible(Boolean.FALSE, new String[] {"advtoolbar"});
            this.getView().sendFormAction(personalView);
        }
        // 任职信息
        this.embedEmpPosInfoListInPersonAddPage(formView, personId, PersonSidebarViewEdit.PANEL_KEY + 2);
        // Covers panels 3 to 6; with i = 4 the key is "panelkey4" and the entity hsas_perprotitle.
        for (int i = EMP_PAGE_NUM; i < PAGE_NUM; i++) {
            // 人员其他信息已编辑的页面关联ID
            Map<String, Object> relatedPageIds =
                PersonDBHelper.getInstance().queryRelatedPersonPkIdByPersonId(personId);
            // list列表页面
            String panelkey = PersonSidebarViewEdit.PANEL_KEY + i;
            String pageId = formIdMap.get(panelkey);
            // Without permission the panel is hidden; otherwise the flag stored under the entity
            // id in relatedPageIds picks the filtered list when true and the placeholder page when
            // false.
            boolean hasPerm = HSASPermissionServiceHelper.hasPerm(pageId, "47150e89000000ac");
            if (!hasPerm) {
                this.getView().setVisible(Boolean.FALSE, new String[] {panelkey});
            } else if ((boolean)relatedPageIds.get(pageId)) {
                // 人员对应的其他列表信息生成出来
                this.embedListInPersonAddPage(formView, personId, panelkey);
            } else {
                // 已经放弃编辑的页面打上控制标识
                this.embedNullPage(panelkey, personId);
            }
        }

    }

    /**
     * 子列表
     * 
     * @param formView
     * @param personId
     * @param panelKey
     */
    private void embedEmpPosInfoListInPersonAddPage(IFormView formView, Object personId, String panelKey) {
        // Unlike embedListInPersonAddPage, no QFilter is set here; the person id reaches the list
        // only as the personid custom parameter, together with vanishbtn.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(panelKey);
        showParameter.setFormId("hsbp_noline_list");
        showParameter.setBillFormId("hsas_empposinfowithent");
        showParameter.setLookUp(false);
        showParameter.setCustomParam("personid", String.valueOf(personId));
        showParameter.setCustomParam("vanishbtn", Boolean.TRUE);
        // 缓存子页面的pageId
        this.getPageCache().put(this.getView().getPageId() + "hsas_empposinfowithent", showParameter.getPageId());
        // The page id is read from the parameter and cached before showing, so lookups keyed by
        // this page id plus the entity id find this child.
        formView.showForm(showParameter);
    }

    /**
     * 创建总title的flexPanelAp
     */
    private FlexPanelAp createTitleFlexpanel() {
        // Row-direction title panel with centred items, white background, 40px left padding and a
        // 10px bottom margin, holding one title label.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(PersonSidebarViewEdit.TITLE_PANEL_KEY);
        flexPanelAp.setWrap(false);
        flexPanelAp.setDirection(PersonSidebarViewEdit.DIRECTION_ROW);
        Style styleMain = new Style();
        Padding padding = new Padding();
        padding.setLeft(PersonSidebarViewEdit.MARGIN_40);
        styleMain.setPadding(padding);
        Margin marginMain = new Margin();
        marginMain.setBottom(PersonSidebarViewEdit.MARGIN_10);
        styleMain.setMargin(marginMain);
        flexPanelAp.setStyle(styleMain);
        flexPanelAp.setAlignItems(PersonSidebarViewEdit.ALIGN_ITEMS_CENTER);
        flexPanelAp.setBackColor(BACK_COLOR_FFFFFF);
        // 添加标题
        flexPanelAp.getItems()
            .add(this.createTitleLabel(
                ResManager.loadKDString("计薪人员信息", "PersonSidebarViewEdit_0", "swc-hsas-formplugin", new Object[0])));

        return flexPanelAp;
    }

    /**
     * 创建标题的labelAp
     */
    private LabelAp createTitleLabel(String labelName) {
        LabelAp labelAp = new LabelAp();
        // The label reuses the title panel's key.
        labelAp.setKey(PersonSidebarViewEdit.TITLE_PANEL_KEY);
        labelAp.setName(new LocaleString(labelName));
        labelAp.setFontSize(PersonSidebarViewEdit.FONTSIZE_18);
        return labelAp;
    }

    /**
     * 创建内容的flexPanelAp
     */
    private FlexPanelAp createFlexpanel() {
        // Outer column panel keyed panelkey; overflow stays visible and its items stretch across
        // its width.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(PersonSidebarViewEdit.PANEL_KEY);
        flexPanelAp.setDirection(PersonSidebarViewEdit.DIRECTION_COLUMN);
        flexPanelAp.setOverflow("visible");
        Style styleMain = new Style();
        Margin marginMain = new Margin();
        marginMain.setLeft(PersonSidebarViewEdit.MARGIN_10);
        styleMain.setMargin(marginMain);
        flexPanelAp.setStyle(styleMain);
        flexPanelAp.setAlignItems(PersonSidebarViewEdit.ALIGN_ITEMS_STRETCH);
        flexPanelAp.setWrap(false);

        // 添加小标题
        for (int i = 0; i < PersonSidebarViewEdit.PAGE_NUM; i++) {
            FlexPanelAp flexPanel = new FlexPanelAp();
            flexPanel.setKey(PersonSidebarViewEdit.PANEL_KEY + i);
            // Every sub-panel after the first gets a 10px top margin to separate it from the one
            // above.
            if (i > 0) {
                Style style = new Style();
                Margin margin = new Margin();
                margin.setTop(PersonSidebarViewEdit.MARGIN_10);
                style.setMargin(margin);
                flexPanel.setStyle(style);
            }
            // Only panels 2 to 6 are collapsible and titled; panels 0 and 1 hold the person and
            // personal info forms without a header, and nameMap.get(i) must exist for each index
            // here.
            if (i > 1) {
                flexPanel.setCollapsible(true);
                flexPanel.setName(new LocaleString(nameMap.get(i).loadKDString()));
            }
            flexPanel.setGrow(PersonSidebarViewEdit.GROW);
            flexPanel.setShrink(PersonSidebarViewEdit.GROW);
            flexPanel.setBackColor(BACK_COLOR_FFFFFF);
            flexPanelAp.getItems().add(flexPanel);
        }

        return flexPanelAp;
    }

    /**
     * 计薪人员
     * 
     * @param formView
     * @param personId
     * @param panelKey
     */
    private void embedPersonInPersonAddPage(IFormView formView, Object personId, String panelKey) {
        // Opens hsas_person in view status on the person's own id inside the target panel.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(panelKey);
        showParameter.setFormId("hsas_person");
        showParameter.setCustomParam("personid", String.valueOf(personId));
        // Cached under this page id plus "hsas_person" so afterBindData can find the child and
        // hide its toolbar.
        this.getPageCache().put(this.getView().getPageId() + "hsas_person", showParameter.getPageId());
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setPkId(personId);
        formView.showForm(showParameter);
    }

    /**
     * 个人信息
     * 
     * @param formView
     * @param personId
     * @param panelKey
     */
    private void embedPersonalInfoInPersonAddPage(IFormView formView, Object personId, String panelKey) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
        QFilter qFilter = new QFilter("id", "=", personId);
        // The personal info form is keyed by the person's personalinfo reference, so that id is
        // queried first; when no person row is found nothing is embedded or cached.
        DynamicObject personDyobj = serviceHelper.queryOne("personalinfo.id", new QFilter[] {qFilter});
        if (null != personDyobj) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(panelKey);
            showParameter.setCustomParam("personid", String.valueOf(personId));
            showParameter.setFormId("hsas_personalinfo");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(personDyobj.get("personalinfo.id"));
            this.getPageCache().put(this.getView().getPageId() + "hsas_personalinfo", showParameter.getPageId());
            formView.showForm(showParameter);
        }
    }

    /**
     * 没有填写任何信息的页面
     */
    private void embedNullPage(String flexKey, Object personId) {
        // 初始化ShowParameter
        FormShowParameter showParameter = new FormShowParameter();
        // 设置在容器上打开页面
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 设置容器标识
        showParameter.getOpenStyle().setTargetKey(flexKey);
        // 设置待打开的表单标识
        showParameter.setFormId("hsas_abandonednullpage");
        // 给目标页面传递参数
        showParameter.setCustomParam("personid", personId);
        // personid is passed as the raw id here, while the other embedding methods pass it as a
        // string; targetFlex carries the panel key and pageNumber the entity id from formIdMap,
        // e.g. panelkey5 with hsas_perocpqual.
        showParameter.setCustomParam("isrefresh", Boolean.TRUE);
        showParameter.setCustomParam("targetFlex", flexKey);
        showParameter.setCustomParam("pageNumber", formIdMap.get(flexKey));
        // 调用打开表单方法。
        this.getView().showForm(showParameter);

        // The child view is fetched right after showForm by the parameter's page id to hide its
        // dotlabel and newlabel controls; this page id is not cached.
        IFormView childView = this.getView().getView(showParameter.getPageId());
        childView.setVisible(Boolean.FALSE, new String[] {"dotlabel", "newlabel"});
        this.getView().sendFormAction(childView);

    }

    /**
     * 嵌入人员相关信息的列表页面
     * 
     * @param formView
     * @param personId
     * @param panelKey
     */
    private void embedListInPersonAddPage(IFormView formView, Object personId, String panelKey) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(panelKey);
        showParameter.setFormId("hsbp_noline_list");
        showParameter.setBillFormId(formIdMap.get(panelKey));
        showParameter.setLookUp(false);

        // 显示默认过滤条件
        ListFilterParameter listFilter = showParameter.getListFilterParameter();
        // Restricts the embedded list to rows whose person id matches, so each panel shows only
        // this person's records.
        listFilter.setQFilters(Collections.singletonList(new QFilter("person.id", "=", personId)));

        // baraddnew is passed as false, and the person id is passed as a string custom parameter
        // for the list page.
        showParameter.setCustomParam("baraddnew", Boolean.FALSE);
        showParameter.setCustomParam("personid", String.valueOf(personId));
        // Cached under this page id plus the entity id, the same key scheme afterBindData uses for
        // its lookups.
        this.getPageCache().put(this.getView().getPageId() + formIdMap.get(panelKey), showParameter.getPageId());
        formView.showForm(showParameter);

    }

    private boolean checkSideBarPermission(String pageKey) {
        // An empty key is allowed without any check.
        if (SWCStringUtils.isEmpty(pageKey)) {
            return Boolean.TRUE;
        }
        boolean hasPerm = Boolean.TRUE;
        // Only "hsas_person" leads to a real permission check; every other key is allowed.
        switch (pageKey) {
            case "hsas_person":
                hasPerm =
                    this.checkPermission(ResManager.loadKDString("计薪人员", "PersonSidebarViewEdit_1", "swc-hsas-formplugin", new Object[0]));
                break;
            default:
                hasPerm = Boolean.TRUE;
                break;
        }
        return hasPerm;

    }

    /**
     * 校验查看计薪人员权限
     *
     * @param opName
     * @return
     */
    private boolean checkPermission(String opName) {
        // On failure the no-permission tip built from the operation name is shown here, so callers
        // only need to act on the returned flag.
        boolean hasPerm = PersonPermissionHelper.hasPersonPerm("47150e89000000ac");
        if (!hasPerm) {
            String errorTips = SWCPermissionServiceHelper.getNoPermTips(opName);
            this.getView().showMessage(errorTips);
        }
        return hasPerm;
    }
}
