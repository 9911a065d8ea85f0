// Stand-in for the host platform's service dispatcher: the host's own report service, else another application's service stand-in by name.
package kd.bos.servicehelper;

public class DispatchServiceHelper {
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        if ("ReportService".equals(serviceName) && "doQuery".equals(methodName)) {
            kd.bos.mservice.report.ReportService.doQuery((String) args[0], (String) args[1]);
            return null;
        }
        return host.Services.invoke(appId, serviceName, methodName, args);
    }
}
