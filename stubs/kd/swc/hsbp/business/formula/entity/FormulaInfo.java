// Stand-in for the shared library's FormulaInfo: a parsed formula's codes and the unique codes it depends on, by kind.
package kd.swc.hsbp.business.formula.entity;

import java.util.LinkedHashSet;
import java.util.Set;

public class FormulaInfo {
    private String executeCode;
    private String uniqueKeyCode;
    private String originalCode;
    private final Set<String> fcUniqueCodeSet = new LinkedHashSet<>();
    private final Set<String> bcUniqueCodeSet = new LinkedHashSet<>();
    private final Set<String> slUniqueCodeSet = new LinkedHashSet<>();
    private final Set<String> bsUniqueCodeSet = new LinkedHashSet<>();
    private final Set<String> sdUniqueCodeSet = new LinkedHashSet<>();
    private final Set<String> slForFuncUniqueCodeSet = new LinkedHashSet<>();

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    public String getUniqueKeyCode() {
        return uniqueKeyCode;
    }

    public void setUniqueKeyCode(String uniqueKeyCode) {
        this.uniqueKeyCode = uniqueKeyCode;
    }

    public String getOriginalCode() {
        return originalCode;
    }

    public void setOriginalCode(String originalCode) {
        this.originalCode = originalCode;
    }

    /** Functions called. */
    public Set<String> getFcUniqueCodeSet() {
        return fcUniqueCodeSet;
    }

    /** Business data items (BC) read. */
    public Set<String> getBcUniqueCodeSet() {
        return bcUniqueCodeSet;
    }

    /** Salary items read outside function arguments. */
    public Set<String> getSlUniqueCodeSet() {
        return slUniqueCodeSet;
    }

    /** Business items (BS) read. */
    public Set<String> getBsUniqueCodeSet() {
        return bsUniqueCodeSet;
    }

    /** Dynamic data items (SD) read. */
    public Set<String> getSdUniqueCodeSet() {
        return sdUniqueCodeSet;
    }

    /** Salary items passed to functions. */
    public Set<String> getSlForFuncUniqueCodeSet() {
        return slForFuncUniqueCodeSet;
    }
}
