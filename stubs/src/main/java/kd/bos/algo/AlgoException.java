// Stand-in for the host platform: the error of the data-set engine.
package kd.bos.algo;

public class AlgoException extends RuntimeException {

    public AlgoException(String message) {
        super(message);
    }
}
