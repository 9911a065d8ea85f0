package kd.swc.hsas.business.formula;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Writes a formula's editor text (originalexp) in the standard layout: one space around operators and
 * keywords, ", " between function arguments, each branch of a condition on its own indented line.
 */
public class FormulaFormatService {

    /** The formatted text; a malformed formula throws with its message. Comments are not kept. */
    public String formatFormulaExp(DynamicObject formula) {
        return FormulaExpParser.format(new FormulaExpParser(formula.getString("originalexp")).parse(), false);
    }
}
