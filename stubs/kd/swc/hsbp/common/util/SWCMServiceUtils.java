// Stand-in for the shared library's SWCMServiceUtils.
package kd.swc.hsbp.common.util;

public class SWCMServiceUtils {

    /**
     * Calls a method of another payroll application's service by name: the stand-in class
     * host.services.&lt;app&gt;.&lt;service&gt; and its static method of that name and argument count.
     */
    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object... args) {
        return host.Services.invoke(appId, serviceName, methodName, args);
    }
}
