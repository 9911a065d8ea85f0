/*
 * Drives a four-page wizard on an approval-bill template form. toLastPage and toNextPage read the
 * model's curpage value, move it by one and pass it to toPage, which ignores targets outside 1 to
 * the size of pageMap before setTab shows that page through ApproveSettingHelper. All subclasses
 * share one static pageMap, while schemeNodes belongs to each instance and must be filled before
 * page four is shown, because that page builds its left tree from it.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public abstract class AbstractCalApproveBillTplEdit extends SWCDataBaseEdit implements TreeNodeClickListener {
    /**
     * 缓存方案信息
     */
    protected List<TreeNode> schemeNodes = new ArrayList<>(10);
    /*
     * Key: 页码 Value: 页面名
     */
    protected static final Map<Integer, String> pageMap = new HashMap<>(16);

    static {
        // Only the map's size is read, as the upper page bound in toPage, so these four entries
        // make pages 1 to 4 the valid range.
        pageMap.put(Integer.valueOf(1), "firstpage");
        pageMap.put(Integer.valueOf(2), "secondpage");
        pageMap.put(Integer.valueOf(3), "thirdpage");
        pageMap.put(Integer.valueOf(4), "fourthpage");
    }



    /**
     * 返回上一页
     */
    protected void toLastPage() {
        int curPage = getModel().getDataEntity().getInt("curpage");
        curPage--;
        toPage(curPage);
    }

    /**
     * 打开下一页
     */
    protected void toNextPage() {
        int curPage = getModel().getDataEntity().getInt("curpage");
        curPage++;
        toPage(curPage);
    }

    protected void toPage(int page) {
        int minPage = 1;
        int maxPage = pageMap.size();
        // Out-of-range targets are dropped silently: toNextPage on curpage 4 asks for page 5,
        // which exceeds the size 4, so the view stays as it is.
        if (page > maxPage || page < minPage) {
            return;
        }
        setTab(page);
    }

    protected void setTab(int toPage) {
        IFormView view = getView();
        switch (toPage) {
            case 1:
                ApproveSettingHelper.showHiddenPreview(view);
                ApproveSettingHelper.showInitToolbar(view);
                ApproveSettingHelper.showPageOne(view);
                break;
            case 2:
                ApproveSettingHelper.showPageTwo(view);
                break;
            case 3:
                ApproveSettingHelper.showPageThree(view);
                break;
            case 4:
                ApproveSettingHelper.showPageFour(view);
                ApproveSettingHelper.buildLeftTree(view, schemeNodes);
                DynamicObjectCollection specialDyCollection = getModel().getEntryEntity("specialentryentity");
                ApproveSettingHelper.initSpecialEntity(view, specialDyCollection);
                break;
            default:
        }
    }
}
