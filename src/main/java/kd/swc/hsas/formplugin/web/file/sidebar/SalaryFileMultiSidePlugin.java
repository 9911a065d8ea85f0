/*
 * Embeds a filtered list of the page named by the "currentRelatePage" custom parameter into the
 * "panelconstant" panel, limited to the salary file selected on the parent view. The list is
 * rebuilt when data is bound, when the "tblrefresh" toolbar item is clicked, and when the
 * "isshowlogicdelete" field changes. createAndEmbedList takes the filter from getQFilter, which
 * reads the parent view's model. Before the "donothing_new" operation, the page name loses a
 * trailing "_m" and the add permission is checked. The operation is then either cancelled with an
 * error, or that form is opened modally with parameters built from the salary file.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.file.FileSidebarService;
import kd.swc.hsas.business.salaryfile.SalaryMultiBoServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryFileMultiSidePlugin extends AbstractFormPlugin {
    /**
     * Operation key handled in beforeDoOperation; any other key passes through untouched.
     */
    private static final String TAB_NEW="donothing_new";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "tblrefresh":
			// The list is rebuilt only when the field holds a value; a null leaves the current
			// panel as it is.
			Boolean isShowLogicDelete = (Boolean)this.getModel().getValue("isshowlogicdelete");
			if (null != isShowLogicDelete) {
				createAndEmbedList(isShowLogicDelete);
			}
            break;
		}
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		switch (operate.getOperateKey()) {
        case TAB_NEW:
      String billFormId = (String) getView().getFormShowParameter().getCustomParam("currentRelatePage");
      // The null check comes first because endsWith would fail on null; for example "abc_m" has
      // length 5, so substring(0, 3) gives "abc".
      if (billFormId != null && billFormId.endsWith("_m")) {
          billFormId = billFormId.substring(0, billFormId.length() - 2);
      }

      // A null or empty id skips both the permission check and the form, so the operation goes on
      // without being cancelled.
      if (SWCStringUtils.isNotEmpty(billFormId)) {
          if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", billFormId, "47156aff000000ac")) {
              String errorTips = ResManager.loadKDString("很抱歉，您没有[新增]的操作权限，请联系管理员！", "SalaryFileMultiSidePlugin_0",
                      "swc-hsas-business", new Object[0]);
              getView().showErrorNotification(errorTips);
              // Cancelling stops the operation after the error has been shown.
              args.setCancel(true);
          } else {
              showBaseForm(billFormId);
          }
      }
      
			break;

		default:
			break;
		}
	}
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
        Boolean isShowLogicDelete = (Boolean)this.getModel().getValue("isshowlogicdelete");
        if (null != isShowLogicDelete) {
            createAndEmbedList(isShowLogicDelete);
        }
    }

    /**
     * 创建目标嵌入页
     */
    private void createAndEmbedList(boolean isShowLogicDelete){
    	 // Nothing is built when no page name was passed, so the panel keeps whatever it showed
    	 // before.
    	 IFormView view = this.getView();
         String pageName = (String) view.getFormShowParameter().getCustomParam("currentRelatePage");
         if (!SWCStringUtils.isEmpty(pageName)) {
             QFilter qFilter = getQFilter(view, isShowLogicDelete);
             FlexPanelAp flexPanelAp = FileSidebarService.createFlexpanelAp(new QFilter[] {qFilter},
                     pageName, pageName, "panelconstant");
            // The panel's control metadata is replaced first, and the page is then shown into that
            // same "panelconstant" key.
            view.updateControlMetadata("panelconstant", flexPanelAp.createControl());
             FileSidebarService.showEntryHisPage(view, pageName, "panelconstant");
         }
    }

    /**
     * Returns null when the parent view has no salary file; otherwise it filters on that file's
     * id. When deleted rows are hidden and the page name ends with "his" (as in
     * "hsas_salaryfilehis"), rows whose datastatus is "-2" are also excluded.
     */
    private QFilter getQFilter(IFormView view, boolean isShowLogicDelete) {
        QFilter qFilter = null;
        Object salaryFileObj = view.getParentView().getModel().getValue("salaryfile");
        if (null != salaryFileObj) {
            qFilter = new QFilter("salaryfile", "=", ((DynamicObject) salaryFileObj).get("id"));
            if (!isShowLogicDelete) {
                String pageName = (String) view.getFormShowParameter().getCustomParam("currentRelatePage");
                if (pageName.endsWith("his")) {
                    qFilter.and(new QFilter("datastatus", "!=", "-2"));
                }
            }
        }
        return qFilter;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only this one field triggers a rebuild; the new value is taken from the first entry of
        // the change set.
        if (SWCStringUtils.equals("isshowlogicdelete", e.getProperty().getName())) {
            createAndEmbedList((Boolean)e.getChangeSet()[0].getNewValue());
        }
    }
    
    /**
     * Opens the form modally. Its custom parameters come from the salary file looked up by
     * "salaryfileid" in this view's "customvariables" parameter map.
     */
    private void showBaseForm(String billFormId) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId(billFormId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap=(Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("customvariables");
        DynamicObject  salaryFileDyobj = SalaryMultiBoServiceHelper.getSalaryFileDyobj(customMap.get("salaryfileid"));
        Map<String, Object> customParams = new HashMap<>();
         // The map passed in here is the same one set on the form on the next line.
         SalaryMultiBoServiceHelper.getCustomParams(customParams, salaryFileDyobj);
        formShowParameter.setCustomParams(customParams);
        this.getView().showForm(formShowParameter);
    }
    
}
