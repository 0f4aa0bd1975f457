// Stand-in for the host platform's request context (stubs/, not the real host): the current user id comes
// from the system property kd.userid.
package kd.bos.context;

public class RequestContext {
    public static final String USER_ID_PROPERTY = "kd.userid";
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserId() {
        // Without kd.userid set, every caller is user 10001; the host's context gives the
        // signed-in user of the request.
        return System.getProperty(USER_ID_PROPERTY, "10001");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }
}
