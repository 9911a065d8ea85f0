// Host stand-in: the open forms of a run (the top one takes the next steps) and the plug-ins named for child forms.
package host;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;

public final class Session {
    private static final Deque<BaseView> OPEN = new ArrayDeque<>();
    private static final Map<String, BaseView> PAGES = new HashMap<>();
    private static final Map<String, List<String>> FORMS = new HashMap<>();
    private static final Map<String, String> CONTROL_KINDS = new HashMap<>();
    private static final List<String> FILTER_COLUMNS = new java.util.ArrayList<>();

    private Session() {
    }

    public static synchronized void clear() {
        OPEN.clear();
        PAGES.clear();
        FORMS.clear();
        CONTROL_KINDS.clear();
        FILTER_COLUMNS.clear();
    }

    /** The common filter columns of a list's filter container, from the scenario. */
    public static synchronized void filterColumns(List<String> fields) {
        FILTER_COLUMNS.addAll(fields);
    }

    public static synchronized List<String> filterColumns() {
        return new java.util.ArrayList<>(FILTER_COLUMNS);
    }

    /** Plug-ins that a child form opens with, by form id. */
    public static synchronized void form(String formId, List<String> plugins) {
        FORMS.put(formId, plugins);
    }

    /** The control class for a key ("Label" means kd.bos.form.control.Label). */
    public static synchronized void controlKind(String key, String kind) {
        CONTROL_KINDS.put(key, kind);
    }

    public static synchronized String controlKind(String key) {
        return CONTROL_KINDS.get(key);
    }

    public static synchronized BaseView top() {
        return OPEN.peek();
    }

    public static synchronized BaseView page(String pageId) {
        return PAGES.get(pageId);
    }

    public static synchronized void opened(BaseView view) {
        OPEN.push(view);
        PAGES.put(view.getPageId(), view);
    }

    public static synchronized void closed(BaseView view) {
        OPEN.remove(view);
    }

    /** Opens a child form shown by a plug-in when the scenario names plug-ins for its form id. */
    public static BaseView showChild(BaseView parent, FormShowParameter parameter) {
        List<String> plugins;
        synchronized (Session.class) {
            plugins = FORMS.get(parameter.getFormId());
        }
        if (plugins == null) {
            return null;
        }
        parameter.setParentPageId(parent.getPageId());
        BaseView child = BaseView.create(parameter, parent, plugins);
        child.open();
        return child;
    }

    /** The open form of a form id that was opened last (embedded pages included). */
    public static synchronized BaseView byFormId(String formId) {
        for (BaseView view : OPEN) {
            if (formId.equals(view.getFormId())) {
                return view;
            }
        }
        return null;
    }

    /** Every page opened in the run, open or closed. */
    public static synchronized List<BaseView> all() {
        return new java.util.ArrayList<>(PAGES.values());
    }

    /** The open form of this form id opened last (a step's "form" sends the step to it). */
    public static synchronized BaseView byForm(String formId) {
        for (BaseView view : OPEN) {
            if (formId.equals(view.getFormId())) {
                return view;
            }
        }
        return null;
    }
}
