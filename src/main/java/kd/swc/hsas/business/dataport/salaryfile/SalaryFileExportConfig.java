package kd.swc.hsas.business.dataport.salaryfile;

import java.util.Map;

/**
 * What an export of salary files covers: the list page it was started from, all rows or the
 * selected ones, and whether the tax file columns may be exported.
 */
public class SalaryFileExportConfig {
    private final String targetPageId;
    private final boolean exportAll;
    private final boolean isImport;
    private final boolean hasTaxFilePerm;

    public SalaryFileExportConfig(Map<String, Object> params) {
        this.targetPageId = params.get("targetpageid") == null ? null : String.valueOf(params.get("targetpageid"));
        this.exportAll = Boolean.parseBoolean(String.valueOf(params.get("isexportall")));
        this.isImport = Boolean.parseBoolean(String.valueOf(params.get("isimport")));
        this.hasTaxFilePerm = Boolean.parseBoolean(String.valueOf(params.get("hastaxfileperm")));
    }

    public String getTargetPageId() {
        return targetPageId;
    }

    public boolean isExportAll() {
        return exportAll;
    }

    public boolean isImport() {
        return isImport;
    }

    public boolean isHasTaxFilePerm() {
        return hasTaxFilePerm;
    }
}
