// Stand-in for the shared library's operation plug-in that puts a changed history version into effect after its confirm.
package kd.swc.hsbp.opplugin.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Asks the effect confirm (sponsor: this class) while the option holds no answer to it; answered
 * "Yes", the version takes effect (datastatus 1) and the version of the same record (bo) in effect
 * so far expires (datastatus 2).
 */
public class SWCHisBaseDataHisEffectOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String sponsor = getClass().getName();
        String answer = InteractionConfirmResult.fromJsonString(getOption().getVariableValue("interactionconfirmresult", ""))
            .getResults().get(sponsor);
        if (answer == null) {
            getOperationResult().setInteractionContext(new InteractionContext(sponsor,
                ResManager.loadKDString("确认变更后，当前版本将生效，是否继续？", "SWCHisBaseDataHisEffectOp_0", "swc-hsbp-opplugin")));
            getOperationResult().setSuccess(false);
            getOperationResult().markSuccessPkIdsSet();
            return;
        }
        if (!"Yes".equals(answer)) {
            return;
        }
        for (DynamicObject version : e.getDataEntities()) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(version.getDataEntityType().getName());
            if (version.getLong("bo") != 0L) {
                DynamicObject[] inEffect = helper.query("id,datastatus", new QFilter[] {new QFilter("bo", "=", version.getLong("bo")),
                    new QFilter("datastatus", "=", "1"), new QFilter("id", "!=", version.getPkValue())});
                for (DynamicObject old : inEffect) {
                    old.set("datastatus", "2");
                }
                helper.update(inEffect);
            }
            version.set("datastatus", "1");
            helper.updateOne(version);
        }
    }
}
