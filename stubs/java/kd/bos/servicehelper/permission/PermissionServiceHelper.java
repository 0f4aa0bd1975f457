// Stand-in for the host platform's permission service (stubs/, not the real host): a user's permitted orgs are the
// perm_userpermorg rows of that user, app, entity and permission item in the store.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId, boolean includeSub) {
        List<Long> orgs = QueryServiceHelper.query("perm_userpermorg", "org", new QFilter[] {
            new QFilter("user", "=", userId), new QFilter("appid", "=", appId),
            new QFilter("entitynum", "=", entityNum), new QFilter("permitem", "=", permItemId)})
            .stream().map(row -> row.getLong("org")).distinct().collect(Collectors.toList());
        return new HasPermOrgResult(orgs);
    }
}
