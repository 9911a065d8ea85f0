// Host stand-in: the services a view or model hands out by type (client proxy, base-data service).
package host;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.service.IBaseDataService;

public final class ViewServices {
    private ViewServices() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type, IFormView view) {
        if (type == IClientViewProxy.class && view != null) {
            return (T) new ClientProxy(() -> view);
        }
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
