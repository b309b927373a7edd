/*
 * Each grammar method reads text from pos onward and returns a tree of lambdas, so nothing is
 * computed until evaluate is called, and the same tree can be evaluated again. The methods call
 * each other in order of binding: comparison, additive, term, unary, primary, with brackets and
 * abs going back to comparison. accept skips spaces and moves pos past a matched token, and parse
 * then checks that only spaces remain.
 */
package kd.taxc.tctrc.common.cal.eval;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.taxc.tctrc.common.cal.eval.tokenizer.ParseException;

/**
 * Recursive-descent parser for element formulas after substitution, e.g. "abs(10 / 4 - 3) >= 0.5".
 * From lowest to highest binding: one comparison (< > <= >= <>, giving 1 or 0), + and -, * and /,
 * unary minus; then decimal numbers, brackets, abs(x), true (1) and false (0). Spaces are ignored.
 */
public class Parser {

    /** Two-character comparisons come first so "<=" is not read as "<". */
    private static final String[] COMPARISONS = {"<=", ">=", "<>", "<", ">"};

    /** A parsed formula; evaluate() computes it, so a zero divisor shows only then. */
    public interface Expression {
        BigDecimal evaluate();
    }

    /**
     * pos is the index of the next unread character; it moves only forward, except for the reset
     * in primary before an error.
     */
    private final String text;
    private int pos;

    private Parser(String text) {
        this.text = text;
    }

    /**
     * Parses the whole text. Evaluating divides with 34 significant digits (MathContext.DECIMAL128),
     * so "10 / 4" gives 2.5, and a zero divisor throws ArithmeticException("/ by zero").
     */
    public static Expression parse(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("no formula");
        }
        Parser parser = new Parser(text);
        Expression expression = parser.comparison();
        parser.skipSpaces();
        if (parser.pos < text.length()) {
            throw parser.error();
        }
        return expression;
    }

    private Expression comparison() throws ParseException {
        Expression left = additive();
        // Only one comparison is read, so in "1 < 2 < 3" parse meets the second "<" as leftover
        // text and fails.
        for (String op : COMPARISONS) {
            if (accept(op)) {
                Expression right = additive();
                return () -> {
                    // compareTo ignores scale, so 2.50 and 2.5 compare equal.
                    int c = left.evaluate().compareTo(right.evaluate());
                    boolean result;
                    switch (op) {
                        case "<=": result = c <= 0; break;
                        case ">=": result = c >= 0; break;
                        case "<>": result = c != 0; break;
                        case "<": result = c < 0; break;
                        default: result = c > 0;
                    }
                    return result ? BigDecimal.ONE : BigDecimal.ZERO;
                };
            }
        }
        return left;
    }

    private Expression additive() throws ParseException {
        Expression left = term();
        while (true) {
            // a is copied into a final local because the lambda cannot capture left, which changes
            // each round; the loop makes + and - left-associative, so "10 - 4 - 3" gives 3.
            Expression a = left;
            if (accept("+")) {
                Expression b = term();
                left = () -> a.evaluate().add(b.evaluate());
            } else if (accept("-")) {
                Expression b = term();
                left = () -> a.evaluate().subtract(b.evaluate());
            } else {
                return left;
            }
        }
    }

    private Expression term() throws ParseException {
        Expression left = unary();
        while (true) {
            Expression a = left;
            if (accept("*")) {
                Expression b = unary();
                left = () -> a.evaluate().multiply(b.evaluate());
            } else if (accept("/")) {
                Expression b = unary();
                left = () -> divide(a.evaluate(), b.evaluate());
            } else {
                return left;
            }
        }
    }

    private Expression unary() throws ParseException {
        // Minus binds tighter than * and /, so "-2 * 3" is (-2) * 3, and "--2" nests to give 2.
        if (accept("-")) {
            Expression e = unary();
            return () -> e.evaluate().negate();
        }
        return primary();
    }

    private Expression primary() throws ParseException {
        if (accept("(")) {
            Expression e = comparison();
            expect(")");
            return e;
        }
        // abs is matched as plain text, so "absx" fails at "x", where a "(" is expected.
        if (accept("abs")) {
            expect("(");
            Expression e = comparison();
            expect(")");
            return () -> e.evaluate().abs();
        }
        if (accept("true")) {
            return () -> BigDecimal.ONE;
        }
        if (accept("false")) {
            return () -> BigDecimal.ZERO;
        }
        // The scan takes only digits and dots, with no sign or exponent; "1.2.3" is scanned whole
        // and then rejected by BigDecimal.
        int start = pos;
        while (pos < text.length() && ("0123456789.".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        if (start == pos) {
            throw error();
        }
        try {
            BigDecimal value = new BigDecimal(text.substring(start, pos));
            return () -> value;
        } catch (NumberFormatException e) {
            // pos goes back to where the number started, so the error names its first character.
            pos = start;
            throw error();
        }
    }

    private static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
        // signum is used instead of equals, so 0.00 also counts as zero.
        if (divisor.signum() == 0) {
            throw new ArithmeticException("/ by zero");
        }
        // DECIMAL128 rounds half-even to 34 significant digits, so 1 / 3 gives 0.333… with 34
        // threes instead of throwing for an endless decimal.
        return dividend.divide(divisor, MathContext.DECIMAL128);
    }

    private boolean accept(String token) {
        skipSpaces();
        // startsWith at pos matches the token without looking at what follows it.
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void expect(String token) throws ParseException {
        if (!accept(token)) {
            throw error();
        }
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private ParseException error() {
        // At the end of the text the message says "end" instead of a character; for example "5 +"
        // gives "unexpected end at 3".
        String found = pos < text.length() ? "'" + text.charAt(pos) + "'" : "end";
        return new ParseException("unexpected " + found + " at " + pos + " in formula: " + text);
    }
}
