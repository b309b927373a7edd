// Stand-in for the tax base library: the outcome of an operation on a set of records.
package kd.taxc.bdtaxr.common.vo;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;

public class ValidDataResultVo {

    private final boolean success;
    private final String message;
    private final List<Object> ids;
    private final OperationResult operationResult;

    private ValidDataResultVo(boolean success, String message, List<Object> ids, OperationResult operationResult) {
        this.success = success;
        this.message = message;
        this.ids = ids;
        this.operationResult = operationResult;
    }

    public static ValidDataResultVo fail(String message) {
        return new ValidDataResultVo(false, message, null, null);
    }

    public static ValidDataResultVo fail(String message, OperationResult operationResult) {
        return new ValidDataResultVo(false, message, null, operationResult);
    }

    public static ValidDataResultVo success(String message, List<Object> ids) {
        return new ValidDataResultVo(true, message, ids, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** The ids of the records the operation went through for (success only). */
    public List<Object> getIds() {
        return ids;
    }

    /** The host's result of a failed operation, when there was one. */
    public OperationResult getOperationResult() {
        return operationResult;
    }
}
