// Stand-in for the host platform's algo exception: a data set that can no longer be read.
package kd.bos.algo;

public class AlgoException extends RuntimeException {
    public AlgoException(String message) {
        super(message);
    }
}
