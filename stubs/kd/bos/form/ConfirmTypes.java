// Stand-in for the host platform's kinds of confirm message (default, save, delete, wait).
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
