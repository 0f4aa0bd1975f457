// Stand-in for the host platform's code rule (stubs/, not the real host): an entity's number prefix.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entityName;
    private final String prefix;

    public CodeRuleInfo(String entityName, String prefix) {
        this.entityName = entityName;
        this.prefix = prefix;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getPrefix() {
        return prefix;
    }
}
