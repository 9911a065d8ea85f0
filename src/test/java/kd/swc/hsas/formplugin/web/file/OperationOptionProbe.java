package kd.swc.hsas.formplugin.web.file;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/** Test helper: a list plug-in placed after the one under test; it journals the data source an operation carries. */
public class OperationOptionProbe extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        host.Journal.log("option " + operate.getOperateKey() + " datasource=" + operate.getOption().getVariableValue("datasource", null));
    }
}
