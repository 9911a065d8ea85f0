// Stand-in for the host platform's AttachmentField metadata.
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field {
}
