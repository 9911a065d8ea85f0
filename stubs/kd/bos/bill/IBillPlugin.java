// Stand-in for the host platform's i bill plugin.
package kd.bos.bill;

public interface IBillPlugin {
}
