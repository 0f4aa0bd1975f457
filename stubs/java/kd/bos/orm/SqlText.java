// Stand-in for the host platform (stubs/, not the real host): reads the select lists, filters and expressions that
// callers write for queries and DataSets, and turns them into H2 SQL.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SqlText {
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "is", "null", "in", "like", "case", "when",
        "then", "else", "end", "true", "false", "as", "between", "asc", "desc", "distinct");
    private static final Pattern ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([A-Za-z_]\\w*)\\s*$");
    private static final Pattern BARE_ALIAS = Pattern.compile("^([A-Za-z_][\\w.]*)\\s+([A-Za-z_]\\w*)$");
    private static final Pattern NULL_AFTER = Pattern.compile("^\\s*null\\b", Pattern.CASE_INSENSITIVE);

    private SqlText() {
    }

    /** Splits at the commas that are outside parentheses and quotes. */
    public static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        parts.removeIf(part -> part.trim().isEmpty());
        return parts;
    }

    /** Gives {expression, name} of a select item: "a as b" and "a b" name it b, else it is named as written. */
    public static String[] exprAndName(String item) {
        String trimmed = item.trim();
        Matcher alias = ALIAS.matcher(trimmed);
        if (alias.matches()) {
            return new String[] {alias.group(1), alias.group(2)};
        }
        Matcher bare = BARE_ALIAS.matcher(trimmed);
        if (bare.matches()) {
            return new String[] {bare.group(1), bare.group(2)};
        }
        return new String[] {trimmed, trimmed};
    }

    /**
     * Rewrites an expression: each name that is not a function or keyword goes through the mapper, string and number
     * literals stay, and "= null" / "!= null" / "<> null" become IS NULL / IS NOT NULL.
     */
    public static String translate(String expr, Function<String, String> names) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < expr.length()) {
            char c = expr.charAt(i);
            if (c == '\'') {
                int end = i + 1;
                while (end < expr.length() && (expr.charAt(end) != '\'' || expr.startsWith("''", end))) {
                    end += expr.startsWith("''", end) ? 2 : 1;
                }
                out.append(expr, i, Math.min(end + 1, expr.length()));
                i = end + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < expr.length() && (Character.isLetterOrDigit(expr.charAt(end)) || expr.charAt(end) == '_' || expr.charAt(end) == '.')) {
                    end++;
                }
                String word = expr.substring(i, end);
                int next = end;
                while (next < expr.length() && Character.isWhitespace(expr.charAt(next))) {
                    next++;
                }
                boolean function = next < expr.length() && expr.charAt(next) == '(';
                out.append(function || KEYWORDS.contains(word.toLowerCase()) ? word : names.apply(word));
                i = end;
            } else if (Character.isDigit(c)) {
                int end = i;
                while (end < expr.length() && (Character.isDigit(expr.charAt(end)) || expr.charAt(end) == '.')) {
                    end++;
                }
                out.append(expr, i, end);
                i = end;
            } else if (c == '=' || c == '!' || c == '<' || c == '>') {
                int end = i + 1;
                while (end < expr.length() && "=<>".indexOf(expr.charAt(end)) >= 0) {
                    end++;
                }
                String op = expr.substring(i, end);
                Matcher isNull = NULL_AFTER.matcher(expr.substring(end));
                if (isNull.find() && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
                    out.append("=".equals(op) ? " IS NULL" : " IS NOT NULL");
                    i = end + isNull.end();
                } else {
                    out.append(op);
                    i = end;
                }
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    public static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
