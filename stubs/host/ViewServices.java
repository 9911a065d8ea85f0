// Host stand-in: the services a view or model hands out by type (client proxy, base-data service).
package host;

import kd.bos.form.EntryState;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.service.IBaseDataService;

public final class ViewServices {
    private ViewServices() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type, IFormView view) {
        if (type == IClientViewProxy.class && view != null) {
            return (T) new IClientViewProxy() {
                @Override
                public EntryState getEntryState(String key) {
                    return new EntryState(((EntryGrid) view.getControl(key)).getSelectRows());
                }
            };
        }
        if (type == IBaseDataService.class) {
            return (T) new IBaseDataService() {
            };
        }
        return null;
    }
}
