package frc.emul.vectrex.ui;

import frc.emul.api.ui.IController;
import frc.emul.api.ui.IDisplay;
import frc.emul.api.ui.IVectrexUI;
import frc.emul.vectrex.swing.Controller;
import frc.emul.vectrex.ui.opengl.Display;

import java.awt.Frame;

public class VectrexUI implements IVectrexUI {
	/**
	 * Constructor with Display attached to a JOGL rendering canvas
	 * @param persistence whether persistence must be emulated
	 */
	public VectrexUI(boolean persistence) {
		this(null, persistence);
	}
	
	/**
	 * Constructor with Display attached to a JOGL rendering canvas
	 * @param f Frame given to the display UI
	 * @param persistence whether persistence must be emulated
	 */
	public VectrexUI(Frame f, boolean persistence) {
		Display disp = new Display(f, persistence);
		display = disp;
		joy1 = new Controller(disp.getEventProducer());
	}
	
	public IDisplay getDisplay() {
		return display;
	}

	public IController getJoystick1()	{
		return joy1;
	}
	
	public IController getJoystick2() {
		return joy2;
	}
	
	/* Objects
	 ********************************************/	
	private IController joy1, joy2;
	private IDisplay display;
}
