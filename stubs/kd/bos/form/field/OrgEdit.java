// Stand-in for the host platform's organisation field: a base-data field with nothing of its own here.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
