// Stand-in for the host platform's i entity operate.
package kd.bos.entity.operate;

public interface IEntityOperate {

    default void setCancelRefresh(boolean cancelRefresh) {
    }
}
