/*
 * Checked exception that carries only a message string, passed straight to Exception.
 */
package in.lanbemex.android.exception;

public class PatientNotFoundException extends Exception {
    public PatientNotFoundException(String message) {
        super(message);
    }
}
