package kd.swc.hsas.business.formula;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.formula.entity.FormulaInfo;

/**
 * Parses a formula's editor text (originalexp) against the items and functions it may use: the code the
 * calculation engine runs, the same formula written with unique codes, and the unique codes it depends on.
 */
public class FormulaParseService {

    /**
     * @param formula an hsas_formula row whose originalexp holds the editor text
     * @param dataMap kind (BC, SL, BS, SD, FC) -> unique code -> item or function, as
     *                FormulaDataServiceHelper.getAllItemAndFuncData gives it
     * @return the parsed formula; a malformed formula or an unknown item throws with its message
     */
    public FormulaInfo parseFormula(DynamicObject formula, Map<String, Map<String, Map<String, Object>>> dataMap) {
        String original = formula.getString("originalexp");
        FormulaExpParser.Node tree = new FormulaExpParser(original).parse();
        FormulaInfo info = new FormulaInfo();
        FormulaExpParser.resolve(tree, dataMap, info, false);
        info.setOriginalCode(original.trim());
        info.setUniqueKeyCode(FormulaExpParser.format(tree, true));
        info.setExecuteCode(FormulaExpParser.executeCode(tree));
        return info;
    }
}
