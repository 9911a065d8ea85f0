// Stand-in for the host platform's org edit.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
