// Stand-in for the host platform's Margin of a control's style.
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Margin implements Serializable {
    private String left;
    private String top;
    private String right;
    private String bottom;

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    private final Map<String, Object> sides = new LinkedHashMap<>();

    public Map<String, Object> toMap() {
        return sides;
    }
}
