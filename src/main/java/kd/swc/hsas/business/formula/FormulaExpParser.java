/*
 * Parses a formula in passes used in order. The constructor lexes the whole text into tokens
 * ending with an end token. parse builds a node tree by recursive descent, with one method per
 * grammar level. resolve must run on that tree before executeCode, because only resolve fills each
 * item's and function's code and number. format writes the tree back as formula text, either by
 * names or by codes. Every error is a KDBizException with a localized message, most of them
 * carrying a 1-based character position.
 */
package kd.swc.hsas.business.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.business.formula.entity.FormulaInfo;

/**
 * The formula language of the formula editor, read into a tree and written back out.
 *
 * <pre>
 * formula := stmt
 * stmt    := 如果 expr 那么 stmt (否则如果 expr 那么 stmt)* (否则 stmt)? | 结果 = expr | expr
 * expr    := and (或者 and)*          and := cmp (并且 cmp)*
 * cmp     := cat ((= | <> | != | < | > | <= | >= | 包含) cat)?
 * cat     := add (@ add)*             add := mul ((+ | -) mul)*      mul := unary ((* | /) unary)*
 * unary   := - unary | number | "text" | BC[name] | SL[name] | BS[name] | SD[name] | FC[name](expr, ...) | (expr)
 * </pre>
 * Items are named as the item tree shows them; "//" starts a comment to the end of the line.
 */
public class FormulaExpParser {

    /** The item kinds an expression may name, besides FC (functions). */
    static final String[] ITEM_KINDS = {"BC", "SL", "BS", "SD"};

    /**
     * Order matters: the lexer takes the first keyword that matches. 否则如果 must come before 否则 and
     * 如果, or it would lex as 否则 followed by 如果.
     */
    private static final String[] KEYWORDS = {"否则如果", "如果", "那么", "否则", "并且", "或者", "包含", "结果"};

    /**
     * Two-character operators come before their one-character prefixes, so <= is not read as <
     * followed by =.
     */
    private static final String[] OPERATORS = {"<=", ">=", "<>", "!=", "=", "<", ">", "+", "-", "*", "/", "(", ")", ",", "@"};

    /** A token: its kind (num, str, item, kw, op, end), text, item kind, and position (1-based). */
    static final class Token {
        final String type;
        final String text;
        final String itemKind;
        final int pos;

        Token(String type, String text, String itemKind, int pos) {
            this.type = type;
            this.text = text;
            this.itemKind = itemKind;
            this.pos = pos;
        }
    }

    /** A node of the formula tree. */
    static final class Node {
        final String type;
        final String text;
        /**
         * code and number are filled only by resolve and stay null on an unresolved tree.
         */
        String itemKind;
        String code;
        String number;
        /**
         * For an if node, children alternate condition and branch, with an optional else branch
         * last. binary has left and right. neg, paren, assign and value have one child, and func
         * has its arguments.
         */
        final List<Node> children = new ArrayList<>();

        Node(String type, String text) {
            this.type = type;
            this.text = text;
        }

        Node add(Node child) {
            children.add(child);
            return this;
        }
    }

    private final String source;
    private final List<Token> tokens;
    /**
     * Index of the next token. parse advances it and never resets it, so a second parse call
     * starts at the end token and throws the empty-formula error.
     */
    private int index;

    public FormulaExpParser(String source) {
        // null is read as an empty formula. It lexes to just the end token, so parse throws the
        // empty-formula error.
        this.source = source == null ? "" : source;
        this.tokens = lex(this.source);
    }

    private static KDBizException error(String text, String resourceId, Object... args) {
        return new KDBizException(ResManager.loadKDString(text, resourceId, "swc-hsas-business", args));
    }

    /**
     * Tries, in order, whitespace, comment, number, quoted text, item, keyword and operator at
     * each position. An item prefix such as SL[ therefore wins over any keyword or operator.
     */
    private static List<Token> lex(String s) {
        List<Token> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (s.startsWith("//", i)) {
                while (i < s.length() && s.charAt(i) != '\n') {
                    i++;
                }
            } else if (Character.isDigit(c) || c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                int start = i;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                String num = s.substring(start, i);
                if (num.indexOf('.') != num.lastIndexOf('.')) {
                    throw error("公式第%s个字符起的数字“%s”不正确", "FormulaExpParser_2", start + 1, num);
                }
                out.add(new Token("num", num, null, start + 1));
            } else if (c == '"') {
                // Text has no escape: it ends at the next quote, so a string can never contain a
                // double quote.
                int end = s.indexOf('"', i + 1);
                if (end < 0) {
                    throw error("公式第%s个字符起的文本缺少结束的引号", "FormulaExpParser_3", i + 1);
                }
                out.add(new Token("str", s.substring(i + 1, end), null, i + 1));
                i = end + 1;
            } else if (i + 2 < s.length() && s.charAt(i + 2) == '[' && isKind(s.substring(i, i + 2))) {
                int end = s.indexOf(']', i + 3);
                if (end < 0) {
                    throw error("公式第%s个字符起的“%s”缺少结束的“]”", "FormulaExpParser_4", i + 1, s.substring(i, i + 3));
                }
                out.add(new Token("item", s.substring(i + 3, end).trim(), s.substring(i, i + 2), i + 1));
                i = end + 1;
            } else {
                String match = null;
                for (String k : KEYWORDS) {
                    if (s.startsWith(k, i)) {
                        match = k;
                        break;
                    }
                }
                // Keywords are tried before operators. A character matching neither is reported
                // with its 1-based position.
                String type = "kw";
                if (match == null) {
                    type = "op";
                    for (String op : OPERATORS) {
                        if (s.startsWith(op, i)) {
                            match = op;
                            break;
                        }
                    }
                }
                if (match == null) {
                    throw error("公式第%s个字符“%s”无法识别", "FormulaExpParser_5", i + 1, String.valueOf(c));
                }
                out.add(new Token(type, match, null, i + 1));
                i += match.length();
            }
        }
        // The end token sits one past the last character. Errors at the end can then report length
        // plus one, and peek never runs off the list.
        out.add(new Token("end", "", null, s.length() + 1));
        return out;
    }

    private static boolean isKind(String kind) {
        return "FC".equals(kind) || java.util.Arrays.asList(ITEM_KINDS).contains(kind);
    }

    private Token peek() {
        return tokens.get(index);
    }

    /**
     * Only keyword and operator tokens match by text, so a quoted "那么" is never taken as a
     * keyword. A matching token is consumed.
     */
    private boolean accept(String text) {
        Token t = peek();
        if (("kw".equals(t.type) || "op".equals(t.type)) && t.text.equals(text)) {
            index++;
            return true;
        }
        return false;
    }

    private void expect(String text) {
        if (!accept(text)) {
            throw unexpected("“" + text + "”");
        }
    }

    /**
     * At the end token the message names what is missing at the end; otherwise it names the
     * position and the text actually found.
     */
    private KDBizException unexpected(String wanted) {
        Token t = peek();
        if ("end".equals(t.type)) {
            return error("公式不完整，结尾处缺少%s", "FormulaExpParser_6", wanted);
        }
        return error("公式第%s个字符处应为%s，实际为“%s”", "FormulaExpParser_7", t.pos, wanted, t.text);
    }

    /** The whole formula as a tree; an empty or malformed formula throws with its message. */
    public Node parse() {
        // An empty or comment-only formula has only the end token.
        if ("end".equals(peek().type)) {
            throw error("没有维护公式配置", "FormulaExpParser_8");
        }
        Node stmt = statement();
        // Anything left after one statement, such as a second statement, is rejected.
        if (!"end".equals(peek().type)) {
            throw unexpected(ResManager.loadKDString("公式结尾", "FormulaExpParser_11", "swc-hsas-business"));
        }
        return stmt;
    }

    private Node statement() {
        // For 如果 a 那么 x 否则如果 b 那么 y 否则 z the children are [a, x, b, y, z], and the odd count marks
        // the else. Branches are statements, so ifs nest. A nested if greedily takes any following
        // 否则如果 or 否则 as its own.
        if (accept("如果")) {
            Node node = new Node("if", "如果");
            node.add(expr());
            expect("那么");
            node.add(statement());
            while (accept("否则如果")) {
                node.add(expr());
                expect("那么");
                node.add(statement());
            }
            if (accept("否则")) {
                node.add(statement());
            }
            return node;
        }
        if (accept("结果")) {
            expect("=");
            return new Node("assign", "结果").add(expr());
        }
        // A bare expression is wrapped in a value node, so every non-if statement keeps its
        // expression as the first child.
        return new Node("value", "").add(expr());
    }

    /**
     * Each level loops left-associatively, so a 或者 b 或者 c becomes (a 或者 b) 或者 c. 或者 binds loosest,
     * then 并且, comparison, @, + and -, with * and / tightest.
     */
    private Node expr() {
        Node left = and();
        while (accept("或者")) {
            left = new Node("binary", "或者").add(left).add(and());
        }
        return left;
    }

    private Node and() {
        Node left = compare();
        while (accept("并且")) {
            left = new Node("binary", "并且").add(left).add(compare());
        }
        return left;
    }

    /**
     * At most one comparison is taken. For a < b < c, parsing stops after a < b, and the second <
     * then fails in the caller.
     */
    private Node compare() {
        Node left = concat();
        for (String op : new String[] {"<=", ">=", "<>", "!=", "=", "<", ">", "包含"}) {
            if (accept(op)) {
                return new Node("binary", op).add(left).add(concat());
            }
        }
        return left;
    }

    private Node concat() {
        Node left = add();
        while (accept("@")) {
            left = new Node("binary", "@").add(left).add(add());
        }
        return left;
    }

    private Node add() {
        Node left = mul();
        while (true) {
            // accept consumes only on a match, so trying + and then - tests the same token without
            // skipping it.
            String op = accept("+") ? "+" : accept("-") ? "-" : null;
            if (op == null) {
                return left;
            }
            left = new Node("binary", op).add(left).add(mul());
        }
    }

    private Node mul() {
        Node left = unary();
        while (true) {
            String op = accept("*") ? "*" : accept("/") ? "/" : null;
            if (op == null) {
                return left;
            }
            left = new Node("binary", op).add(left).add(unary());
        }
    }

    private Node unary() {
        // Unary minus nests, so --1 gives neg(neg(1)).
        if (accept("-")) {
            return new Node("neg", "-").add(unary());
        }
        Token t = peek();
        if ("num".equals(t.type) || "str".equals(t.type)) {
            index++;
            return new Node(t.type, t.text);
        }
        if ("item".equals(t.type)) {
            index++;
            // An FC item becomes a func node and must be followed by a parenthesised,
            // comma-separated argument list, which may be empty. Other kinds become plain items
            // with no arguments.
            Node node = new Node("FC".equals(t.itemKind) ? "func" : "item", t.text);
            node.itemKind = t.itemKind;
            if ("func".equals(node.type)) {
                expect("(");
                if (!accept(")")) {
                    do {
                        node.add(expr());
                    } while (accept(","));
                    expect(")");
                }
            }
            return node;
        }
        if (accept("(")) {
            Node node = new Node("paren", "()").add(expr());
            expect(")");
            return node;
        }
        // Any other token, including a keyword or a closing parenthesis, fails here.
        throw unexpected(ResManager.loadKDString("数值、项目或函数", "FormulaExpParser_1", "swc-hsas-business"));
    }

    /**
     * Finds every item and function of the tree in the data map (kind -> unique code -> item with "name"),
     * checks the functions' argument counts, and records the unique codes on the formula info.
     */
    @SuppressWarnings("unchecked")
    public static void resolve(Node node, Map<String, Map<String, Map<String, Object>>> dataMap, FormulaInfo info, boolean inFunc) {
        // Functions are looked up under kind FC and items under their own kind. The node's text is
        // compared with each candidate's name in a linear scan where the first match wins; a
        // missing kind map or no match throws.
        if ("item".equals(node.type) || "func".equals(node.type)) {
            Map<String, Map<String, Object>> items = dataMap == null ? null : dataMap.get(node.itemKind);
            Map<String, Object> found = null;
            for (Map<String, Object> item : items == null ? new java.util.ArrayList<Map<String, Object>>() : items.values()) {
                if (node.text.equals(String.valueOf(item.get("name")))) {
                    found = item;
                    break;
                }
            }
            if (found == null) {
                throw error("公式中的%s[%s]不存在或不可用", "FormulaExpParser_9", node.itemKind, node.text);
            }
            node.code = String.valueOf(found.get("uniquecode"));
            // number falls back to the unique code when the entry has none. executeCode calls
            // functions by this value.
            node.number = found.get("number") == null ? node.code : String.valueOf(found.get("number"));
            if ("func".equals(node.type)) {
                // The expected argument count is the size of the function's entryentity list. A
                // function with two entries called with three arguments fails.
                List<Object> params = (List<Object>) found.get("entryentity");
                int size = params == null ? 0 : params.size();
                if (size != node.children.size()) {
                    throw error("函数%s需要%s个参数，公式中为%s个", "FormulaExpParser_10", node.text, size, node.children.size());
                }
                info.getFcUniqueCodeSet().add(node.code);
            } else if ("SL".equals(node.itemKind)) {
                (inFunc ? info.getSlForFuncUniqueCodeSet() : info.getSlUniqueCodeSet()).add(node.code);
            } else if ("BC".equals(node.itemKind)) {
                info.getBcUniqueCodeSet().add(node.code);
            } else if ("BS".equals(node.itemKind)) {
                info.getBsUniqueCodeSet().add(node.code);
            } else {
                // Any other item kind, which from the lexer can only be SD, goes to the SD set.
                info.getSdUniqueCodeSet().add(node.code);
            }
        }
        for (Node child : node.children) {
            // inFunc stays true for the whole subtree below a function. SL items anywhere inside
            // its arguments therefore go to the for-function set instead of the plain SL set.
            resolve(child, dataMap, info, inFunc || "func".equals(node.type));
        }
    }

    /** The formula as text in the standard layout; byCode writes unique codes instead of names. */
    public static String format(Node node, boolean byCode) {
        StringBuilder out = new StringBuilder();
        writeStatement(node, byCode, 0, out);
        return out.toString();
    }

    private static void writeStatement(Node node, boolean byCode, int depth, StringBuilder out) {
        // Each nesting level indents four more spaces. A branch starts on a new line indented one
        // level under its condition.
        String indent = "    ".repeat(depth);
        if ("if".equals(node.type)) {
            List<Node> c = node.children;
            for (int i = 0; i + 1 < c.size(); i += 2) {
                // The first pair is written as 如果 cond 那么, and later pairs start a new line with
                // 否则如果. The loop takes pairs while two children remain, leaving an odd last child
                // for the else.
                out.append(i == 0 ? "" : "\n" + indent + "否则如果 ").append(i == 0 ? "如果 " : "").append(formatExpr(c.get(i), byCode))
                    .append(" 那么\n").append(indent).append("    ");
                writeStatement(c.get(i + 1), byCode, depth + 1, out);
            }
            if (c.size() % 2 == 1) {
                out.append('\n').append(indent).append("否则\n").append(indent).append("    ");
                writeStatement(c.get(c.size() - 1), byCode, depth + 1, out);
            }
        } else if ("assign".equals(node.type)) {
            out.append("结果 = ").append(formatExpr(node.children.get(0), byCode));
        } else {
            out.append(formatExpr(node.children.get(0), byCode));
        }
    }

    private static String formatExpr(Node node, boolean byCode) {
        switch (node.type) {
            case "num":
                return node.text;
            case "str":
                return "\"" + node.text + "\"";
            case "item":
                return node.itemKind + "[" + (byCode ? node.code : node.text) + "]";
            case "func":
                List<String> args = new ArrayList<>();
                node.children.forEach(c -> args.add(formatExpr(c, byCode)));
                return "FC[" + (byCode ? node.code : node.text) + "](" + String.join(", ", args) + ")";
            case "paren":
                return "(" + formatExpr(node.children.get(0), byCode) + ")";
            case "neg":
                return "-" + formatExpr(node.children.get(0), byCode);
            default:
                // Binary operators are written with single spaces and no added parentheses.
                // Grouping survives only as paren nodes, which the parser creates for every
                // written parenthesis.
                return formatExpr(node.children.get(0), byCode) + " " + node.text + " " + formatExpr(node.children.get(1), byCode);
        }
    }

    /**
     * The code the calculation engine runs: items read as data.get("uniquecode"), functions called by
     * their number, the result assigned to "result".
     */
    public static String executeCode(Node node) {
        StringBuilder out = new StringBuilder();
        writeExecute(node, 0, out);
        return out.toString();
    }

    private static void writeExecute(Node node, int depth, StringBuilder out) {
        String indent = "    ".repeat(depth);
        if ("if".equals(node.type)) {
            List<Node> c = node.children;
            for (int i = 0; i + 1 < c.size(); i += 2) {
                // Chains the pairs as if (...) { ... } else if (...) { ... }, closing each block
                // on its own indented line.
                out.append(i == 0 ? indent + "if (" : " else if (").append(executeExpr(c.get(i))).append(") {\n");
                writeExecute(c.get(i + 1), depth + 1, out);
                out.append('\n').append(indent).append('}');
            }
            if (c.size() % 2 == 1) {
                out.append(" else {\n");
                writeExecute(c.get(c.size() - 1), depth + 1, out);
                out.append('\n').append(indent).append('}');
            }
        } else {
            // assign and value both become result = expr;, so a bare expression also sets result.
            out.append(indent).append("result = ").append(executeExpr(node.children.get(0))).append(';');
        }
    }

    private static String executeExpr(Node node) {
        switch (node.type) {
            case "num":
                return node.text;
            case "str":
                // Only backslashes need escaping, since the lexer ends text at its first quote and
                // no quote can be inside.
                return "\"" + node.text.replace("\\", "\\\\") + "\"";
            case "item":
                // Relies on resolve having run, as code is set only there.
                return "data.get(\"" + node.code + "\")";
            case "func":
                List<String> args = new ArrayList<>();
                node.children.forEach(c -> args.add(executeExpr(c)));
                return node.number + "(" + String.join(", ", args) + ")";
            case "paren":
                return "(" + executeExpr(node.children.get(0)) + ")";
            case "neg":
                String operand = executeExpr(node.children.get(0));
                // A space is added when the operand already starts with a minus, so neg of -1 is
                // written - -1 rather than --1.
                return (operand.startsWith("-") ? "- " : "-") + operand;
            default:
                String left = executeExpr(node.children.get(0));
                String right = executeExpr(node.children.get(1));
                // = and <> become == and !=, 并且 and 或者 become && and ||, and 包含 and @ become calls
                // of contains and concat. The remaining operators, including !=, pass through
                // unchanged.
                switch (node.text) {
                    case "=":
                        return left + " == " + right;
                    case "<>":
                        return left + " != " + right;
                    case "并且":
                        return left + " && " + right;
                    case "或者":
                        return left + " || " + right;
                    case "包含":
                        return "contains(" + left + ", " + right + ")";
                    case "@":
                        return "concat(" + left + ", " + right + ")";
                    default:
                        return left + " " + node.text + " " + right;
                }
        }
    }

    public String getSource() {
        return source;
    }
}
