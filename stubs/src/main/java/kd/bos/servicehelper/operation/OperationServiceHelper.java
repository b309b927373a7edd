// Stand-in for the host platform: runs an operation (in memory: saves the objects).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** Saves the objects and returns a successful result. */
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objects, OperateOption option) {
        // Ignores operationKey, entity and option and always saves and succeeds, while the
        // platform runs the named operation.
        SaveServiceHelper.save(objects);
        return new OperationResult(true);
    }
}
