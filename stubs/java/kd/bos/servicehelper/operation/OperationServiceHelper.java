// Stand-in for the host platform's operation engine (stubs/, not the real host). One operation runs in one
// transaction that an exception rolls back whole: the plug-ins that the entity schema registers for the entity and
// key get billEntityType and operateOption, then onPreparePropertys, beginOperationTransaction, the standard action
// of save / submit / audit / unaudit / delete (delete refuses audited records), and after the commit
// afterExecuteOperationTransaction. Other keys that the schema lists run their registered plug-ins only; a key that
// is neither fails, naming the key, and runs nothing.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.Store;

public class OperationServiceHelper {
    private static final List<String> STANDARD_KEYS = List.of("save", "submit", "audit", "unaudit", "delete");

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        OperationResult result = new OperationResult();
        if (!STANDARD_KEYS.contains(operationKey) && !type.getOperations().containsKey(operationKey)) {
            result.setMessage("操作不存在: " + entityName + "." + operationKey);
            return result;
        }
        try {
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            for (String className : type.getOperations().getOrDefault(operationKey, List.of())) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.initialize(type, option == null ? OperateOption.create() : option);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            // Plug-ins here see only onPreparePropertys, beginOperationTransaction and
            // afterExecuteOperationTransaction; the platform's engine also raises onAddValidators,
            // beforeExecuteOperationTransaction and endOperationTransaction, which this stub never
            // calls, and this stub runs no operation validators before the transaction.
            plugins.forEach(plugin -> plugin.onPreparePropertys(prepare));
            Store.get().run(() -> {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(dataEntities);
                plugins.forEach(plugin -> plugin.beginOperationTransaction(begin));
                standardAction(operationKey, type, dataEntities, result);
                return null;
            });
            Arrays.stream(dataEntities).forEach(record -> result.getSuccessPkIds().add(record.getPkValue()));
            AfterOperationArgs after = new AfterOperationArgs(dataEntities);
            plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(after));
            result.setSuccess(true);
        } catch (ReflectiveOperationException e) {
            throw new KDException("操作插件无法创建: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    private static void standardAction(String operationKey, MainEntityType type, DynamicObject[] dataEntities, OperationResult result) {
        String statusField = type.getProperty("billstatus") != null ? "billstatus" : type.getProperty("status") != null ? "status" : null;
        String status = null;
        switch (operationKey) {
            case "save":
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
                status = "A";
                break;
            case "delete":
                for (DynamicObject record : dataEntities) {
                    if (statusField != null && "C".equals(record.getString(statusField))) {
                        result.getValidateResult().addError("数据已审核，不能删除: " + record.getPkValue());
                    }
                }
                if (!result.getValidateResult().getValidateErrors().isEmpty()) {
                    throw new KDBizException("删除失败，数据已审核。");
                }
                Store.get().delete(type, Arrays.stream(dataEntities).map(r -> (Long) r.getPkValue()).collect(Collectors.toList()));
                return;
            default:
                return;
        }
        if (status != null && statusField != null) {
            for (DynamicObject record : dataEntities) {
                record.set(statusField, status);
            }
        }
        Store.get().save(dataEntities);
    }
}
