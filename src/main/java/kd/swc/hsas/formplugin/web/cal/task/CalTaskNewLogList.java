/*
 * Adds a list filter from the tplnumbers custom parameter. When the list is opened without that
 * parameter no filter is added, so logs of every template show.
 */
package kd.swc.hsas.formplugin.web.cal.task;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 核算任务创建日志列表：只显示所选模板（参数 tplnumbers）的日志
 */
public class CalTaskNewLogList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object tplNumbers = getView().getFormShowParameter().getCustomParam("tplnumbers");
        if (tplNumbers != null) {
            e.getQFilters().add(new QFilter("tplnumber", QCP.in, tplNumbers));
        }
    }
}
