// Stand-in for the host platform's ShowType.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, NewWindow, InContainer, Floating, InCurrentForm, ConfirmDialog, NewTabPage, IFrame, Default
}
