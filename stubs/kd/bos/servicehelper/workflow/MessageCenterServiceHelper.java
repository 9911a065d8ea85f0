// Stand-in for the host platform's message center: each message it is given is journaled and gets an id.
package kd.bos.servicehelper.workflow;

import host.Journal;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        Journal.log("message " + message.getEntityNumber() + " to " + message.getUserIds() + ": " + message.getTitle() + " / "
            + message.getContent());
        return ORM.create().genLongId("wf_msg_message");
    }
}
