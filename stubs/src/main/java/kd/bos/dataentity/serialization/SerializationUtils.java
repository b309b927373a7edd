// Stand-in for the host platform: JSON reading and writing through fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.List;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /** Throws IllegalArgumentException when the text is not a JSON array. */
    public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
        Object parsed = JSON.parse(json);
        if (!(parsed instanceof JSONArray)) {
            throw new IllegalArgumentException("not a JSON array: " + json);
        }
        return ((JSONArray) parsed).toJavaList(clazz);
    }
}
