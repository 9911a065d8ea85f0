/*
 * Shows the bank card operation log of one person. When the form binds its data, it opens the
 * hsas_bankcardoplog list inside this form's flexpanelap container, filtered to the person id
 * passed in as the personid custom parameter.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * @description:银行卡操作日志查看插件
 */
public class BankCardOpLogViewPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        embedListView();
    }

    private void embedListView() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexpanelap");
        showParameter.setBillFormId("hsas_bankcardoplog");
        showParameter.setFormId("bos_list");
        showParameter.setShowTitle(false);
        // The caller must pass personid as a String, because the cast fails for other types. The
        // value goes straight into the person equality filter.
        String personId = (String)this.getView().getFormShowParameter().getCustomParam("personid");
        QFilter personFilter = new QFilter("person", "=", personId);
        ListFilterParameter listFilter = showParameter.getListFilterParameter();
        listFilter.setFilter(personFilter);
        getView().showForm(showParameter);
    }
}
