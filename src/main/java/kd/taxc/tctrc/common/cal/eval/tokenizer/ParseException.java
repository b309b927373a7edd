/*
 * A checked exception that carries only a message; CalculateService turns it into an
 * IllegalArgumentException with this exception as the cause.
 */
package kd.taxc.tctrc.common.cal.eval.tokenizer;

/**
 * Thrown by {@link kd.taxc.tctrc.common.cal.eval.Parser} for text that is not a whole formula,
 * e.g. "5 +". The message names the position, counted from 0.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
