// Stand-in for the host platform's code rule service (stubs/, not the real host): numbers a record from its entity's
// code-rule prefix in the entity schema and a running number; an entity without a prefix has no rule.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> NUMBERS = new ConcurrentHashMap<>();

    public static CodeRuleInfo getCodeRule(String entityName, DynamicObject dataEntity, String orgId) {
        String prefix = EntityMetadataCache.getDataEntityType(entityName).getCodeRulePrefix();
        return prefix == null ? null : new CodeRuleInfo(entityName, prefix);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        if (codeRule == null) {
            return null;
        }
        long next = NUMBERS.computeIfAbsent(codeRule.getEntityName(), k -> new AtomicLong()).incrementAndGet();
        return codeRule.getPrefix() + String.format("%06d", next);
    }
}
