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
                String entity = Refs.entity(type.getName(), e.getKey());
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

    /**
     * The bills of an .xlsx import template: the first row names the fields ("number", "ref.number" for a
     * reference, "entry.field" and "entry.ref.number" for entry rows); a row that leaves every header field
     * empty adds an entry row to the bill above it. Each entry row keeps its sheet row as rowNum.
     */
    public static List<ImportBillData> readBills(java.io.InputStream in) throws java.io.IOException {
        List<Map<Integer, String>> sheet = new ArrayList<>();
        List<Integer> rowNums = new ArrayList<>();
        new kd.bos.impt.ExcelReader().read(in, new kd.bos.impt.SheetHandler() {
            @Override
            public void handleRow(ParsedRow row) {
                if (!row.isEmpty()) {
                    sheet.add(row.getData());
                    rowNums.add(row.getRowNum() + 1);
                }
            }
        });
        List<ImportBillData> bills = new ArrayList<>();
        if (sheet.isEmpty()) {
            return bills;
        }
        Map<Integer, String> header = sheet.get(0);
        JSONObject bill = null;
        int start = 0;
        int end = 0;
        for (int r = 1; r < sheet.size(); r++) {
            Map<Integer, String> cells = sheet.get(r);
            boolean newBill = bill == null || header.entrySet().stream().anyMatch(h -> isHeaderField(h.getValue()) && cells.get(h.getKey()) != null);
            if (newBill) {
                if (bill != null) {
                    bills.add(new ImportBillData(start, end, bill));
                }
                bill = new JSONObject(true);
                start = rowNums.get(r);
            }
            end = rowNums.get(r);
            JSONObject entryRow = new JSONObject(true);
            String entry = null;
            for (Map.Entry<Integer, String> h : header.entrySet()) {
                String value = cells.get(h.getKey());
                String[] path = h.getValue().split("\\.");
                if (value == null) {
                    continue;
                }
                if (isHeaderField(h.getValue())) {
                    bill.put(path[0], path.length == 1 ? value : new JSONObject(java.util.Collections.singletonMap("number", value)));
                } else {
                    entry = path[0];
                    entryRow.put(path[1], path.length == 2 ? value : new JSONObject(java.util.Collections.singletonMap("number", value)));
                }
            }
            if (entry != null) {
                entryRow.put("rowNum", rowNums.get(r));
                JSONArray rows = bill.getJSONArray(entry);
                if (rows == null) {
                    rows = new JSONArray();
                    bill.put(entry, rows);
                }
                rows.add(entryRow);
            }
        }
        if (bill != null) {
            bills.add(new ImportBillData(start, end, bill));
        }
        return bills;
    }

    private static boolean isHeaderField(String path) {
        String[] parts = path.split("\\.");
        return parts.length == 1 || parts.length == 2 && "number".equals(parts[1]);
    }
}
