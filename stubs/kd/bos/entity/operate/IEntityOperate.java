// Stand-in for the host platform's entity operation: only whether it runs as a remote call (no client confirmations).
package kd.bos.entity.operate;

public interface IEntityOperate {

    /** Whether the operation runs as a remote call (no client confirmations). */
    void setRemoteInvoke(boolean remoteInvoke);
}
