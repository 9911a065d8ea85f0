// Stand-in for the host platform's PrintCountField metadata.
package kd.bos.metadata.entity.businessfield;

public class PrintCountField extends kd.bos.metadata.entity.commonfield.Field {
}
