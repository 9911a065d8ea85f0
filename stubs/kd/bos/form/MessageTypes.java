// Stand-in for the host platform's MessageTypes.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Tip, Warning, Error, Business
}
