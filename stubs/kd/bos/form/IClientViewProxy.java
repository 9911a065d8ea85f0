// Stand-in for the host platform's IClientViewProxy.
package kd.bos.form;

public interface IClientViewProxy {
}
