/*
 * Unchecked exception that carries only a message string.
 */
package indicators;

public class EngineException extends RuntimeException{
    public EngineException(String strError) {
        super(strError);
    }
}
