// Stand-in for the host platform: finds the platform services.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.log.api.ILogService;
import kd.bos.log.api.MemoryLogService;

public final class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ILogService.class, new MemoryLogService());
    }

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> clazz) {
        return clazz.cast(SERVICES.get(clazz));
    }
}
