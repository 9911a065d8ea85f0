// Stand-in for the host platform's QtyEdit: a quantity field.
package kd.bos.form.field;

public class QtyEdit extends DecimalEdit {
}
