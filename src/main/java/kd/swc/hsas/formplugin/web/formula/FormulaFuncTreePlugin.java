/*
 * Runs the function tree on the formula-setting page. registerListener routes tree clicks and the
 * search box's enter event to this plugin. A single click on a child node builds an HTML
 * description into deschtml: the signature, one line per parameter, the function text and the
 * examples. A double click sends a call template to the formulaeditor control unless the formula
 * is in view state. A search rebuilds the whole tree from the item and function data loaded for
 * the current model.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.formula.FormulaViewServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 计算公式设置页面,运算函数树
 * */
public class FormulaFuncTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener,SearchEnterListener {

    /** 运算函数树 */
    private static final String FUNCTREE = "functree";

    /** 搜索函数 */
    private static final String SEARCHFUNC = "searchfunc";

    /** 说明html */
    private static final String DESCHTML = "deschtml";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations, the click, double-click and search handlers below are never
        // called.
        TreeView treeView = (TreeView) this.getView().getControl(FUNCTREE);
        treeView.addTreeNodeClickListener(this);

        Search search = (Search) this.getView().getControl(SEARCHFUNC);
        search.addEnterListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String parentNodeId = (String)evt.getParentNodeId();
        if(SWCStringUtils.isEmpty(parentNodeId)){// 非子节点不执行任何操作
            return;
        }
        Html html = (Html) this.getView().getControl(DESCHTML);
        // The returned map is read for the keys name, entryentity, description and example;
        // entryentity holds maps with paramname and paramdesc.
        Map<String, Object> data = FormulaDataServiceHelper.findFuncById((String)evt.getNodeId(), this.getView());
        String divCommon = "<div style='margin-top:10px;'>";
        String spanCommon = "<span style='font-size:12px;color:#666666'>";
        StringBuilder desc = new StringBuilder();
        // 描述第一部分- 函数名（参数）
        desc.append("<div style='margin-left:15px;'>");
        desc.append(divCommon);
        desc.append("<span style='font-size:14px;'><b>")
            .append(ResManager.loadKDString("函数说明", "FormulaFuncTreePlugin_0", "swc-hsas-formplugin", new Object[0]))
            .append("</b></span>");
        desc.append("</div>");
        desc.append(divCommon);
        desc.append(spanCommon)
            .append(ResManager.loadKDString("函数名","FormulaFuncTreePlugin_1", "swc-hsas-formplugin", new Object[0]))
            .append(": ")
            .append(data.get("name"))
            .append('(')
            .append("</span>");
        desc.append("<span style='font-size:12px;color:#5582F3'>");

        // Each parameter feeds two outputs: its name goes into the signature span, and a "name:
        // desc" line goes into paramDesc.
        List<Map<String, String>> paramList = (List<Map<String, String>>)data.get("entryentity");
        StringBuilder paramDesc = new StringBuilder();
        if(paramList != null && paramList.size()>0) {
            int i = 0;
            for(Map<String, String> param : paramList) {
                // A comma goes before every name except the first. For example, parameters a and b
                // give "name(a, b)" followed by the lines "a: …" and "b: …".
                if(i == 0) {
                    desc.append(param.get("paramname"));
                }else {
                    desc.append(", ").append(param.get("paramname"));
                }
                i++;
                paramDesc.append(divCommon)
                        .append(spanCommon)
                        .append(param.get("paramname"))
                        .append(": ")
                        .append(param.get("paramdesc"))
                        .append("</span>")
                        .append("</div>");
            }
        }
        // The closing parenthesis is written even when there are no parameters, giving "name()".
        desc.append("</span>")
            .append("<span>").append(')').append("</span>");
        desc.append("</div>");

        // 描述第2部分   -- 描述部分
        desc.append(paramDesc);

        // 描述说明3部分   -- 函数功能
        desc.append(divCommon)
        .append(spanCommon)
        .append(ResManager.loadKDString("功能","FormulaFuncTreePlugin_3", "swc-hsas-formplugin", new Object[0]))
        .append(": ")
        .append(data.get("description"))
        .append("</span>")
        .append("</div>");
        // 描述第4部分   -- 示例
        String example = (String)data.get("example");
        if(SWCStringUtils.isNotEmpty(example)) {
        	// The split is on the full-width semicolon only, so an ASCII ";" stays inside one
        	// example line.
        	String[] exampleArray = example.split("；");
        	for(String str : exampleArray) {
        		desc.append(divCommon)
        		.append(spanCommon)
        		.append(str)
        		.append("</span>")
        		.append("</div>");
        	}

        }

        // This closes the outer margin-left div opened at the start of the description.
        desc.append("</div>");
        html.setConent(desc.toString());
        // The control is shown only after its content has been set.
        this.getView().setVisible(Boolean.TRUE, DESCHTML);
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
    	String parentNodeId = (String)evt.getParentNodeId();
        // Clicks on non-child nodes and any click while the formula is in view state are ignored,
        // so nothing is inserted.
        if(SWCStringUtils.isEmpty(parentNodeId) || FormulaViewServiceHelper.isViewStatus(this.getModel(), this.getView())){// 非子节点或公式查看状态
            return;
        }
        // 双击选中的函数节点
        Map<String, Object> funcData = FormulaDataServiceHelper.findFuncById(String.valueOf(evt.getNodeId()), this.getView());
        StringBuilder value = new StringBuilder();
        // The template names the function but leaves its argument slots blank. For example, a
        // function with two parameters yields "FC[name]( , )", and one with none yields
        // "FC[name]()".
        value.append(String.format("FC[%s]", funcData.get("name")));
        List<Map<String, String>> paramList = (List<Map<String, String>>)funcData.get("entryentity");
        value.append('(');
        if(paramList != null && paramList.size()>0) {
            int size = paramList.size();
            for(int i=0; i<size; i++) {
                if(i!=0) {
                    value.append(',').append(' ');
                }else {
                    value.append(' ');
                }
            }
        }
        value.append(')');
        CustomControl formulaeditor = (CustomControl) this.getView().getControl("formulaeditor");
        Map<String, String> data = new HashMap<>();
        data.put("method", "insertValue");
        data.put("value", value.toString());
        // The current time in milliseconds makes each payload distinct, even when the same
        // function is inserted twice.
        data.put("date", String.valueOf(new Date().getTime()));
        formulaeditor.setData(data);
    }

    @Override
    public void search(SearchEnterEvent arg) {
        String searchText = arg.getText();
        List<TreeNode> nodeList = null;
        // 获取全部的数据
        DynamicObject formulaObj = this.getModel().getDataEntity();
        // All item and function data is loaded again on every search, using the current model's
        // data entity.
        Map<String, Map<String,Map<String,Object>>> dataMap = FormulaDataServiceHelper.getAllItemAndFuncData(getView(), formulaObj);
        // Empty text lists every function with matching off; otherwise the text is passed with
        // matching on.
        if(SWCStringUtils.isEmpty(searchText)) {
            // 查询全部信息
            nodeList = FormulaItemOrFuncTreeHelper.queryFuncDefineList(null, false, dataMap);
        }else {
            // 查询树
            nodeList = FormulaItemOrFuncTreeHelper.queryFuncDefineList(searchText, true, dataMap);
        }
        // When nothing matches, only a tip is shown and the existing tree is left as it was.
        if(nodeList == null || nodeList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项",
                    "FormulaFuncTreePlugin_2", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        TreeView treeView = (TreeView)this.getView().getControl(FUNCTREE);
        // The tree's nodes are all replaced by the search result rather than merged with it.
        treeView.deleteAllNodes();
        treeView.addNodes(nodeList);
    }

}
