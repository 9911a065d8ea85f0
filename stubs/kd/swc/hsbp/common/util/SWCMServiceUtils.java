// Stand-in for the shared library's SWCMServiceUtils.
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

    /**
     * Calls a service of another application by name: the class host.services.APP.SERVICE (one small
     * stand-in per service, in stubs/) and its static method of that name taking the given arguments.
     */
    public static Object invokeService(String app, String service, String method, Object[] args) {
        Object[] actual = args == null ? new Object[0] : args;
        try {
            Class<?> type = Class.forName("host.services." + app + "." + service);
            for (java.lang.reflect.Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == actual.length
                    && java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                    return m.invoke(null, actual);
                }
            }
            throw new IllegalStateException("no method " + method + " with " + actual.length + " arguments in " + type.getName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no stand-in for service " + app + "." + service, e);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
