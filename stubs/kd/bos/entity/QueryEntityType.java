// Stand-in for the host platform's query entity metadata (an entity whose name ends in "query").
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    public QueryEntityType(String name) {
        super(name);
    }
}
