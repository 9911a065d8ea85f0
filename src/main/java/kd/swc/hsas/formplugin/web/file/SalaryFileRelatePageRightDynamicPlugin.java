/*
 * Guards the labels in the salary file's right-hand related-page panel with a permission check. A
 * click on a Label maps its key to the entity whose permission governs it, checks the current
 * user's view permission on that entity, and only then opens the page through the inherited
 * showRelatedPage. Denial throws a business exception, which stops the click before the page
 * opens. Label keys that have no mapping skip the check entirely.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCRelatePageRightDynamicPlugin;

/**
 *  薪酬档案关联页面权限
 */
public class SalaryFileRelatePageRightDynamicPlugin extends SWCRelatePageRightDynamicPlugin {


    /**
     * Only clicks whose source is a Label are handled; events from any other source do nothing
     * here.
     */
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Label) {
            Label curClickLabel = (Label) evt.getSource();
            String labelName = curClickLabel.getKey();
            // The check must come first: checkPermission throws on denial, so showRelatedPage is
            // only reached when the user holds the permission.
            checkRelatedPagePerm(labelName);
            showRelatedPage(labelName);
        }
    }

    /**
     * 校验点击label 的实体权限
     * @param labelName
     */
    private void checkRelatedPagePerm(String labelName) {
        String entryName = getEntryName(labelName);
        // getEntryName returns null for unmapped keys, and isNotEmpty then skips the check, so
        // those pages open without one.
        if (SWCStringUtils.isNotEmpty(entryName)) {
            // The localized operation name is only used to build the no-permission tip text if the
            // check fails.
            checkPermission("47150e89000000ac", ResManager.loadKDString("查看","SalaryFileRelatePageRightDynamicPlugin_0", "swc-hsas-formplugin", new Object[0]) , entryName);
        }
    }

    /**
     * 薪酬档案相关的实体都需要权限控制, 历史页面的需要映射下, 子实体名称可能和实体不一样
     * @param labelName
     * @return
     */
    private String getEntryName(String labelName) {
        String entryName = null;
        // Of the twelve keys, nine map to themselves and three map to a different entity:
        // hsas_regularitemlayout to hsas_regularitemhis, hsas_salarystru_m to hsas_salarystru, and
        // hsas_personsidebarview to hsas_person.
        switch (labelName) {
            case "hsas_salaryfilehis" :
                entryName = "hsas_salaryfilehis";
                break;
            case "hsas_empposorgrel_enthis" :
                entryName = "hsas_empposorgrel_enthis";
                break;
            case "hsas_empposorgrelhis" :
                entryName = "hsas_empposorgrelhis";
                break;
            case "hsas_regularitemlayout" :
                entryName = "hsas_regularitemhis";
                break;
            case "hsas_paysettinghis" :
                entryName = "hsas_paysettinghis";
                break;
            case "hsas_costallothis" :
                entryName = "hsas_costallothis";
                break;
            case "hsas_salarystruhis" :
                entryName = "hsas_salarystruhis";
                break;
            case "hsas_persontaxfilehis" :
                entryName = "hsas_persontaxfilehis";
                break;
            case "hsas_salarystru_m" :
                entryName = "hsas_salarystru";
                break;
            case "hsas_personsidebarview" :
                entryName = "hsas_person";
                break;
            case "hsas_orgnempgrouphis" :
                entryName = "hsas_orgnempgrouphis";
                break;
            case "hsas_salarytaxfilerel" :
                entryName = "hsas_salarytaxfilerel";
                break;
        }
        return entryName;
    }

    private boolean checkPermission(String permItemId, String opName, String entityName) {
        // The current user id comes from the request context as a string and is parsed to long for
        // hasPerm.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", entityName, permItemId);
        // The method either throws or returns true, never false, which is why the caller ignores
        // the return value.
        if (!hasPerm) {
            throw new KDBizException(SWCPermissionServiceHelper.getNoPermTips(opName));
        } else {
            return hasPerm;
        }
    }

}
