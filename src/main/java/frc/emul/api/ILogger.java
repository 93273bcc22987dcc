package frc.emul.api;

/**
 * Receives trace messages.
 */
public interface ILogger {

	/**
	 * Traces a message.
	 * @param msg The message.
	 */
	void trace(String msg);
}
