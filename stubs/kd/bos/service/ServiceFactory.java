// Stand-in for the host platform's service locator: the host services the plug-ins ask for by interface.
package kd.bos.service;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        if (type == kd.bos.schedule.api.ScheduleManager.class) {
            return type.cast(new kd.bos.schedule.api.ScheduleManager());
        }
        if (type == kd.bos.inte.api.IInteService.class) {
            return type.cast(new kd.bos.inte.api.IInteService() {
            });
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
