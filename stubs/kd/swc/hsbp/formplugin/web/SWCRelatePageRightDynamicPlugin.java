// Stand-in for the shared library's related-page panel: labels named in custom param "relatepages" open the page of their key beside the card.
package kd.swc.hsbp.formplugin.web;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SWCRelatePageRightDynamicPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String pages = getView().getFormShowParameter().getCustomParam("relatepages");
        if (pages != null) {
            addClickListeners(pages.split(","));
        }
    }

    /** Opens the related page of a label in the right panel, for this card's salary file and person. */
    protected void showRelatedPage(String labelKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(labelKey);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("relatepagepanel");
        parameter.setCustomParam("currentRelatePage", labelKey);
        FormShowParameter own = getView().getFormShowParameter();
        parameter.setCustomParam("salaryfileid", own.getCustomParam("salaryfileid"));
        parameter.setCustomParam("personid", own.getCustomParam("personid"));
        // the related page reads the card's variables from "customvariables" too
        java.util.Map<String, Object> variables = new java.util.HashMap<>();
        variables.put("salaryfileid", own.getCustomParam("salaryfileid"));
        variables.put("personid", own.getCustomParam("personid"));
        parameter.setCustomParam("customvariables", variables);
        getView().showForm(parameter);
    }
}
