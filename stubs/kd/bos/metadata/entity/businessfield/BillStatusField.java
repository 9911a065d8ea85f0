// Stand-in for the host platform's BillStatusField metadata.
package kd.bos.metadata.entity.businessfield;

public class BillStatusField extends kd.bos.metadata.entity.commonfield.Field {
}
