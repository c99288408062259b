package gateway;

/**
 * A course module manifest can't be read.
 */
public class DeploymentDescriptorException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeploymentDescriptorException(String message, Throwable cause) {
        super(message, cause);
    }
}
