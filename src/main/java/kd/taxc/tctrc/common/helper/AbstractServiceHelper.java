package kd.taxc.tctrc.common.helper;

/**
 * Base of the service helpers, which offer static calls only.
 */
public abstract class AbstractServiceHelper {
}
