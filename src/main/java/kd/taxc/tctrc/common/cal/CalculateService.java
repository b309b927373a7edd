/*
 * Wraps Parser for callers that take no checked exception, so each call parses and evaluates the
 * formula afresh.
 */
package kd.taxc.tctrc.common.cal;

import java.math.BigDecimal;

import kd.taxc.tctrc.common.cal.eval.Parser;
import kd.taxc.tctrc.common.cal.eval.tokenizer.ParseException;

/**
 * Evaluates element formulas after their elements were replaced by values.
 */
public class CalculateService {

    /**
     * Example: "10 / 4" gives 2.5 and "abs(2 - 5) >= 3" gives 1. A zero divisor throws
     * ArithmeticException("/ by zero"); text that does not parse throws IllegalArgumentException
     * with the ParseException as its cause, as the callers take no checked exception.
     */
    public static BigDecimal calculate(String text) {
        try {
            // Parsing and evaluating happen together, so either a ParseException or an
            // ArithmeticException surfaces from this one call.
            return Parser.parse(text).evaluate();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
