// Stand-in for the host platform's message of an operation: its text, title and the primary key of the row it is about.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();

    String getTitle();
}
