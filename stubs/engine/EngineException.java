// Stands in for the engine library's unchecked exception (part of the adapter in Engine.java):
// what creating an endpoint on a terminated context throws.
package engine;

public class EngineException extends RuntimeException {

    public EngineException(Throwable cause) {
        super(cause);
    }
}
