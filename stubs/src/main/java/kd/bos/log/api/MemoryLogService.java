// Stand-in for the host platform: an operation log kept in memory.
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MemoryLogService implements ILogService {

    private final List<AppLogInfo> logs = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void addBatchLog(List<AppLogInfo> batch) {
        logs.addAll(batch);
    }

    /** The records logged so far (live list). */
    public List<AppLogInfo> getLogs() {
        return logs;
    }
}
