/*
 * Reports a controller with no input, where nothing is pressed and both axes sit centred, through
 * one shared instance.
 */
package frc.emul.api.ui;

public class NullController implements IController {

	private NullController() {
	}
	
    @Override
    public boolean isButtonPressed(int aButton) {
        return false;
    }
    
	@Override
	public int getButtonsState() {
		// All four low bits are set while no button reads as pressed, so a set bit goes with a
		// released button.
		return 0x0F;
	}

	@Override
	public int getDigitalX() {
		return 0;
	}

	@Override
	public int getDigitalY() {
		return 0;
	}

	@Override
	public int getAnalogX() {
		return 0;
	}

	@Override
	public int getAnalogY() {
		return 0;
	}

	public static final NullController SHARED = new NullController();
}
