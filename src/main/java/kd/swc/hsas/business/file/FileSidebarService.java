package kd.swc.hsas.business.file;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The sidebars of a salary file: history lists shown in a panel, their header, and blank pages.
 */
public class FileSidebarService {
    /** Shows a list of an entity (through the list form given) inside a panel of the view. */
    public static void listParameterShow(String panelKey, String entity, IFormView view, QFilter[] filters, String listFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(listFormId);
        parameter.setBillFormId(entity);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(panelKey);
        if (filters != null) {
            parameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
        }
        view.showForm(parameter);
    }

    /** The header panel of a history list: how many records the filters find. */
    public static FlexPanelAp createFlexpanelAp(QFilter[] filters, String entity, String pageKey, String panelKey) {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey(panelKey);
        LabelAp label = new LabelAp();
        label.setKey(pageKey + "_count");
        int count = new SWCDataServiceHelper(entityOf(entity)).count(filters);
        label.setName(new LocaleString(String.format(ResManager.loadKDString("共%s条记录", "FileSidebarService_0", "swc-hsas-business"), count)));
        panel.getItems().add(label);
        return panel;
    }

    /** Shows the history records of an entity in a panel: those of the salary file the view's parent holds. */
    public static void showEntryHisPage(IFormView view, String entity, String panelKey) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hsbp_noline_list");
        parameter.setBillFormId(entityOf(entity));
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(panelKey);
        DynamicObject salaryFile = (DynamicObject) view.getParentView().getModel().getValue("salaryfile");
        if (salaryFile != null) {
            parameter.getListFilterParameter().setFilter(new QFilter("salaryfile", "=", salaryFile.getPkValue()));
        }
        view.showForm(parameter);
    }

    /** The entity of a sidebar page: the page key without its trailing "_m" (e.g. hsas_salarystru_m). */
    private static String entityOf(String page) {
        return page.endsWith("_m") ? page.substring(0, page.length() - 2) : page;
    }

    /** Shows the blank page ("no data") in a panel. */
    public static void showEmptyPage(String panelKey, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_emptypage");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(panelKey);
        view.showForm(parameter);
    }
}
