// Stand-in for the host platform's business rule: a precondition and actions run on a context.
package kd.bos.entity.rule;

public class BR {
    private String preCondition;

    public String getPreCondition() {
        return preCondition;
    }

    public void setPreCondition(String preCondition) {
        this.preCondition = preCondition;
    }

    public void execute(Object context) {
    }
}
