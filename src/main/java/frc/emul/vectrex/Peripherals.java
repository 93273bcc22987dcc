package frc.emul.vectrex;

import frc.emul.api.ILogger;
import frc.emul.api.ui.IController;
import frc.emul.api.ui.IDisplay;
import frc.emul.api.ui.IVectrexUI;
import frc.emul.api.ui.NullController;
import frc.emul.api.ui.NullDisplay;
import frc.emul.via6522.I6522Core;
import frc.emul.via6522.I6522ExternalLines;
import frc.emul.via6522.I6522TimerListener;

/**
 * Handles the Vectrex peripherals.
 */
public class Peripherals implements
		I6522TimerListener {


	/**
	 * Constructor.
	 * @param logger the logger
	 * @param lines the lines used by the VIA 6522
	 * @param via the VIA 6522
	 */
	public Peripherals(ILogger logger, I6522ExternalLines lines, I6522Core via) {
		this.logger = logger;
		this.lines = lines;
		setUI(null);

		via.addTimerListener(this);
	}


	public synchronized void setUI(IVectrexUI ui) {
		IController joy1, joy2;
		IDisplay disp;

		if(ui != null) {
			disp = ui.getDisplay();
			joy1 = ui.getJoystick1();
			joy2 = ui.getJoystick2();
		} else {
			disp = null;
			joy1 = null;
			joy2 = null;
		}

		this.display = disp != null ? disp : NullDisplay.SHARED;
		this.joy1 = joy1 != null ? joy1 : NullController.SHARED;
		this.joy2 = joy2 != null ? joy2 : NullController.SHARED;
	}


	/**
	 * Initialises this instance.
	 */
	public void initialise() { }


	/**
	 * Sends a reset (low signal) to the peripherals.
	 */
	public void reset() {
		this.xPos = this.yPos = 0;
	}


	/**
	 * Ticks the display by the specified number of CPU cycles.<p>
	 * This method must tick the component, even if it isn't visible.
	 * @param cpuCycles the number of cpu cycles to handle
	 * @return <code>false</code> if display is closed
	 */
	public boolean tickDisplay(int cpuCycles) {
		return display.tick(cpuCycles);
	}


	/**
	 * Executes a peripheral step.
	 */
	public void step() {
		// Read signals
		int pB = lines.read_PB();
		int upA = lines.read_PA();
		int spA = (byte)upA;

		// Read snd
		switch(pB & 0x18) {
			case 0x10:
				sndData[sndAddr] = spA;
				break;

			case 0x18:
				sndAddr = spA & 0x0f;
				break;

			case 0x08:
				int data;
				if(sndAddr == 0xE) {
					data = getButtons();
				} else {
					data = sndData[sndAddr];
				}
				lines.write_PA(data);
				break;
		}

		// Read data; the selected sample/hold is latched, then the matching pot is compared
		int pot;
		switch(pB & 0x07) {
			case 0x00: rY = spA;
			case 0x01:
				pot = getJoyX1();
				break;
			case 0x02: rREF = spA;
			case 0x03:
				pot = getJoyY1();
				break;
			case 0x04: rZ = spA;
			case 0x05:
				pot = getJoyX2();
				break;
			case 0x06:
				setAudio(spA);
			case 0x07:
				pot = getJoyY2();
				break;
			default:
				return;
		}
		rX = spA;
		stepVectoring(pB);
		lines.write_PB((pot >= spA) ? 0x20 : 0x00);
	}


	/**
	 * Expects the section averager to vector the line.
	 * @param pB the state of VIA-PB
	 */
	private void stepVectoring(int pB) {
		// Check BLANK/CA2 state
		boolean BLANK = lines.read_CB2();
		boolean CA2 = lines.read_CA2();

		int dX = -xPos, dY = -yPos; // default target position is abs(0,0)
		if(CA2) {
			// Move to a relative position
			dX = rX - rREF;
			dY = rY - rREF;
			// No movement while PB7 is set
			if((pB & 0x80) != 0) {
				dX = dY = 0;
			}
		}

		// Check if sectioner must be closed
		if(drawing) {
			if(!BLANK || dX != lineVX || dY != lineVY ||
					(rZ != lineZ) || (xPos < -W2) || (yPos < -H2) || (xPos > W2) || (yPos > H2)) {
				// Save line
				validateLine();

				drawing = false;
			}
		}

		// Check if sectioner must be opened
		if(!drawing && BLANK && xPos >= -W2 && yPos >= -H2 && xPos <= W2 && yPos <= H2) {
			// Init line when vector is fresh and there is nothing to sect with
			lineX0 = xPos;
			lineY0 = yPos;
			lineVX = dX;
			lineVY = dY;
			lineZ = rZ;

			drawing = true;
		}

		// Execute step
		xPos += dX;
		yPos += dY;

		// Update line
		if(drawing) {
			lineX1 = xPos;
			lineY1 = yPos;
		}
	}


	@Override
	public void timerStarting(int timer, int delay) {
		if(2 == timer) {
			// Starting timer 2 marks the end of a frame
			display.frameCompleted();
		}
	}


	@Override
	public void timerTimeout(int timer) {
		// ignore
	}


	private int getJoyX1() {
		return joy1.getAnalogX();
	}


	private int getJoyY1() {
		return joy1.getAnalogY();
	}


	private int getJoyX2() {
		return joy2.getAnalogX();
	}


	private int getJoyY2() {
		return joy2.getAnalogY();
	}


	private int getButtons() {
		return joy1.getButtonsState() | (joy2.getButtonsState() << 4);
	}


	@SuppressWarnings("unused")
	private void setAudio(int data) {
	}


	private void validateLine() {
		if(lineZ > 0) {
			if(lineX0 == lineX1 && lineY0 == lineY1) {
				// dot
				if(lineX0 == lastLineEndX && lineY0 == lastLineEndY) {
					saved++; // the dot and the line are on the same pixel
				} else if(lineX0 == lastLineStartX && lineY0 == lastLineStartY) {
					saved++; // the dot and the line are on the same pixel (line has been drawn backwards)
				} else {
					display.addPoint(lineX0 / W2f, lineY0 / H2f, lineZ);
					lastPointX = lineX0;
					lastPointY = lineY0;
				}
			} else {
				// real line
				display.addLine(lineX0 / W2f, lineY0 / H2f, lineX1 / W2f, lineY1 / H2f, lineZ);

				// check if 1st point of line is same as last point of previous line -> remove previous point
				if(lineX0 == lastPointX && lineY0 == lastPointY) {
					display.removeLastPoint();
					saved++;
				} else if(lineX1 == lastPointX && lineY1 == lastPointY) {
					display.removeLastPoint();
					saved++;
				}

				lastLineStartX = lineX0;
				lastLineStartY = lineY0;
				lastLineEndX = lineX1;
				lastLineEndY = lineY1;
			}
		}
	}
	private int lastsaved = -1;
	private int lastLns = -1;
	private int lastPts = -1;
	private int saved;

	private int lastPointX = Integer.MAX_VALUE, lastPointY = Integer.MAX_VALUE;
	private int lastLineEndX, lastLineEndY;
	private int lastLineStartX, lastLineStartY;


	@SuppressWarnings("unused")
	private void trace(String msg) {
		logger.trace("################ PER " + msg);
	}


	private I6522ExternalLines lines;
	private ILogger logger;
	private int sndAddr;
	private int[] sndData = new int[16];
	private int rX, rY, rZ;
	private int rREF;
	private int xPos, yPos;
	private IDisplay display;
	private IController joy1, joy2;

	private int lineX0, lineY0, lineX1, lineY1;
	private int lineVX, lineVY;
	private int lineZ;
	private boolean drawing;

	private static final boolean DO_TRACE = true;
	private static final int W2 = 16500, H2 = 20500; // half extent of the beam area
	private static final float W2f = W2, H2f = H2;
}
