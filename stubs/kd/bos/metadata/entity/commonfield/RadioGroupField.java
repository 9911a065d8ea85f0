// Stand-in for the host platform's RadioGroupField metadata.
package kd.bos.metadata.entity.commonfield;

public class RadioGroupField extends Field {
}
