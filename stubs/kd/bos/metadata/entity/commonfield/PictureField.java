// Stand-in for the host platform's PictureField metadata.
package kd.bos.metadata.entity.commonfield;

public class PictureField extends Field {
}
