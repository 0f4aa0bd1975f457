// Stand-in for the host platform's operation event argument (stubs/, not the real host).
package kd.bos.entity.plugin.args;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs {
    private final DynamicObject[] dataEntities;

    public AfterOperationArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        return Arrays.stream(dataEntities).map(ExtendedDataEntity::new).collect(Collectors.toList());
    }
}
