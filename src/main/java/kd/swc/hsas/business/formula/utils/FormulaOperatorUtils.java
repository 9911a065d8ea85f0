package kd.swc.hsas.business.formula.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The text each keypad button of the formula page puts into the editor.
 */
public class FormulaOperatorUtils {

    private static final Map<String, String> OPERATORS = new HashMap<>();

    static {
        for (int i = 0; i <= 9; i++) {
            OPERATORS.put("num_" + i, String.valueOf(i));
        }
        OPERATORS.put("oper_plus", "+");
        OPERATORS.put("oper_subtract", "-");
        OPERATORS.put("oper_multiply", "*");
        OPERATORS.put("oper_divide", "/");
        OPERATORS.put("oper_quot", "\"\"");
        OPERATORS.put("oper_point", ".");
        OPERATORS.put("oper_@", "@");
        OPERATORS.put("oper_//", "//");
        OPERATORS.put("oper_equal", "=");
        OPERATORS.put("oper_unequal", "<>");
        OPERATORS.put("oper_lt", "<");
        OPERATORS.put("oper_gt", ">");
        OPERATORS.put("oper_ltorequal", "<=");
        OPERATORS.put("oper_gtorequal", ">=");
        OPERATORS.put("oper_lparentheses", "(");
        OPERATORS.put("oper_rparentheses", ")");
        OPERATORS.put("condition_if", "如果");
        OPERATORS.put("condition_then", "那么");
        OPERATORS.put("condition_elseif", "否则如果");
        OPERATORS.put("condition_else", "否则");
        OPERATORS.put("condition_and", "并且");
        OPERATORS.put("condition_or", "或者");
        OPERATORS.put("condition_incloude", "包含");
        OPERATORS.put("condition_result", "结果 =");
    }

    /** The operator text of a keypad key ("oper_plus" gives "+"); "" for a key that is not on the keypad. */
    public static String getOperatorValue(String key) {
        return OPERATORS.getOrDefault(key, "");
    }
}
