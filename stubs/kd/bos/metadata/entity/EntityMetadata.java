// Stand-in for the host platform's design metadata of an entity: its items (fields).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {
    private final String number;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
