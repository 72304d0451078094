package uz.yt.network.stunnel.exception;

/**
 * Thrown by a CryptEngine when data cannot be decrypted.
 */
public class EngineException extends Exception {

    public EngineException(String message) {
        super(message);
    }

    public EngineException(String message, Throwable cause) {
        super(message, cause);
    }
}
