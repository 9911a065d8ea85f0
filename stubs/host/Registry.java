// Host stand-in: the application's form and entity metadata (resource forms.json), as the platform reads it.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class Registry {
    private static final JSONObject ALL = load();

    private Registry() {
    }

    private static JSONObject load() {
        try (InputStream in = Registry.class.getResourceAsStream("/forms.json")) {
            return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A section of the registry: "forms", "entities", "refs" or "queryEntities" (empty when absent). */
    public static JSONObject section(String name) {
        JSONObject section = ALL.getJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    /** A form's metadata: type, entity, plugins, controls, operations, items, filterColumns (empty when unknown). */
    public static JSONObject form(String formId) {
        JSONObject form = formId == null ? null : section("forms").getJSONObject(formId);
        return form == null ? new JSONObject() : form;
    }

    /** An entity's metadata: name, refs, entries, subEntries, defaults (empty when unknown). */
    public static JSONObject entity(String entity) {
        JSONObject meta = entity == null ? null : section("entities").getJSONObject(entity);
        return meta == null ? new JSONObject() : meta;
    }

    /**
     * The plug-ins a form opens with, null when the registry does not know them. A list opened over entity
     * billFormId through a list template (bos_list, hsbp_noline_list...) takes that entity's list plug-ins,
     * as does a bill or base-data form id opened as a list, unless the template names its own for that entity
     * (listPlugins: entity -> plug-ins); with none of this project it is a plain list.
     */
    public static java.util.List<String> plugins(String formId, String billFormId, boolean asList) {
        JSONObject form = form(formId);
        if (!asList) {
            return list(form, "plugins");
        }
        if ("list".equals(form.getString("type")) && form.containsKey("plugins") && !form.getJSONArray("plugins").isEmpty()) {
            return list(form, "plugins");
        }
        Object own = form.get("listPlugins");
        if (own instanceof JSONObject ? ((JSONObject) own).containsKey(billFormId) : own != null) {
            return list(own instanceof JSONObject ? (JSONObject) own : form, own instanceof JSONObject ? billFormId : "listPlugins");
        }
        JSONObject bill = form(billFormId);
        java.util.List<String> plugins = bill.containsKey("listPlugins") ? list(bill, "listPlugins")
            : "list".equals(bill.getString("type")) ? list(bill, "plugins") : null;
        return plugins == null ? new java.util.ArrayList<>() : plugins;
    }

    /** The entity whose rows a list of this bill form id shows (an F7 list form names its entity). */
    public static String listEntity(String billFormId) {
        String entity = form(billFormId).getString("entity");
        return entity != null && "list".equals(form(billFormId).getString("type")) ? entity : billFormId;
    }

    /** The entity a reference field of the owner entity points to (the owner's own refs first, then the global ones). */
    public static String ref(String owner, String field) {
        JSONObject refs = entity(owner).getJSONObject("refs");
        String entity = refs != null && refs.containsKey(field) ? refs.getString(field) : section("refs").getString(field);
        return "".equals(entity) ? null : entity; // "": the owner's field of that name is no reference

    }

    private static java.util.List<String> list(JSONObject json, String key) {
        return json.containsKey(key) ? json.getJSONArray(key).toJavaList(String.class) : null;
    }
}
