// Stand-in for the host platform's OrgEdit.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
