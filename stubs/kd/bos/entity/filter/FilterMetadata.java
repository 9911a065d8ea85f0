// Stand-in for the host platform's filter metadata: the operators by id.
package kd.bos.entity.filter;

public class FilterMetadata {
    private static final FilterMetadata INSTANCE = new FilterMetadata();

    public static FilterMetadata get() {
        return INSTANCE;
    }

    public CompareType getCompareTypeByCompareTypeId(String id) {
        CompareTypeEnum t = CompareTypeEnum.byId(id);
        return t == null ? null : new CompareType(t.getId(), t.name());
    }
}
