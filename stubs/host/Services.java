// Host stand-in: other applications' services called by name. host.services.<app>.<Service> holds the
// stand-in of each, one static method per called method; a call is journaled and dispatched by name and
// argument count.
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import kd.bos.form.IFormView;
import kd.bos.service.IBaseDataService;

/**
 * A missing class or method becomes an IllegalStateException, while a called method's runtime
 * exception passes through unwrapped; of gives the view's model, an empty IBaseDataService, or
 * null otherwise.
 */
public final class Services {
    private Services() {
    }

    public static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        Object[] actual = args == null ? new Object[0] : args;
        Journal.log("service " + appId + "/" + serviceName + "." + methodName + " " + Arrays.deepToString(actual));
        try {
            Class<?> service = Class.forName("host.services." + appId + "." + serviceName);
            for (Method m : service.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == actual.length) {
                    return m.invoke(null, actual);
                }
            }
            throw new IllegalStateException("no method " + methodName + " on " + service.getName());
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new IllegalStateException("no stand-in for service " + appId + "/" + serviceName, e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type, IFormView view) {
        if (type == kd.bos.entity.datamodel.IDataModel.class && view != null) {
            return (T) view.getModel();
        }
        if (type == IBaseDataService.class) {
            return (T) new IBaseDataService() {
            };
        }
        return null;
    }
}
