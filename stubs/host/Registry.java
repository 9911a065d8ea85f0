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
}
