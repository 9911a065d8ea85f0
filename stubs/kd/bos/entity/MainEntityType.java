// Stand-in for the host platform's main entity metadata.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return getName().contains("_") ? getName().substring(0, getName().indexOf('_')) : getName();
    }

    /** The main-org field of the entity: the first of createorg, useorg, org that its rows carry. */
    public String getMainOrg() {
        for (String key : new String[] {"createorg", "useorg", "org"}) {
            if (getProperties().containsKey(key)) {
                return key;
            }
        }
        return null;
    }
}
