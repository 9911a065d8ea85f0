/*
 * Collects save errors as they are added and reports them two ways: as a list of maps and as a
 * list of distinct ids. The success flag is set separately and is not changed by addError.
 */
package kd.swc.hsas.business.cal.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Outcome of saving edited calculation values: whether anything was saved, and one error per refused
 * cell ({calId, itemKey, errorMsg}).
 */
public class CalTableSaveResultInfo {
    private boolean success;
    private final List<Map<String, Object>> errorMsgList = new ArrayList<>();
    /**
     * Insertion-ordered set, so a record with several refused cells appears once in getErrorIds,
     * in the order of its first error.
     */
    private final Set<Long> errorIds = new LinkedHashSet<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Map<String, Object>> getErrorMsgList() {
        return errorMsgList;
    }

    /**
     * Returns a copy, so callers cannot change the stored ids. getErrorMsgList, by contrast,
     * returns the live list.
     */
    public List<Long> getErrorIds() {
        return new ArrayList<>(errorIds);
    }

    public void addError(Long calId, String itemKey, String errorMsg) {
        Map<String, Object> error = new HashMap<>();
        error.put("calId", calId);
        error.put("itemKey", itemKey);
        error.put("errorMsg", errorMsg);
        errorMsgList.add(error);
        errorIds.add(calId);
    }
}
