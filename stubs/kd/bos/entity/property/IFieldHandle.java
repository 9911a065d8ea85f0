// Stand-in for the host platform's IFieldHandle: marks a property that is a form field.
package kd.bos.entity.property;

public interface IFieldHandle {

    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return null;
    }
}
