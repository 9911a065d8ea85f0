// Stand-in for the host platform's field control rule of one main org.
package kd.bos.permission.api;

public class FieldControlRuleDto {
    private final Long mainOrgId;
    private final FieldControlRule fieldControlRule;

    public FieldControlRuleDto(Long mainOrgId, FieldControlRule fieldControlRule) {
        this.mainOrgId = mainOrgId;
        this.fieldControlRule = fieldControlRule;
    }

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }
}
