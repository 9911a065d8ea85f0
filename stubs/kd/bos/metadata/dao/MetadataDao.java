// Stand-in for the host platform's metadata store: an entity's design metadata built from the fields its store rows carry (kind by name and value).
package kd.bos.metadata.dao;

import java.util.Date;

import host.Store;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;

public class MetadataDao {
    /**
     * In this stub the metadata id is the number itself and the category is ignored, unlike the
     * host platform, which looks up the id stored for that number and category.
     */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        EntityMetadata meta = new EntityMetadata(id);
        for (IDataEntityProperty p : Store.type(id).getProperties()) {
            String name = p.getName();
            Class<?> type = p instanceof DynamicProperty ? ((DynamicProperty) p).getPropertyType() : Object.class;
            Field field;
            if ("billstatus".equals(name) || "status".equals(name)) {
                field = new BillStatusField();
            } else if ("modifier".equals(name)) {
                field = new ModifierField();
            } else if (Boolean.class.equals(type)) {
                field = new CheckBoxField();
            } else if (name.endsWith("startdate") && Date.class.equals(type)) {
                DateRangeField range = new DateRangeField();
                range.setStartDateFieldKey(name);
                range.setEndDateFieldKey(name.substring(0, name.length() - "startdate".length()) + "enddate");
                field = range;
            } else {
                field = new Field();
            }
            field.setKey(name);
            meta.getItems().add(field);
        }
        return meta;
    }
}
