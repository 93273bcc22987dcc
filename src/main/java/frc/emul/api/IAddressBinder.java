package frc.emul.api;

/**
 * Binds labels to addresses.
 */
public interface IAddressBinder {

	/**
	 * Binds a label to an address.
	 * @param address The address.
	 * @param label The label.
	 */
	void bind(int address, String label);

	/**
	 * Gets the label bound to an address.
	 * @param addr The address.
	 * @return The label, or null if none.
	 */
	String getLabel(int addr);
}
