// Host stand-in: the open forms of a run (the top one takes the next steps) and the plug-ins of child forms
// (the registry's, or those a scenario names).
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

    /**
     * The controls whose kind the key does not tell, by form ("formId.key"), as the registry holds them (and by key
     * alone where every form that names the key gives it one kind); read once, a run starts from them.
     */
    private static final Map<String, String> REGISTERED_KINDS = registeredKinds();

    private Session() {
    }

    private static Map<String, String> registeredKinds() {
        Map<String, String> kinds = new HashMap<>();
        Map<String, String> byKey = new HashMap<>();
        Registry.section("forms").forEach((formId, form) -> {
            com.alibaba.fastjson.JSONObject controls = ((com.alibaba.fastjson.JSONObject) form).getJSONObject("controls");
            if (controls != null) {
                controls.forEach((key, kind) -> {
                    kinds.put(formId + "." + key, kind.toString());
                    byKey.merge(key, kind.toString(), (a, b) -> a.equals(b) ? a : "");
                });
            }
        });
        byKey.forEach((key, kind) -> {
            if (!kind.isEmpty()) {
                kinds.put(key, kind);
            }
        });
        return kinds;
    }

    public static synchronized void clear() {
        OPEN.clear();
        SHOWN_INSIDE.clear();
        ORDER.clear();
        PAGES.clear();
        FORMS.clear();
        CONTROL_KINDS.clear();
        FILTER_COLUMNS.clear();
        CONTROL_KINDS.putAll(REGISTERED_KINDS);
        packageData = false;
        FAST_FILTER_COLUMNS.clear();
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
        // a form embedded in a container of its parent takes no steps of its own
        return OPEN.stream().filter(v -> v.getFormShowParameter().getOpenStyle().getShowType() != kd.bos.form.ShowType.InContainer)
            .findFirst().orElse(OPEN.peek());
    }

    public static synchronized BaseView page(String pageId) {
        return PAGES.get(pageId);
    }

    public static synchronized void opened(BaseView view) {
        OPEN.push(view);
        PAGES.put(view.getPageId(), view);
        ORDER.add(view);
    }

    public static synchronized void closed(BaseView view) {
        OPEN.remove(view);
    }

    /** Pages shown inside their openers during the request under way: the client asks for them once it returns. */
    private static final Deque<BaseView> SHOWN_INSIDE = new ArrayDeque<>();

    /**
     * Opens a child form shown by a plug-in when the registry (or the scenario) names plug-ins for its form id. A page
     * shown inside its opener is there at once for getView(pageId), but it loads after the request that shows it
     * (createShownInside), when the client asks for it.
     */
    public static BaseView showChild(BaseView parent, FormShowParameter parameter) {
        List<String> plugins;
        synchronized (Session.class) {
            if (FORMS.containsKey(parameter.getFormId()) && FORMS.get(parameter.getFormId()) == null) {
                return null; // a form the scenario leaves aside ("forms": {"id": "none"}): not opened
            }
            plugins = FORMS.get(parameter.getFormId());
        }
        if (plugins == null) {
            boolean list = parameter instanceof kd.bos.list.ListShowParameter;
            plugins = Registry.plugins(parameter.getFormId(), list ? ((kd.bos.list.ListShowParameter) parameter).getBillFormId() : null, list);
        }
        if (plugins == null) {
            return null;
        }
        parameter.setParentPageId(parent.getPageId());
        parameter.getCustomParams().replaceAll((k, v) -> v instanceof java.util.Collection && !(v instanceof com.alibaba.fastjson.JSONArray)
            ? new com.alibaba.fastjson.JSONArray(new java.util.ArrayList<Object>((java.util.Collection<?>) v)) : v);
        BaseView child = BaseView.create(parameter, parent, plugins);
        if (parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
            synchronized (Session.class) {
                PAGES.put(child.getPageId(), child);
                SHOWN_INSIDE.add(child);
            }
            return child;
        }
        return open(child);
    }

    /** Loads the pages shown inside their openers by the request that has just returned (and those they show). */
    public static void createShownInside() {
        for (BaseView child = nextShownInside(); child != null; child = nextShownInside()) {
            if (open(child) != null) {
                synchronized (Session.class) {
                    OPEN.remove(child);
                    OPEN.addLast(child);
                }
            }
        }
    }

    private static synchronized BaseView nextShownInside() {
        return SHOWN_INSIDE.poll();
    }

    private static BaseView open(BaseView child) {
        try {
            child.open();
        } catch (RuntimeException e) {
            // the child's own request fails; its opener goes on, and the child is not shown
            closed(child);
            Journal.log("exception opening " + child.getFormId() + ": " + e);
            return null;
        }
        return child;
    }
    private static final List<String> FAST_FILTER_COLUMNS = new java.util.ArrayList<>();

    /** The fast filter columns of a list's filter container, from the scenario (cleared with the run). */
    public static synchronized void fastFilterColumns(List<String> fields) {
        FAST_FILTER_COLUMNS.clear();
        FAST_FILTER_COLUMNS.addAll(fields);
    }

    public static synchronized List<String> fastFilterColumns() {
        return new java.util.ArrayList<>(FAST_FILTER_COLUMNS);
    }

    /** Every page opened in the run, open or closed. */
    public static synchronized List<BaseView> all() {
        return new java.util.ArrayList<>(PAGES.values());
    }

    private static final List<BaseView> ORDER = new java.util.ArrayList<>();

    /** The open form of this form id opened last (a step's "form" sends the step to it). */
    public static synchronized BaseView byForm(String formId) {
        for (int i = ORDER.size() - 1; i >= 0; i--) {
            BaseView view = ORDER.get(i);
            if (formId.equals(view.getFormId()) && OPEN.contains(view)) {
                return view;
            }
        }
        return null;
    }

    /** The n-th open form with this form id (0 = the first opened). */
    public static synchronized BaseView find(String formId, int index) {
        java.util.List<BaseView> views = new java.util.ArrayList<>(OPEN);
        java.util.Collections.reverse(views);
        return views.stream().filter(v -> formId.equals(v.getFormId())).skip(index).findFirst().orElse(null);
    }

    private static boolean packageData;

    /** Whether list cells go through the plug-ins' packageData (scenario "packageData": true). */
    public static synchronized boolean packageData() {
        return packageData;
    }

    public static synchronized void packageData(boolean on) {
        packageData = on;
    }

    /** The open form of a form id that was opened last (embedded pages included). */
    public static synchronized BaseView byFormId(String formId) {
        // a modal or top form opened last is at the front; embedded forms are kept at the back, the last one last
        for (BaseView view : OPEN) {
            if (formId.equals(view.getFormId()) && view.getFormShowParameter().getOpenStyle().getShowType() != kd.bos.form.ShowType.InContainer) {
                return view;
            }
        }
        java.util.Iterator<BaseView> back = OPEN.descendingIterator();
        while (back.hasNext()) {
            BaseView view = back.next();
            if (formId.equals(view.getFormId())) {
                return view;
            }
        }
        return null;
    }

    private static final java.util.Map<String, String> SUB_ENTRIES = new java.util.HashMap<>();

    /** Sub-entries of the run, from the scenario: sub-entry key -> its parent entry key. */
    public static synchronized void subEntries(java.util.Map<String, String> subEntries) {
        SUB_ENTRIES.clear();
        SUB_ENTRIES.putAll(subEntries);
    }

    public static synchronized String parentEntry(String subEntry) {
        if (SUB_ENTRIES.containsKey(subEntry)) {
            return SUB_ENTRIES.get(subEntry);
        }
        for (Object entity : Registry.section("entities").values()) { // the registry's entries of entries
            com.alibaba.fastjson.JSONObject subEntries = ((com.alibaba.fastjson.JSONObject) entity).getJSONObject("subEntries");
            if (subEntries != null && subEntries.containsKey(subEntry)) {
                return subEntries.getString(subEntry);
            }
        }
        return null;
    }
}
