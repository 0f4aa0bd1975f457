// Stand-in for the host platform's bill tree parameter (stubs/, not the real host).
package kd.bos.designer.botp;

import java.util.HashSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType entityType;

    public BillTreeBuildParameter(MainEntityType entityType, HashSet<String> includeFields, IDataEntityProperty property) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
