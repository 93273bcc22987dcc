package frc.emul.api.ui;

/**
 * Gives access to the display and joysticks. Off the UI thread the getters return the shared null
 * objects instead.
 */
public interface IVectrexUI {
	
	/**
	 * Gets the display of the emulator.
	 * NOTE: will return NullDisplay if called from any thread that is not the UI thread.
	 * @return The display.
	 */
	IDisplay getDisplay();
	
	/**
	 * Gets the first joystick.
	 * NOTE: will return NullController if called from any thread that is not the UI thread.
	 * @return The first joystick.
	 */
	IController getJoystick1();
	
	/**
	 * Gets the second joystick.
	 * NOTE: will return NullController if called from any thread that is not the UI thread.
	 * @return The second joystick.
	 */
	IController getJoystick2();
}
