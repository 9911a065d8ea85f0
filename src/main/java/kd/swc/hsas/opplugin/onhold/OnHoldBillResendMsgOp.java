/*
 * Reloads each selected on-hold bill, groups the bills by person in first-seen order, then sends
 * one message per person. Errors are recorded per bill when a send returns null. All grouping
 * finishes before any send, so a person selected through several bills gets a single message
 * listing every one of their bill numbers. Nothing is written back to the bills; apart from the
 * messages, the only outcome is the error list on the operation result.
 */
package kd.swc.hsas.opplugin.onhold;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Resend of on-hold messages (hsas_onholdbill.donothing_resendmsg): each person of the selected bills gets one message
 * through the message center, naming that person's bills. A bill whose message the message center does not take
 * fails with its person's name; the others are the operation's successes.
 */
public class OnHoldBillResendMsgOp extends AbstractOperationServicePlugIn {

    /**
     * Resource project passed to each ResManager.loadKDString lookup for the title, body and error
     * texts.
     */
    private static final String APP = "swc-hsas-opplugin";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        // LinkedHashMap keeps people in the order their first bill appears among the data
        // entities, which is also the order the messages are sent.
        Map<Long, List<DynamicObject>> billsByPerson = new LinkedHashMap<>();
        for (DynamicObject target : e.getDataEntities()) {
            // Reloads the bill by pk so person.id, person.name and billno are read as stored.
            DynamicObject bill = helper.queryOne(target.getPkValue());
            // Bills with the same person.id land in one list; e.g. bills B1 and B2 of person 7 and
            // B3 of person 9 give {7:[B1,B2], 9:[B3]}.
            billsByPerson.computeIfAbsent(bill.getLong("person.id"), k -> new ArrayList<>()).add(bill);
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : billsByPerson.entrySet()) {
            List<DynamicObject> bills = entry.getValue();
            MessageInfo message = new MessageInfo();
            message.setEntityNumber("hsas_onholdbill");
            // The person id is used directly as the single recipient user id.
            message.setUserIds(Collections.singletonList(entry.getKey()));
            message.setTitle(ResManager.loadKDString("停缓发通知", "OnHoldBillResendMsgOp_0", APP));
            // The greeting uses the name on the person's first bill, and the bill numbers are
            // joined with 、 in list order, e.g. B1、B2.
            message.setContent(String.format(ResManager.loadKDString("%s，您有停缓发记录：%s。", "OnHoldBillResendMsgOp_1", APP),
                bills.get(0).getString("person.name"), bills.stream().map(b -> b.getString("billno")).collect(Collectors.joining("、"))));
            // A null return is the only failure sign checked; it fails every bill in that person's
            // group, each error keyed to its own bill pk.
            if (MessageCenterServiceHelper.sendMessage(message) == null) {
                bills.forEach(b -> getOperationResult().addErrorInfo(new OperateErrorInfo(String.format(
                    ResManager.loadKDString("%s：消息发送失败。", "OnHoldBillResendMsgOp_2", APP), b.getString("person.name")), b.getPkValue())));
            }
        }
    }
}
