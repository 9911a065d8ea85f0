// Stand-in for the host platform's import task: only the key its import log is kept under.
package kd.bos.form.plugin.impt;

public class ImportDataTask {
    /** The import log's billno of an import of an entity on a page. */
    public static String getCacheKey(String entityId, String pageId) {
        return entityId + "_" + pageId;
    }
}
