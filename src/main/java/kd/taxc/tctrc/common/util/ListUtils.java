/*
 * Turns stored JSON array text back into a list of strings.
 */
package kd.taxc.tctrc.common.util;

import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * List helpers.
 */
public class ListUtils {

    /**
     * Reads back a list of texts written as a JSON array, e.g. ["a",null,"c"], as the sampling risk
     * writes its "filterFieldValueList". Null or blank text gives null; JSON nulls stay null and
     * other values become their text.
     */
    public static List<String> stringToList(String text) {
        // Because the emptiness check is used, whitespace-only text also gives null instead of
        // reaching the parser.
        return EmptyCheckUtils.isEmpty(text) ? null : JSON.parseArray(text, String.class);
    }
}
