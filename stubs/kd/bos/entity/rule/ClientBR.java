// Stand-in for the host platform's client business rule (cell and row styles by group).
package kd.bos.entity.rule;

public class ClientBR extends BR {
    private String groupName;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
