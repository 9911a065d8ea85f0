// Stand-in for the shared library's service caller: another application's service method called by name through the host's services.
package kd.swc.hsbp.common.util;

public class SWCMServiceUtils {
    /**
     * Another application's service called by name: the stand-in class host.services.&lt;app&gt;.&lt;service&gt;,
     * its static method of that name.
     */
    public static Object invokeODCService(String appId, String serviceName, String methodName, Object[] args) {
        try {
            Class<?> service = Class.forName("host.services." + appId + "." + serviceName);
            for (java.lang.reflect.Method m : service.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(null, args);
                }
            }
            throw new IllegalStateException("no service method " + appId + "." + serviceName + "." + methodName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A service of another HR application, called by name the same way. */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return invokeODCService(appId, serviceName, methodName, args);
    }

    /**
     * Calls a method of another payroll application's service by name: the stand-in class
     * host.services.&lt;app&gt;.&lt;service&gt; and its static method of that name and argument count.
     */
    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object... args) {
        return host.Services.invoke(appId, serviceName, methodName, args);
    }
}
