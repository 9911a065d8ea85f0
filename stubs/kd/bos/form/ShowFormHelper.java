// Stand-in for the host platform's show form helper.
package kd.bos.form;

public class ShowFormHelper {
}
