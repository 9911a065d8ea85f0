/*
 * Form plugin for a collaboration trigger: after data loads it fills the name, type and reference
 * columns of each parameter row from the metadata of the entity chosen in entityobject, and it
 * hides bar_modify when the parent view is a payroll activity or its template. The fill is a chain
 * in which getEntityObjectMainEntityType supplies the property set, getAllFieldKeys reads each
 * row's fieldkey, getAllFieldPropValues builds one map per key and setParamEntryentityValue writes
 * map i into row i. All four steps share that index order. Separately, changing operationtype
 * copies the linked operation class into operationcls.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcolla;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TriggerCollaEdit extends AbstractFormPlugin implements IBillPlugin {
    private static final String PARAM_ENTRYENTITY = "paramentryentity";
    private static final String ENTITY_OBJECT = "entityobject";
    private static final String FIELD_KEY = "fieldkey";
    private static final String FIELD_NAME = "fieldname";
    private static final String FIELD_TYPE = "fieldtype";
    private static final String FIELD_REF = "fieldref";
    private static final String OPERATION_TYPE = "operationtype";
    private static final String OPERATION_CLS = "operationcls";

    @Override
    public void afterLoadData(EventObject e) {
        initParamEntryentityFieldName();
        // The flag is reset after the fill so that values written by the fill do not leave the
        // freshly loaded form marked as changed.
        this.getModel().setDataChanged(false);
        String parentEntityId = this.getView().getParentView().getEntityId();
        // Only the two payroll activity entities hide the modify button; every other parent view
        // leaves the toolbar as it is.
        switch (parentEntityId) {
            case "hsas_payrollactgtpl":
            case "hsas_payrollact":
                IFormView view = this.getView();
                view.setVisible(false, new String[]{"bar_modify"});
                break;
            default:
                break;
        }

    }


    private void initParamEntryentityFieldName() {
        DataEntityPropertyCollection entityProps = getEntityObjectMainEntityType();
        // A null property set means no entity is chosen in entityobject, so the rows keep their
        // stored values and no mismatch notification appears.
        if (null != entityProps) {
            DynamicObjectCollection entryentities = this.getModel().getEntryEntity(PARAM_ENTRYENTITY);
            List<String> fieldKeys = getAllFieldKeys(entryentities);
            List<Map<String, String>> fieldPropValues = getAllFieldPropValues(entityProps, fieldKeys);
            setParamEntryentityValue(fieldPropValues);
        }
    }


    private void setParamEntryentityValue(List<Map<String, String>> fieldPropValues) {
        IDataModel model = this.getModel();
        // Wrapping the writes in beginInit/endInit sets the values as initialisation rather than
        // as edits. updateView then refreshes the grid once after all rows are written.
        model.beginInit();
        int size = fieldPropValues.size();
        // The list has one map per existing row, in row order, so index i is both the map and the
        // row. An empty map from an unmatched key leaves that row unchanged.
        for (int i = 0; i < size; i++) {
            Map<String, String> fieldPropValue = fieldPropValues.get(i);
            for (Map.Entry<String, String> entrySet : fieldPropValue.entrySet()) {
                model.setValue(entrySet.getKey(), entrySet.getValue(), i);
            }
        }
        model.endInit();
        this.getView().updateView(PARAM_ENTRYENTITY);
    }

    private List<String> getAllFieldKeys(DynamicObjectCollection entryentities) {
        List<String> fieldKeys = new ArrayList<>();
        // Order matches the entry collection, which keeps the later maps aligned with the rows; a
        // row with no key still contributes an entry.
        for (DynamicObject entryentity : entryentities) {
            fieldKeys.add(entryentity.getString(FIELD_KEY));
        }
        return fieldKeys;
    }

    private DataEntityPropertyCollection getEntityObjectMainEntityType() {
        DynamicObject dyobj = this.getModel().getDataEntity().getDynamicObject(ENTITY_OBJECT);
        if (null != dyobj) {
            // The chosen entity's number is used as the entity id for the metadata cache lookup.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(dyobj.getString("number"));
            return entityType.getProperties();
        }
        return null;
    }

    /**
     * Each matched key gives a map with fieldname and fieldtype. The map gets fieldref only for
     * basedata properties. An unmatched key gets an empty map, so map i still belongs to row i.
     */
    private List<Map<String, String>> getAllFieldPropValues(DataEntityPropertyCollection entityProps, List<String> fieldKeys) {
        List<Map<String, String>> propValues = new ArrayList<>();
        List<String> noMatchFields = new ArrayList<>();
        for (String fieldKey : fieldKeys) {
            Map<String, String> propValue = new HashMap<>();
            IDataEntityProperty prop = (IDataEntityProperty)entityProps.get(fieldKey);
            if (null != prop) {
                propValue.put(FIELD_NAME, prop.getDisplayName().toString());
                propValue.put(FIELD_TYPE, prop.getPropertyType().getName());
                if (prop instanceof BasedataProp) {
                    propValue.put(FIELD_REF, ((BasedataProp)prop).getBaseEntityId());
                }
            } else {
                // The key is still followed by an empty map at 113, so positions stay aligned; for
                // example, keys a, x, b with x unknown give three maps, the middle one empty.
                noMatchFields.add(fieldKey);
            }
            propValues.add(propValue);
        }
        if (!noMatchFields.isEmpty()) {
            // All unmatched keys are reported in one notification joined by commas, so unknown
            // keys x and y show as "x,y".
            this.getView().showErrorNotification(ResManager.loadKDString(String.format("以下字段无法对应：%s", String.join(",", noMatchFields)), "TriggerCollaEdit_0", "swc-hsas-formplugin", new Object[0]));
        }
        return propValues;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case OPERATION_TYPE:
                // Only the first change set entry's new value is used.
                setOperationCls(e.getChangeSet()[0].getNewValue());
                break;
            default:
                break;
        }
    }

    private void setOperationCls(Object operationTypeObj) {
        // Anything that is not a DynamicObject, including null when the operation type is cleared,
        // empties operationcls so it never keeps a stale class.
        if (operationTypeObj instanceof DynamicObject) {
            DynamicObject operationTypeDyobj = (DynamicObject)operationTypeObj;
            this.getModel().setValue(OPERATION_CLS, operationTypeDyobj.get("operationcls.id"));
        } else {
            this.getModel().setValue(OPERATION_CLS, null);
        }
    }
}
