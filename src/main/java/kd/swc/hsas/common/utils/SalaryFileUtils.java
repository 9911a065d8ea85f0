package kd.swc.hsas.common.utils;

import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * SalaryFileUtils
 */
public class SalaryFileUtils {
    /** The flex a page of an entity is embedded in: the entity id without its app prefix, plus "flex" (hsas_educationexp -> educationexpflex). */
    public static String getFlexByPageNumber(String pageNumber) {
        if (pageNumber == null) {
            return null;
        }
        if ("hsas_salaryfile".equals(pageNumber)) {
            // the base info of the salary file card sits in its own flex
            return "baseinfoflex";
        }
        return pageNumber.substring(pageNumber.indexOf('_') + 1) + "flex";
    }

    /** Refreshes the preview header of the card (the "hsas_personfile_preview" page in the card's "pageids"). */
    @SuppressWarnings("unchecked")
    public static void refreshSalaryFilePreview(IFormView cardView, IFormView currentView) {
        if (cardView == null) {
            return;
        }
        String pageIds = cardView.getPageCache().get("pageids");
        Map<String, String> map = pageIds == null ? null : com.alibaba.fastjson.JSON.parseObject(pageIds, Map.class);
        IFormView preview = map == null || map.get("hsas_personfile_preview") == null ? null : cardView.getView(map.get("hsas_personfile_preview"));
        if (preview != null) {
            preview.invokeOperation("refresh");
            currentView.sendFormAction(preview);
        }
    }

    /** Refreshes the card's right page (its change timeline) after a save of a sub-page. */
    public static void refreshSalaryFileRightPage(IFormView cardView, IFormView currentView, String operateKey) {
        if (cardView == null) {
            return;
        }
        String pageId = cardView.getPageCache().get("hsas_filerightpage_pageId");
        IFormView rightPage = pageId == null ? null : cardView.getView(pageId);
        if (rightPage != null) {
            rightPage.invokeOperation("refresh");
            currentView.sendFormAction(rightPage);
        }
    }

    /** The tab name of a sub-page of the salary file card. */
    public static String getPageNameByPageNumber(String pageNumber) {
        switch (pageNumber == null ? "" : pageNumber) {
            case "hsas_salaryfile":
                return ResManager.loadKDString("基础信息", "SalaryFileUtils_0", "swc-hsas-business");
            case "hsas_costallot":
                return ResManager.loadKDString("核算维度", "SalaryFileUtils_1", "swc-hsas-business");
            case "hsas_paysetting":
                return ResManager.loadKDString("发薪设置", "SalaryFileUtils_2", "swc-hsas-business");
            case "hsas_onholdfile":
                return ResManager.loadKDString("保留档案", "SalaryFileUtils_3", "swc-hsas-business");
            case "hsas_educationexp":
                return ResManager.loadKDString("教育经历", "SalaryFileUtils_4", "swc-hsas-business");
            default:
                return "";
        }
    }
}
