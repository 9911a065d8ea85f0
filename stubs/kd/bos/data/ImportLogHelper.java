// Stand-in for the host platform's import log helper.
package kd.bos.data;

public class ImportLogHelper {
}
