// Stand-in for the host platform's transaction: on close, a transaction marked for rollback puts the store back as it was.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final Object snapshot;
    private boolean rollback;

    TXHandle() {
        this.snapshot = host.Store.snapshot();
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (rollback) {
            host.Store.restore(snapshot);
        }
    }
}
