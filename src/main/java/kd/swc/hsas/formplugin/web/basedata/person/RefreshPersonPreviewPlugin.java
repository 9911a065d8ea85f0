/*
 * After a successful "saveafteraudit" operation, refreshes the person preview form so it shows the
 * saved data. It walks up the view hierarchy to the person-add form, reads the preview page id
 * cached there under "personpreviewflex", and calls updateView on that page. Any missing link
 * along the way ends the refresh without an error.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 审批之后保存成功后，刷新人员预览页面
 */
public class RefreshPersonPreviewPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (SWCStringUtils.equals("saveafteraudit", afterDoOperationEventArgs.getOperateKey())) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult.isSuccess()) {
                IFormView view = this.getView();
                // 向上查找人员新增页面
                IFormView parentView = this.getPersonAddFormView(view);
                if (null != parentView) {
                    SWCPageCache pageCache = new SWCPageCache(parentView);
                    String pageId = pageCache.get("personpreviewflex", String.class);
                    // A missing cache entry yields no view, so the refresh is skipped; otherwise
                    // sendFormAction forwards the preview's update through this view.
                    IFormView pagePreviewView = pageId == null ? null : parentView.getView(pageId);
                    if (null != pagePreviewView) {
                        pagePreviewView.updateView();
                        view.sendFormAction(pagePreviewView);
                    }
                }

            }
        }
    }

    /**
     * Recurses one parent at a time and returns the nearest ancestor whose entity id is
     * "hsas_person_add", or null once a view has no parent. The starting view itself is never
     * tested.
     */
    private IFormView getPersonAddFormView(IFormView view) {
        IFormView parentView = view.getParentView();
        if (null != parentView) {
            if (SWCStringUtils.equals(parentView.getEntityId(), "hsas_person_add")) {
                return parentView;
            } else {
                return getPersonAddFormView(parentView);
            }
        }
        return null;
    }
}
