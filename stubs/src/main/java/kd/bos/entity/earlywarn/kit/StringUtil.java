// Stand-in for the host platform: text helpers of the early-warning kit.
package kd.bos.entity.earlywarn.kit;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
