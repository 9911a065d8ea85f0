// Stand-in for the host platform's AttachmentCountField metadata.
package kd.bos.metadata.entity.commonfield;

public class AttachmentCountField extends Field {
}
