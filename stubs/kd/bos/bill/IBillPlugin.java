// Stand-in for the host platform's IBillPlugin.
package kd.bos.bill;

public interface IBillPlugin {
}
