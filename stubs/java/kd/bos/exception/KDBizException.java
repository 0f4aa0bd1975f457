// Stand-in for the host platform's business exception (stubs/, not the real host).
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
