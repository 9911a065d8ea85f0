// Stand-in for the host platform's filter operator metadata.
package kd.bos.entity.filter;

public class CompareType {
    private final String id;
    private final String name;

    public CompareType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
