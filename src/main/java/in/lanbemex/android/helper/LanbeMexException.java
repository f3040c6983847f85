/*
 * Checked exception that carries a message and an optional ErrorType tag; setErrorType returns the
 * same instance so the tag can be set inside a throw expression.
 */
package in.lanbemex.android.helper;

public class LanbeMexException extends Exception {

	public ErrorType errorType = null;

	public LanbeMexException(String message) {
		super(message);
		
	}
	
	public enum ErrorType {
		
		GOOGLE_AUTH_EXCEPTION, FILE_NOT_AVAILABLE
	}
	
	public ErrorType getErrorType() {
		return errorType;
	}

	public LanbeMexException setErrorType(ErrorType errorType) {
		this.errorType = errorType;
		return this;
	}

	
}
