// Stand-in for the host platform's ISupportInitialize: begin/end of a batch initialisation.
package kd.bos.dataentity.entity;

public interface ISupportInitialize {
    void beginInit();

    void endInit();

    boolean isInitialized();
}
