// Stand-in for the host platform's IEntityOperate.
package kd.bos.entity.operate;

public interface IEntityOperate {

    /** Whether the operation runs as a remote call (no client confirmations). */
    void setRemoteInvoke(boolean remoteInvoke);

    default void setCancelRefresh(boolean cancelRefresh) {
    }
}
