package kd.swc.hsas.formplugin.web.cal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.Host;

/** Scenario files of src/test/resources/cal, run through Host with some keys replaced. */
public final class Scenario {
    private Scenario() {
    }

    public static JSONObject load(String name) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/cal", name)), StandardCharsets.UTF_8),
                Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the scenario with "steps" replaced (a JSON array in single quotes). */
    public static String run(JSONObject scenario, String steps) {
        JSONObject copy = JSON.parseObject(scenario.toJSONString(), Feature.OrderedField);
        if (steps != null) {
            copy.put("steps", JSON.parseArray(steps));
        }
        return String.join("\n", Host.run(copy.toJSONString()));
    }
}
