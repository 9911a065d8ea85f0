// Stand-in for the host platform's store of users' grid settings: per user, form and grid, kept for the run.
package kd.bos.userconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.GridConfigurationRow;

public class GridConfigDAO {
    private static final Map<String, List<GridConfigurationRow>> CONFIGS = new HashMap<>();

    private static String key(String formId, String gridKey) {
        return RequestContext.get().getUserId() + "/" + formId + "/" + gridKey;
    }

    public List<GridConfigurationRow> getGridConfig(String formId, String gridKey) {
        return new ArrayList<>(CONFIGS.getOrDefault(key(formId, gridKey), new ArrayList<>()));
    }

    public void saveGridConfig(String formId, String gridKey, List<GridConfigurationRow> rows) {
        CONFIGS.put(key(formId, gridKey), new ArrayList<>(rows));
        host.Journal.log("grid config saved " + formId + "/" + gridKey + " " + rows);
    }

    public void deleteGridConfig(String formId, String gridKey) {
        CONFIGS.remove(key(formId, gridKey));
        host.Journal.log("grid config deleted " + formId + "/" + gridKey);
    }

    public static void clearAll() {
        CONFIGS.clear();
    }
}
