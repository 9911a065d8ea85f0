/*
 * Closes the parent form when the list's donothing_backparent operation finishes: it queues a
 * close operation on the parent view and then sends that view's pending actions to the client.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class BankOpLogListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "donothing_backparent":
                getView().getParentView().invokeOperation("close");
                getView().sendFormAction(getView().getParentView());
                break;
        }
    }
}
