// Stand-in for the host platform's kinds of message shown to the user (tip, warning, error and others).
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Tip, Warning, Error, Business
}
