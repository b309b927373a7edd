/*
 * Supplies the fixed org view id used when org parents are walked.
 */
package kd.taxc.tctrc.common.util;

/**
 * Org structure helpers.
 */
public class OrgUtils {

    /**
     * Id of the default org view: the administrative org structure, by which org parents are walked.
     */
    public static final long DEFAULT_VIEW_ID = 1L;

    public static long getLocalDefaultViewId() {
        return DEFAULT_VIEW_ID;
    }
}
