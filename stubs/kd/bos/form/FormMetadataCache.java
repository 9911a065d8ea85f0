// Stand-in for the host platform's FormMetadataCache: an entity's operation by key, and a form's configuration.
package kd.bos.form;

public class FormMetadataCache {
    /** The operation of an entity by key, ready to be set up and executed. */
    public static Object getFormOperation(String entityId, String operationKey) {
        return new host.EntityFormOperate(operationKey, entityId);
    }

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }
}
