// Stand-in for the host platform's filter operators: an id and, where it has one, the QFilter operator.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("67", "="), NOTEQUAL("83", "!="), IN("17", "in"), NOTIN("18", "not in"), ISNULL("36", "is null"),
    ISNOTNULL("37", "is not null"), GREATER("10", ">"), LESS("13", "<"), GREATEROREQUAL("11", ">="),
    LESSOREQUAL("12", "<="), LIKE("59", "like"), BETWEEN("99", null), THISMONTH("40", null),
    LASTMONTH("41", null), LASTTHREEMONTH("42", null), THISQUARTER("43", null), LASTQUARTER("44", null),
    THISYEAR("45", null), LASTYEAR("46", null), NEXTMONTH("47", null), NEXTQUARTER("48", null),
    NEXTYEAR("49", null);

    private final String id;
    private final String qcp;

    CompareTypeEnum(String id, String qcp) {
        this.id = id;
        this.qcp = qcp;
    }

    public String getId() {
        return id;
    }

    public String getQcp() {
        return qcp;
    }

    public static CompareTypeEnum byId(String id) {
        for (CompareTypeEnum t : values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }
}
