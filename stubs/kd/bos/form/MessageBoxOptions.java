// Stand-in for the host platform's message box buttons (OK, OK/cancel, yes/no, yes/no/cancel).
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel
}
