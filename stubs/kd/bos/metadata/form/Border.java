// Stand-in for the host platform's control border metadata.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Border {
    private final Map<String, String> sides = new LinkedHashMap<>();

    public void setTop(String value) {
        sides.put("top", value);
    }

    public void setBottom(String value) {
        sides.put("bottom", value);
    }

    public void setLeft(String value) {
        sides.put("left", value);
    }

    public void setRight(String value) {
        sides.put("right", value);
    }

    public Map<String, String> toMap() {
        return sides;
    }
}
