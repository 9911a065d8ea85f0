/*
 * Builds the pieces of an entry defined at runtime: the entry control, its columns and column
 * groups, and the data properties behind the columns. Each column builder goes through fieldAp and
 * differs only in its field kind string. Each property builder goes through prop, which fixes the
 * value type: String for text and combo, Date for date-time.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;

/**
 * 动态分录：运行时构建分录的列设计（文本、日期时间、日期范围、下拉、列组）与对应的属性
 */
public class CreateDynamicEntryHelper {
    public static EntryAp createEntryAp(String key) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(key);
        return entryAp;
    }

    public static EntryFieldAp createTextFieldAp(LocaleString name, String key) {
        return fieldAp(name, key, "text");
    }

    public static EntryFieldAp createDateTimeAp(LocaleString name, String key) {
        return fieldAp(name, key, "datetime");
    }

    /** 日期范围列：开始日期与结束日期（key + startdate / enddate） */
    public static EntryFieldAp createDateRangeField(LocaleString name, String key) {
        return fieldAp(name, key, "daterange");
    }

    /**
     * Unlike the other column builders, this one takes the key first and the name second.
     */
    public static EntryFieldAp createComFieldAp(String key, LocaleString name) {
        return fieldAp(name, key, "combo");
    }

    public static EntryFieldGroupAp createEntryFieldGroupAp(String name) {
        EntryFieldGroupAp group = new EntryFieldGroupAp();
        // The control key is the name prefixed with group_, so a name of Tax gives group_Tax,
        // while the caption keeps the bare name.
        group.setKey("group_" + name);
        group.setName(new LocaleString(name));
        return group;
    }

    public static DynamicSimpleProperty createTextProp(String key, LocaleString name) {
        return prop(key, name, String.class);
    }

    public static DynamicSimpleProperty createDateTimeProp(String key, LocaleString name) {
        return prop(key, name, Date.class);
    }

    /**
     * Combo values are held as plain strings, the same as text.
     */
    public static DynamicSimpleProperty createComboProp(String key, LocaleString name) {
        return prop(key, name, String.class);
    }

    private static EntryFieldAp fieldAp(LocaleString name, String key, String kind) {
        EntryFieldAp ap = new EntryFieldAp();
        ap.setKey(key);
        ap.setName(name);
        ap.setFieldKind(kind);
        return ap;
    }

    private static DynamicSimpleProperty prop(String key, LocaleString name, Class<?> type) {
        FieldProp prop = new FieldProp(key, type);
        prop.setDisplayName(name);
        return prop;
    }
}
