// Stand-in for the host platform's ways to show a form (modal, new tab, in a container, floating and others).
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, NewWindow, InContainer, Floating, InCurrentForm, ConfirmDialog, NewTabPage, IFrame, Default
}
