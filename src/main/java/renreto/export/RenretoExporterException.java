/*
 * Checked exception for export failures; its message is the string given at construction.
 */
package renreto.export;

public class RenretoExporterException extends Exception {

	private String exceptionMsg;

	public RenretoExporterException(String exceptionMsg) {
		this.exceptionMsg = exceptionMsg;
	}

	public String getMessage() {
		return exceptionMsg;
	}
}
