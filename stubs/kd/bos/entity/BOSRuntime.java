// Stand-in for the host platform's runtime facts: which applications are the platform's own.
package kd.bos.entity;

public class BOSRuntime {
    public static boolean isBOSApp(String appId) {
        return appId != null && (appId.startsWith("bos") || "base".equals(appId));
    }
}
