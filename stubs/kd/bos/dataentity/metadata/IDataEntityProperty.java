// Stand-in for the host platform's property metadata.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }

    /** The type that declares this property; null when it is not known. */
    default IDataEntityType getParent() {
        return null;
    }

    /** The property's position in its type. */
    default int getOrdinal() {
        return 0;
    }
}
