// Stand-in for the host platform's message kinds.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Tip, Warning, Error
}
