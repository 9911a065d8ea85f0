// Stand-in for the host platform's RadioField metadata.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field {
}
