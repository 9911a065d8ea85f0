// Stand-in for the host platform's batch import plug-in: it takes the imported bills in batches, and its
// plain save turns each bill's JSON into a row (references resolved by number) and saves it to the store.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Journal;
import host.Refs;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;

public class BatchImportPlugin {
    protected ImportContext ctx;
    protected MainEntityType mainEntityType;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
        this.mainEntityType = EntityMetadataCache.getDataEntityType(ctx.getBillFormId());
    }

    public String getBillFormId() {
        return ctx.getBillFormId();
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }

    protected MainEntityType buildMainEntityType(Object unused) {
        return EntityMetadataCache.getDataEntityType(getBillFormId());
    }

    /** The plain save: each bill becomes a stored row; a reference that names no row fails the bill. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Object> ids = new ArrayList<>();
        for (ImportBillData bill : rowdatas) {
            List<String> errors = new ArrayList<>();
            DynamicObject obj = toObject(Store.type(getBillFormId()), bill.getData(), errors);
            logger.tick();
            if (!errors.isEmpty()) {
                errors.forEach(m -> logger.log(bill.getStartIndex(), m));
                logger.fail();
                continue;
            }
            ids.add(Store.save(obj));
            logger.success();
        }
        return ApiResult.success(ids);
    }

    /** A bill's JSON as a row: {number: ..} values of reference fields (scenario "refs") become the referenced rows. */
    public static DynamicObject toObject(DynamicObjectType type, JSONObject json, List<String> errors) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                String entity = Refs.entity(e.getKey());
                String number = ((JSONObject) v).getString("number");
                List<DynamicObject> found = entity == null ? new ArrayList<>() : Store.find(entity, new QFilter("number", "=", number));
                if (found.isEmpty()) {
                    errors.add(e.getKey() + ": " + number + " not found");
                } else {
                    obj.set(e.getKey(), Store.copy(found.get(0)));
                }
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection entry = new DynamicObjectCollection(type.getEntryType(e.getKey()), obj);
                for (Object row : (JSONArray) v) {
                    entry.add(toObject(type.getEntryType(e.getKey()), (JSONObject) row, errors));
                }
                obj.set(e.getKey(), entry);
            } else if (!"rowNum".equals(e.getKey())) {
                obj.set(e.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : v);
            }
        }
        return obj;
    }

    /** The host's run of an import: bills in batches to save, then the log of each row and the totals. */
    public void run(List<ImportBillData> bills) {
        ImportLogger logger = new ImportLogger();
        int size = isForceBatch() ? getBatchImportSize() : Math.max(bills.size(), 1);
        for (int from = 0; from < bills.size(); from += size) {
            save(new ArrayList<>(bills.subList(from, Math.min(bills.size(), from + size))), logger);
        }
        logger.getLogCache().forEach((row, logs) -> logs.forEach(l -> Journal.log("import row " + row + ": " + l.getMessage())));
        Journal.log("import " + getBillFormId() + ": " + bills.size() + " bills, saved " + logger.getSaved() + ", rows with errors "
            + logger.getLogCache().keySet());
    }
}
