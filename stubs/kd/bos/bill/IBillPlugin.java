// Stand-in for the host platform's bill plug-in marker: an empty interface that bill form plug-ins implement.
package kd.bos.bill;

public interface IBillPlugin {
}
