// Stand-in for the host platform's permission service: field control rules come from host.Permissions (scenario user "unreadable").
package kd.bos.permission.api;

public class PermissionService {
    /** The fields of the entity the user may not read, for the request's org (none for a super user). */
    public FieldControlRules getFieldControlRules(long userId, String appId, String entityId) {
        java.util.Set<String> fields = host.Permissions.unreadableFields(entityId);
        if (fields.isEmpty()) {
            return null;
        }
        FieldControlRule rule = new FieldControlRule();
        rule.setCanNotReadFields(fields);
        FieldControlRules rules = new FieldControlRules();
        rules.getFieldControlRuleDtos().add(new FieldControlRuleDto(kd.bos.context.RequestContext.get().getOrgId(), rule));
        return rules;
    }
}
