package frc.emul.api.ui;

/**
 * Joystick state as seen by the emulated machine. Digital axes use 0 for neutral, and analog axes
 * span -127 to 127 with 0 at center.
 */
public interface IController {

	/**
	 * Tells if a button is pressed.
	 * @param aButton Button ID.
	 * @return True if it is pressed.
	 */
    boolean isButtonPressed(int aButton);

	/**
	 * Gets the state of the 4 buttons.
	 * @return The buttons' state.
	 */
	int getButtonsState();

	/**
	 * Gets the digital X state.
	 * @return 0-away from anything, 1-left, 2-right.
	 */
	int getDigitalX();

	/**
	 * Gets the digital Y state.
	 * @return 0-away from anything, 1-up, 2-down.
	 */
	int getDigitalY();

	/**
	 * Gets the X position.
	 * @return The position. -127 far left, 0 center, 127 far right.
	 */
	int getAnalogX();

	/**
	 * Gets the Y position.
	 * @return The position. -127 far left, 0 center, 127 far right.
	 */
	int getAnalogY();
	
}
