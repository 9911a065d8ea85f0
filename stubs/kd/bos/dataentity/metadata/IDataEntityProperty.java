// Stand-in for the host platform's IDataEntityProperty.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    /** The type that declares this property; null when it is not known. */
    default IDataEntityType getParent() {
        return null;
    }

    /** The property's position in its type. */
    default int getOrdinal() {
        return 0;
    }

    /** The column the property is stored in (its name here). */
    default String getAlias() {
        return getName();
    }

    /** The property's caption (its name unless the property knows one). */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }
}
