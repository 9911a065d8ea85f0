// Stand-in for the host platform's attachment-field service: temporary attachments of a page become saved ones.
package kd.bos.servicehelper.attachment;

public class AttachmentFieldServiceHelper {
    public static void saveTempAttachments(String pageId) {
        host.Journal.log("attachments saved: " + pageId);
    }
}
