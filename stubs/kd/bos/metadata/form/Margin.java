// Stand-in for the host platform's control Margin metadata: four sides as CSS lengths.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {
    private final Map<String, Object> sides = new LinkedHashMap<>();

    public void setTop(String v) {
        sides.put("t", v);
    }

    public void setBottom(String v) {
        sides.put("b", v);
    }

    public void setLeft(String v) {
        sides.put("l", v);
    }

    public void setRight(String v) {
        sides.put("r", v);
    }

    public Map<String, Object> toMap() {
        return sides;
    }
}
