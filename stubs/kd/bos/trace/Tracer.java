// Stand-in for the host platform's Tracer: hands out spans that record nothing.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
