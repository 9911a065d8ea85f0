// Stand-in for the host platform's ModifierField metadata.
package kd.bos.metadata.entity.businessfield;

public class ModifierField extends kd.bos.metadata.entity.commonfield.Field {
}
