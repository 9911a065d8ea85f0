// Stand-in for the host platform's report show parameter: a form show parameter for a report form.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
