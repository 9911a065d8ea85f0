// Stand-in for the host platform's ImportLogHelper.
package kd.bos.data;

public class ImportLogHelper {
}
