// Stand-in for the host platform's data property: name and value type; parent, position, caption and column by default.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends java.io.Serializable {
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

    /** The field's caption; the field name when none is known. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }

    /** The column the property is stored in (its name here). */
    default String getAlias() {
        return getName();
    }
}
