/*
 * Drives the formula editor's item tree, its value list and its item description panel. A single
 * click on an item under a node whose id contains "_@_BC" loads that item's definition entries,
 * which are cached per page under the parent id. It then shows the item description as HTML in the
 * deschtml control and, by source type, fills the "float" custom control with base-data or enum
 * values. A double click on an item sends "prefix[name]" to the formula editor unless the form is
 * in view status, taking the name from tree maps cached under "itemTreeNode". Searching rebuilds
 * the tree from four helper loaders, and picking a value in the float control forwards it, quoted,
 * to the editor.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.formula.FormulaViewServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCCommonFilterUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 包含算薪项目树、薪资项分录Html
 */
public class FormulaItemTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    /**
     * Control keys on the form; FLOAT is both the value-list custom control and the only key
     * customEvent accepts.
     */
    private static final String ITEMTREEVIEW = "itemtreeview";
    private static final String SEARCHAP = "searchap";
    private static final String FORMULAEDITOR = "formulaeditor";
    private static final String DESCHTML = "deschtml";
    private static final String FLOAT = "float";

    /**
     * Registers this plugin for the item tree's click and double-click events and the search box's
     * enter event; none of the handlers below are called without it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(ITEMTREEVIEW);
        treeView.addTreeNodeClickListener(this);
        Search search = this.getView().getControl(SEARCHAP);
        search.addEnterListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 节点ID
        String nodeId = evt.getNodeId().toString();
        String parentNodeId = (String)evt.getParentNodeId();
        // Acts only when the parent id contains "_@_BC" and the clicked id does not: parent
        // "G_@_BC" with child "ITEM1" passes, while a root (empty parent) or a group node whose
        // own id holds "_@_BC" returns at once.
        if (SWCStringUtils.isEmpty(parentNodeId) || !(parentNodeId.contains("_@_BC") && !nodeId.contains("_@_BC"))) {
            return;
        }
        // showItem also fills the description panel and the float control as side effects; its
        // result only decides whether the float is made visible.
        List<String> showItemList = this.showItem(nodeId, parentNodeId);
        if (!SWCObjectUtils.isEmpty(showItemList)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {FLOAT});
            this.showFloat(showItemList);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {FLOAT});
        }
    }

    /**
     * 获得点击分录项对应的值
     * @param nodeId  节点id
     * @param parentId  节点父id
     * @return  薪资项自身属性
     */
    private List<Map<String, Object>> getItemValue(String nodeId, String parentId) {
        // 当前活动的页面ID
        String pageId =this.getView().getPageId();
        // Without a page id no page cache is used and an empty list is returned, so showItem finds
        // no matching entry.
        if(pageId == null){
            return new ArrayList<>();
        }
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The cache key is the parent id, while the query below filters by the clicked node's
        // unique code, so after the first click any child of the same parent reuses the cached
        // entry collection.
        List<Map<String, Object>> resultList = pageCache.get(parentId, List.class);
        if (ObjectUtils.isEmpty(resultList)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_itemdefine");
            String queryField = "entryentity.uniquecode,entryentity.id , entryentity.srctype, entryentity.srcenum,"
                + "entryentity.srcfield,entryentity.srcentity, entryentity.field,"
                + "entryentity.fielddesc,entryentity.plugin";
            QFilter filter = new QFilter("entryentity.uniquecode", "=", nodeId);
            // Fetches the one item definition holding this unique code; its whole entry collection
            // is kept, so showItem still has to pick the row whose uniquecode matches.
            DynamicObject result = helper.queryOne(queryField, new QFilter[] {filter});
            DynamicObjectCollection dynamicObjects = result.getDynamicObjectCollection("entryentity");
            // The collection is wrapped in a one-element list and read back through the cache, so
            // a fresh query and a cache hit both give the shape that get(0) below unwraps.
            pageCache.put(parentId, Collections.singletonList(dynamicObjects));
            resultList = pageCache.get(parentId, List.class);
        }
        // 缓存中存放的是单元素列表，取出其中的分录集合
        resultList = (List) resultList.get(0);
        return resultList;
    }

    /**
     * 展示项目内容
     * @param nodeId    节点ID
     * @param parentId  节点父id
     * @return List<String> 返回 项目 list
     */
    private List<String> showItem(String nodeId, String parentId) {
        // Each entry map is read by the entry field names from the query in getItemValue
        // (uniquecode, srctype, srcfield and so on).
        List<Map<String, Object>> itemList = getItemValue(nodeId, parentId);
        List<String> valueList =new ArrayList<>();
        for (Map<String, Object> itemMap : itemList) {
            // Only the entry whose uniquecode equals the clicked node is used; the other entries
            // of the same definition are skipped.
            if (nodeId.equals(itemMap.get("uniquecode"))) {
                // 来源类型
                String srcType = (String)itemMap.get("srctype");
                // 插件
                String plugin = (String)itemMap.get("plugin");
                // 薪资项说明
                String fieldDesc = (String)((Map)itemMap.get("fielddesc")).get(Lang.get().toString());
                // The field of the source entity whose values are listed; it is trimmed because it
                // goes into the query field list and is compared with the entity's field keys.
                String srcField = ((String)itemMap.get("srcfield")).trim();
                // The description panel is updated before the source type is checked, so
                // custom-value items still show their description.
                showItemDesc(plugin, fieldDesc);
                // 0 代表自定义值-- 自定义的类型不做处理
                if (SWCStringUtils.equals(srcType, "0")) {
                    // Custom-value items have no value list, so null is returned and the float is
                    // not filled by this method.
                    return null;
                }
                // 1 代表基础资料
                if (SWCStringUtils.equals(srcType, "1")) {
                    // 取出 基础资料
                    Map<String, Object> srcentityMap = (Map)itemMap.get("srcentity");
                    // The source entity's number names the entity to query; without it there is
                    // nothing to list and null is returned.
                    String srcEntity = (String)srcentityMap.get("number");
                    String field = (String)itemMap.get("field");
                    if (SWCStringUtils.isEmpty(srcEntity)) {
                        return null;
                    }
                    if (SWCStringUtils.isEmpty(srcField)) {
                        // When no source field is configured, the entity's name field is listed.
                        srcField = "name";
                    }
                    // Appends distinct values into valueList, which is then both shown here and
                    // returned.
                    this.getEntityItemList(srcEntity, valueList, srcField, field);
                } else if (SWCStringUtils.equals(srcType, "2")) {
                    // 2 代表枚举值
                    this.getEnumItemList(itemMap, valueList, "enumname");
                }
                // Fills the float right after collecting; treeNodeClick calls showFloat again with
                // the same list once it has made the control visible.
                this.showFloat(valueList);
            }
        }
        return valueList;
    }

    /**
     * 处理 type=1 的
     */
    private void getEntityItemList(String srcEntity, List<String> valueList, String srcField, String field) {
        // Keys of every field on the source entity, used below to confirm that srcField exists.
        List<String> fiels = new ArrayList<>(10);
        // 基础资料
        SWCDataServiceHelper basehelper = new SWCDataServiceHelper(srcEntity);
        StringBuilder baseQueryField = new StringBuilder();
        // Always reads id, number and name plus the source field; for srcField "name" the field
        // list becomes "id,number,name, name".
        baseQueryField.append("id,number,name");
        baseQueryField.append(", ");
        baseQueryField.append(srcField);
        // An always-true condition, so that status, enable, permission and area conditions can be
        // and-ed onto it.
        QFilter baseFilter = new QFilter("1", "=", "1");
        // 获取实体类
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(srcEntity);
        Map<String, IDataEntityProperty> allFieldsMap = mainEntityType.getAllFields();
        // Walks the entity metadata: a status field adds status = C, an enable field adds enable =
        // 1, and every key is recorded for the srcField check.
        for (Map.Entry<String, IDataEntityProperty> entry : allFieldsMap.entrySet()) {
            if (SWCStringUtils.equals(entry.getKey(), "status")) {
                baseFilter.and(new QFilter("status", "=", "C"));
            }
            if (SWCStringUtils.equals(entry.getKey(), "enable")) {
                baseFilter.and(new QFilter("enable", "=", "1"));
            }
            fiels.add(entry.getKey());
        }
        // A source field that is not on the entity adds nothing, and valueList stays as it was.
        if (!fiels.contains(srcField)) {
            return;
        }
        // 组织控制
        this.getUserContrl(srcEntity, field, baseFilter);
        // 根据地区过滤薪资项
        this.getAreaFilter(srcEntity, baseFilter);
        DynamicObject[] baseResults = basehelper.query(baseQueryField.toString(), new QFilter[] {baseFilter});
        // No matching records resets the float to an empty list, and valueList stays empty.
        if (ObjectUtils.isEmpty(baseResults)) {
            this.showFloat(new ArrayList<>());
            return;
        }
        for (DynamicObject obj : baseResults) {
            // Duplicates are skipped, so each distinct value of the source field appears once, in
            // query order.
            if(!valueList.contains(obj.getString(srcField))) {
                valueList.add(obj.getString(srcField));
            }
        }
    }

    /**
     * 薪福基础项和公式的地区要保持一致
     */
    private void getAreaFilter(String srcEntity, QFilter baseFilter) {
        // Country and area type come from the formulabase of the formula being edited, so listed
        // records follow the formula's region.
        DynamicObject object = getModel().getDataEntity().getDynamicObject("formulabase");
        String areatype = object.getString("areatype");
        long countryId = object.getLong("country.id");
        QFilter filter = null;
        // Only these three entities are narrowed by region; any other entity returns with
        // baseFilter untouched.
        boolean check = SWCStringUtils.equals("hsas_calrule", srcEntity)
            || SWCStringUtils.equals("hsas_payrollgrp", srcEntity)
            || SWCStringUtils.equals("hsbs_paysubject", srcEntity);
        if (!check) {
            return;
        }
        if (SWCStringUtils.equals("hsas_calrule", srcEntity)) {
            // Calculation rules use AreaHelper's filter built from country id and area type;
            // payroll groups and pay subjects match the country id exactly.
            filter = AreaHelper.addAreaFilter(countryId, areatype);
        } else {
            filter = new QFilter("country.id", "=", countryId);
        }
        // addAreaFilter may give null, in which case no region condition is added.
        if (null != filter) {
            baseFilter.and(filter);
        }
    }

    /**
     * 用户控制
     */
    private void getUserContrl(String srcEntity, String field, QFilter baseFilter) {
        // Chooses the permission condition by source entity; entities not named here get no
        // permission filter.
        if (SWCStringUtils.equals("hbss_adminorg", srcEntity)) {
            List<Long> orgIds = SWCCommonFilterUtils.getAdminOrgPermIdList();
            // 控制公司，部门 的权限问题
            if (field.startsWith("company")) {
                QFilter companyFilter = new QFilter("adminorgtype.adminorgtypest.number", "!=", "1040_S");
                baseFilter.and(companyFilter);
            }
            if (field.startsWith("adminorg")) {
                QFilter partFilter = new QFilter("adminorgtype.adminorgtypest.number", "=", "1040_S");
                baseFilter.and(partFilter);
            }
            // The permitted org ids are applied only when the list is non-empty; an empty list
            // adds no id condition.
            if (!ObjectUtils.isEmpty(orgIds)) {
                baseFilter.and(new QFilter("id", "in", orgIds));
            }
        } else if (SWCStringUtils.equals("hbss_position", srcEntity)) {
            // Positions are limited through their admin org, using the same permitted org ids as
            // admin orgs.
            List<Long> orgIds = SWCCommonFilterUtils.getAdminOrgPermIdList();
            if (!ObjectUtils.isEmpty(orgIds)) {
                baseFilter.and(new QFilter("adminorg.id", "in", orgIds));
            }
        } else if (SWCStringUtils.equals("hbss_hrbuquery", srcEntity)) {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // 功能级
            HasPermOrgResult hasPermOrgResult =
                SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hbss_hrbuquery");
            // A user with all-org permission on hbss_hrbuquery gets no condition; otherwise ids
            // are limited to the orgs returned for the current user id, applied as returned.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgIds = SWCPermissionServiceHelper.getUserHasPermOrgs(userId);
                baseFilter.and(new QFilter("id", "in", orgIds));
            }
        } else if (SWCStringUtils.equals("hsas_orgnempgroup", srcEntity)) {
            // Org employee groups are limited through their admin org id, like positions.
            List<Long> orgIds = SWCCommonFilterUtils.getAdminOrgPermIdList();
            if (!ObjectUtils.isEmpty(orgIds)) {
                baseFilter.and(new QFilter("adminorg.id", "in", orgIds));
            }
        }
    }

    /**
     * 处理 type=2 的，获取枚举值的值
     */
    private void getEnumItemList(Map<String, Object> itemMap, List<String> valueList, String srcfield) {
        // The item's srcenum reference gives the id of the hsbs_enumconfig record whose entries
        // are listed.
        Map<String, Object> srcenumMap = (Map)itemMap.get("srcenum");
        Long srcenum = (Long)srcenumMap.get("id");
        // 基础资料
        SWCDataServiceHelper basehelper = new SWCDataServiceHelper("hsbs_enumconfig");
        String baseQueryField = "id,number,name,entryentity "
            + ",entryentity.enumname,entryentity.enumvalue";
        QFilter baseFilter = new QFilter("id", "=", srcenum);
        DynamicObject object = basehelper.queryOne(baseQueryField, new QFilter[] {baseFilter});
        DynamicObjectCollection objects = object.getDynamicObjectCollection("entryentity");
        // An enum config with no entries resets the float to an empty list.
        if (ObjectUtils.isEmpty(objects)) {
            this.showFloat(new ArrayList<>());
            return;
        }
        for (DynamicObject obj : objects) {
            // Each entry's value for srcfield (enumname from showItem) is converted to text, and
            // each distinct value is added once.
            if(!valueList.contains(obj.get(srcfield).toString())) {
                valueList.add(obj.get(srcfield).toString());
            }
        }
    }

    /**
     * 展示弹框，携带 要展示的内容
     */
    private void showFloat(List<String> valueList) {
        // Sends the list to the float control with a localized title and the DOM id
        // "itemlistflex".
        CustomControl floatControl = this.getView().getControl(FLOAT);
        Map<String, Object> data = new HashMap<>();
        data.put("title", ResManager.loadKDString("项目", "FormulaItemTreePlugin_0", "swc-hsas-formplugin"));
        data.put("listItem", valueList);
        data.put("treeDom", "itemlistflex");
        // A fresh timestamp makes each data map differ, so the control sees a change even when the
        // same list is sent twice.
        data.put("date", String.valueOf(new Date().getTime()));
        floatControl.setData(data);
    }

    /**
     * 获取项目说明
     *
     * @param plugin    插件（未使用）
     * @param fieldDesc 项目说明，为空不展示
     */
    private void showItemDesc(String plugin, String fieldDesc) {
        // An empty description hides the panel through showItemDescInfo; any other text is
        // rendered.
        if (SWCStringUtils.isEmpty(fieldDesc)) {
            showItemDescInfo("", Boolean.FALSE);
            return;
        }
        showItemDescInfo(fieldDesc, Boolean.TRUE);
    }

    /**
     * 展示项目说明的内容
     *
     * @param fieldDesc 项目说明
     */
    private void showItemDescInfo(String fieldDesc, Boolean isShow) {
        // The emptiness check here decides visibility; the isShow argument is not read.
        if (SWCStringUtils.isEmpty(fieldDesc)) {
            this.getView().setVisible(Boolean.FALSE, DESCHTML);
            return;
        }
        // 有换行的展示处理--换行符为 /n --需要外部输入
        String[] formatArr = fieldDesc.split("/n");
        Html html = this.getView().getControl(DESCHTML);
        StringBuilder desc = new StringBuilder();
        String divCommon = "<div style='margin-top:10px;'>";
        String spanCommon = "<span style='font-size:12px;color:#666666'>";
        // Outer wrapper, then a bold localized heading in its own div.
        desc.append("<div style='margin-left:15px;'>");
        desc.append(divCommon);
        desc.append("<span style='font-size:14px;'><b>");
        desc.append(
            ResManager.loadKDString("项目说明", "FormulaItemTreePlugin_2", "swc-hsas-formplugin"));
        desc.append("</b></span>");
        // 结束标签
        desc.append("</div>");
        // 换行处理
        for (int index = 0; index < formatArr.length; index++) {
            // Each piece of the split text gets its own escaped div and span; the split is on the
            // two characters "/n", so "a/nb" gives two lines, "a" and "b".
            desc.append(divCommon);
            desc.append(spanCommon);
            desc.append(escapeHtml(formatArr[index]));
            // 结束标签
            desc.append("</span></div>");
        }
        // 结束标签
        desc.append("</span>");
        desc.append("</div>");
        // Replaces the panel content and then shows it, so each click rewrites the whole
        // description.
        html.setConent(desc.toString());
        this.getView().setVisible(Boolean.TRUE, DESCHTML);
    }

    /**
     * 将文本中的HTML特殊字符转义，使其按原文显示
     *
     * @param text 文本
     * @return 转义后的文本
     */
    private static String escapeHtml(String text) {
        // Replaces &, <, >, " and ' with entities and copies every other character; "a<b" becomes
        // "a&lt;b".
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 当用户双击选择项到编辑器
     *
     * @param evt 树节点事件
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        // 节点ID
        String nodeId = evt.getNodeId().toString();
        // 父节点ID
        String parentNodeId = (String)evt.getParentNodeId();
        // 过滤返回item
        if (SWCStringUtils.isEmpty(parentNodeId) || nodeId.contains("_@_")) {
            // Returns for roots and for any node id containing "_@_", so only item leaves insert
            // into the editor.
            return;
        }
        //过滤不是编辑态时
        if(!FormulaViewServiceHelper.isViewStatus(this.getModel(), this.getView())){
            // 公式编辑器-根据回调
            CustomControl formulaEditor = this.getView().getControl(FORMULAEDITOR);
            // The display text comes from the tree maps in the page cache under "itemTreeNode",
            // not from the event, so that key must be filled when the tree is loaded.
            SWCPageCache cache = new SWCPageCache(this.getView());
            // 当加载当前树值时，也将值放入缓存中
            List<Map<String, Object>> treeNodes = cache.get("itemTreeNode", List.class);
            // 获取公式前缀
            String itemPrefix = this.getItemPrefix(parentNodeId) + "[%s]";
            Map<String, String> data = new HashMap<>();
            data.put("method", "insertValue");
            // With parent id "G_@_SL" and node text " X ", the inserted value is "SL[X]": prefix
            // from getItemPrefix, text trimmed.
            data.put("value", String.format(itemPrefix, this.getItemNodeText(treeNodes, nodeId).trim()));
            // 给一个时间戳增加参数的差异性-使得每次点击能触发值改变
            data.put("date", String.valueOf(new Date().getTime()));
            // The "insertValue" method tells the editor control to insert the value into the
            // formula.
            formulaEditor.setData(data);
        }
    }

    /**
     * 获取分组 的前缀，用于生成变量查找表达式
     */
    private String getItemPrefix(String parentId) {
        // Returns the last "_@_" segment; a parent id without the separator is returned whole.
        String[] array = parentId.split("_@_");
        return array[array.length - 1];
    }

    /**
     * 取项目名称，根据子节点也就是项目编码
     */
    private String getItemNodeText(List<Map<String, Object>> treeNodes, String nodeId) {
        // Depth-first search by id over the maps and their "children" lists; it returns "" if no
        // node matches.
        String nodeText = "";
        for (Map<String, Object> map : treeNodes) {
            String id = map.get("id").toString();
            // 当为根节点时判断
            if (SWCStringUtils.equals(nodeId, id)) {
                nodeText = map.get("text").toString();
                return nodeText;
            }
            if (!ObjectUtils.isEmpty(map.get("children"))) {
                // A non-empty result from a subtree ends the search; an empty one moves on to the
                // next sibling.
                nodeText = getItemNodeText((List<Map<String, Object>>)map.get("children"), nodeId);
                if (!ObjectUtils.isEmpty(nodeText)) {
                    return nodeText;
                }
            }
        }
        return nodeText;
    }

    /**
     * 搜索时响应事件
     */
    @Override
    public void search(SearchEnterEvent event) {
        String searchText = event.getText();
        List<TreeNode> nodeItemList = null;
        // 获取公式数据
        DynamicObject formulaObj = getModel().getDataEntity();
        // Items and functions are reloaded for the current formula on every search.
        Map<String, Map<String, Map<String, Object>>> dataMap =
            FormulaDataServiceHelper.getAllItemAndFuncData(this.getView(), formulaObj);
        // 搜索文本为空时加载全部节点，否则按搜索文本过滤
        if (SWCStringUtils.isEmpty(searchText)) {
            // An empty search text loads every node with (null, false); the else branch calls the
            // same four loaders, in the same order, with the text and true to filter.
            nodeItemList = FormulaItemOrFuncTreeHelper.loadBCTreeNode(null, false, dataMap);
            // 添加薪资项的子节点--除过分组项目
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadSLItemChildNode(null, false, dataMap));
            // BS取基础资料加载的子节点
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(null, false, dataMap));
            // SD取动态数据项加载的子节点
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadSDTreeNodeList(null, false, dataMap));
        } else {
            nodeItemList = FormulaItemOrFuncTreeHelper.loadBCTreeNode(searchText, true, dataMap);
            // 添加薪资项的子节点--除过分组项目
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadSLItemChildNode(searchText, true, dataMap));
            // BS取基础资料加载的子节点
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(searchText, true, dataMap));
            // SD取动态数据项加载的子节点
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadSDTreeNodeList(searchText, true, dataMap));
        }
        // When nothing matches, a tip is shown and the existing tree is left as it was.
        if (ObjectUtils.isEmpty(nodeItemList)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("已完成搜索,没有找到搜索项", "FormulaItemTreePlugin_8", "swc-hsas-formplugin"));
            return;
        }
        // 重新加载树节点
        TreeView treeView = this.getView().getControl(ITEMTREEVIEW);
        // All nodes are removed before the results are added, so the tree shows only the search
        // result.
        treeView.deleteAllNodes();
        treeView.addNodes(nodeItemList);
    }

    /**
     * 当点击自定义控件的选项时--使得自定义节点显示为相应的值
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String name = e.getEventName();
        String args = e.getEventArgs();
        // Only events from the float value-list control are handled.
        if (!SWCStringUtils.equals(key, FLOAT)) {
            return;
        }
        //过滤不是编辑态时
        if(!FormulaViewServiceHelper.isViewStatus(this.getModel(), this.getView())){
            // 公式编辑器-根据回调
            CustomControl formulaeditor = this.getView().getControl(FORMULAEDITOR);
            Map<String, String> data = new HashMap<>();
            // The event name becomes the editor method, and the arguments are wrapped in double
            // quotes, so args abc is sent as the value "abc" with the quotes.
            data.put("method", name);
            data.put("value", "\"" + args + "\"");
            if (FormulaViewServiceHelper.isViewStatus(this.getModel(), this.getView())) {
                data.put("method", "readOnly");
                data.put("readOnly", "true");
            }
            // 给一个时间戳增加参数的差异性，使得每次点击能触发值改变
            data.put("date", String.valueOf(new Date().getTime()));
            // A fresh timestamp makes repeated picks of the same value still reach the editor as a
            // change.
            formulaeditor.setData(data);
        }
    }
}
