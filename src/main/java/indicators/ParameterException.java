/*
 * Unchecked exception that reports a parameter value that could not be resolved or parsed.
 */
package indicators;

public class ParameterException extends RuntimeException {
        public ParameterException(String message) {
                super(message);
        }
}
