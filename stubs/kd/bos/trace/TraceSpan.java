// Stand-in for the host platform's TraceSpan: a tracing span that records nothing.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
