// Stand-in for the host platform's request context: the current user of the run, set by host.Host.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private static volatile RequestContext defaults = new RequestContext();

    private String userId = "1";
    private String userName = "admin";
    private long orgId = 1L;
    private String accountId = "0";
    private boolean superUser;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = ctx.copy();
        CURRENT.set(copy);
        return copy;
    }

    /** The user of the run; every thread starts as this user. */
    public static void setDefault(RequestContext ctx) {
        defaults = ctx;
        CURRENT.set(ctx);
    }

    private RequestContext copy() {
        RequestContext c = new RequestContext();
        c.userId = userId;
        c.userName = userName;
        c.orgId = orgId;
        c.accountId = accountId;
        c.superUser = superUser;
        return c;
    }

    public RequestContext() {
        if (defaults != null) {
            userId = defaults.userId;
            userName = defaults.userName;
            orgId = defaults.orgId;
            superUser = defaults.superUser;
        }
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public kd.bos.lang.Lang getLang() {
        // This stub always answers zh_CN, whatever the user; the platform's context gives the
        // language of the current request.
        return kd.bos.lang.Lang.zh_CN;
    }

    public boolean isSuperUser() {
        return superUser;
    }

    public void setSuperUser(boolean superUser) {
        this.superUser = superUser;
    }
}
