// Stand-in for the host platform's CheckBoxField metadata.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {
}
