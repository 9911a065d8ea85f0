// Stand-in for the host platform's operation column of a list (edit / delete links per row).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.operatecol.OperationColItem;

public class ListOperationColumn extends kd.bos.form.control.Control {
    private List<OperationColItem> items = new ArrayList<>(List.of(new OperationColItem("modify"), new OperationColItem("delete"),
        new OperationColItem("dodelete")));

    public List<OperationColItem> getOperationColItems() {
        return items;
    }

    public void setOperationColItems(List<OperationColItem> items) {
        this.items = items;
        log("items " + items);
    }
}
