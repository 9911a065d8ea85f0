// Stand-in for the host platform's AttachmentEdit: an attachment field; the upload dialog is journaled.
package kd.bos.form.field;

public class AttachmentEdit extends FieldEdit {
    public void openEntryUploadView(int row) {
        log("upload row " + row);
    }
}
