/*
 * Decides emptiness for any object by testing in a fixed order: null, text, collection, map, then
 * array. One call therefore serves every kind of value callers pass.
 */
package kd.taxc.tctrc.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Emptiness checks for any object.
 */
public class EmptyCheckUtils {

    /**
     * True for null, blank text, and an empty collection, map or array. Any other object is not
     * empty.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Whitespace-only text counts as empty, not just the zero-length string.
            return StringUtils.isBlank((CharSequence) obj);
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Array.getLength also covers primitive arrays. Any other object, such as a number, is
        // never empty.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
