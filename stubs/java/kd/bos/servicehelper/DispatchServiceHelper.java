// Stand-in for the host platform's service dispatcher (stubs/, not the real host): calls a service object by app and
// service name; the stand-ins of app yrpg_rb's UnLockByMainTaskService and of IscFlowService are the services here.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.isc.iscb.mservice.IscFlowService;
import yrpg.slm.rb.mservice.UnLockByMainTaskService;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = Map.of(
        "yrpg_rb/UnLockByMainTaskService", new UnLockByMainTaskService(),
        "iscb/IscFlowService", new IscFlowService());

    /**
     * The factoryQualifiedPrefix argument is ignored in this stub, which finds the service by app
     * and service name alone. The host uses the prefix to pick the service factory.
     */
    public static Object invokeService(String factoryQualifiedPrefix, String appId, String serviceName, String methodName, Object... params) {
        return invoke(appId, serviceName, methodName, params);
    }

    /**
     * The cloudId argument is ignored in this stub. The host uses it together with appId to locate
     * the service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invoke(appId, serviceName, methodName, params);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] params) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new KDException("服务不存在: " + appId + "/" + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDException(e.getCause().getMessage(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new KDException(e.getMessage(), e);
                }
            }
        }
        throw new KDException("服务方法不存在: " + serviceName + "." + methodName);
    }
}
