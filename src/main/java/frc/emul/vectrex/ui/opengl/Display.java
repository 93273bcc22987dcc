/*
 * Ties the double-buffered display to a JOGL canvas and a Swing UI: each buffer swap hands the
 * finished frame to the renderer, and frameCompleted repaints the canvas, updates the FPS label
 * and sleeps for the UI's delay. tick also paces frames from CPU cycles when outside frame signals
 * stop arriving.
 */
package frc.emul.vectrex.ui.opengl;

import frc.emul.api.ui.IRenderer;
import frc.emul.vectrex.swing.UI;
import frc.emul.vectrex.ui.GfxItem;
import frc.emul.vectrex.ui.HeadlessDisplay;

import java.awt.Component;
import java.awt.Frame;
import java.util.List;

import net.java.games.jogl.GLCanvas;
import net.java.games.jogl.GLCapabilities;
import net.java.games.jogl.GLDrawableFactory;

public class Display extends HeadlessDisplay {
	/**
	 * If 90000 cycles pass with no outside frameCompleted call, tick switches to tick-driven mode
	 * and at once completes a frame, since 90000 is over 30000; after that a frame ends every
	 * 30000 cycles until an outside call arrives.
	 */
	private final int FRAME_TICKS = 30000, FRAME_THRESHOLD = 90000;
	
	public Display(Frame f, boolean persistence) {
		this(f, true, persistence);
	}
	
	public Display(Frame f, boolean createUI, boolean persistence) {
		// Create a renderer
		if (persistence) {
			jogl = new JoglListenerBlur(super.getActiveBuffer());
		}else {
			jogl = new JoglListener(super.getActiveBuffer());
		}
		
		// Create canvas and UI
		if (createUI) {
			this.getUI(f);
		}
	}
	
	@Override
  public boolean tick(int cpuCycles) {
		// Wait while the simulation is paused
  	if (ui != null) {
	  	// Blocks the emulation thread, checking the pause flag every 200 ms.
	  	while (ui.isPaused()) {
	    	try { Thread.sleep(200); }catch(Exception ex) {}
	    }
  	}
  	
  	// Handle frame sync
  	ellapsedCycles += cpuCycles;
		if (ellapsedCycles >= FRAME_THRESHOLD) {
			ticksDriven = true;
			System.out.println("- Ticks Driven Frame");
		}
		
		if (ticksDriven && ellapsedCycles >= FRAME_TICKS) {
			ellapsedCycles = 0;
			this.frameCompleted();
		}
		
		return true;
  }
	
	@Override
	protected void switchingBuffers(List<GfxItem> newActiveBuffer) {
		jogl.setLines(newActiveBuffer);
	}

	@Override
	public void frameCompleted() {
		// tick zeroes the counter before calling here, so a positive count means the call came
		// from outside and tick-driven mode is dropped.
		if (ellapsedCycles>0) {
			// Timer-driven frames (too few ticks)
			if (ticksDriven) {
				System.out.println("- Timer Driven Frame");
			}
			ellapsedCycles = 0;
			ticksDriven = false;
		}
				
		super.frameCompleted();
		if (canvas != null) canvas.repaint();
		
		// Limit framerate if the cpu is too fast
		if (ui == null) return;
		updateFrames();
		
		long delay = ui.getDelay();	   
    if (delay > 0) {
			try { Thread.sleep(delay); }catch(InterruptedException ex) {}
		}
	}
	
	/**
	 * The first call only arms the one-second window and shows an empty label; afterwards, once
	 * per second, the frames counted since the last report are shown.
	 */
	private void updateFrames() {
		long now = System.currentTimeMillis();
		if (now > nextUpdateTag) {
			if (nextUpdateTag == 0) fps = -1;
			else {
				fps = frames;
				frames = 0;
			}
			nextUpdateTag = now + 1000;
			ui.updateFrames(fps<0 ? "" : "FPS = " + fps);
		}else {
			frames++;
		}
	}
	
	
	/* Scheduling
	 ********************************************/
	private boolean ticksDriven;
	private int ellapsedCycles;
	
	private long lastUpdateTag;
	private long nextUpdateTag;
	private int frames, fps;
	
	/* Rendering part
	 ********************************************/
	public IRenderer getRenderer() {
		return jogl;
	}
	
	private final IJoglRenderer jogl;
		
	
	/* Swing part
	 ********************************************/
	public Component getEventProducer() {
		return getCanvas();
	}

	public GLCanvas getCanvas() {
		// The canvas is made on first use, which also registers the renderer as its GL listener.
		if (canvas == null) initCanvas();
		return canvas;
	}
	
	public UI getUI(Frame f) {
		if (ui == null) {
			ui = new UI(f, this);
		}
		return ui;
	}
	
	private void initCanvas() {
		GLCapabilities glCaps = new GLCapabilities();
		glCaps.setRedBits(8);
		glCaps.setBlueBits(8);
		glCaps.setGreenBits(8);
		glCaps.setAlphaBits(8);
		glCaps.setDepthBits(24);
		
		canvas = GLDrawableFactory.getFactory().createGLCanvas(glCaps);
		canvas.addGLEventListener(jogl);
	}
	
	/* Members
	 ********************************************/
	private GLCanvas canvas;
	private UI ui;
}
