package frc.emul.vectrex.ui.opengl;

import frc.emul.vectrex.ui.GfxItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import net.java.games.jogl.GL;
import net.java.games.jogl.GLDrawable;
import net.java.games.jogl.GLEventListener;
import net.java.games.jogl.GLU;

public class JoglListener implements GLEventListener, IJoglRenderer {
	private static final float POINT_SIZE = 2.0f;
	private static final float LINE_WIDTH = 1.0f;
	
	public JoglListener(List<GfxItem> items) {
		this.items = items;
	}
	
	/**
	 * Called by the drawable immediately after the OpenGL context is initialized for the first time.
	 * 
	 * @param drawable The GLDrawable object.
	 */
	public void init(GLDrawable drawable) {
		init(drawable.getGL(), drawable.getGLU());
	}
	
	/**
	 * Called by the drawable when the component has been resized.
	 * 
	 * @param drawable The GLDrawable object.
	 * @param x The X Coordinate of the viewport rectangle.
	 * @param y The Y coordinate of the viewport rectangle.
	 * @param width The new width of the window.
	 * @param height The new height of the window.
	 */
	public void reshape(GLDrawable drawable, int x, int y, int width, int height) {
		reshape(drawable.getGL(), drawable.getGLU(), width, height);
	}
	
	/**
	 * Called by the drawable to initiate OpenGL rendering by the client.
	 * 
	 * @param drawable The GLDrawable object.
	 */
	public void display(GLDrawable drawable) {
		render(drawable.getGL());
	}
	
	/**
	 * Called by the drawable when the display mode or the display device associated with the GLDrawable has changed.
	 * Note: this implementation is empty.
	 * 
	 * @param drawable The GLDrawable object.
	 * @param modeChanged Indicates if the video mode has changed.
	 * @param deviceChanged Indicates if the video device has changed.
	 */
	public void displayChanged(GLDrawable drawable, boolean modeChanged, boolean deviceChanged) {}
	
	/**
	 * Initialize the canvas with default parameters.
	 * 
	 * @param gl OpenGL context
	 * @param glu OpenGL Utilities
	 */
	public void init(GL gl, GLU glu) {
		//// OpenGL globals		
		// Enable hints for smooth lines and points if possible (may slow down the execution!)
		gl.glHint(GL.GL_POINT_SMOOTH_HINT, GL.GL_NICEST);
		gl.glHint(GL.GL_LINE_SMOOTH_HINT, GL.GL_NICEST);
		
		// Enable smooth lines and points
		gl.glEnable(GL.GL_POINT_SMOOTH);
		gl.glEnable(GL.GL_LINE_SMOOTH);
		
		// No texturing
		gl.glDisable(GL.GL_TEXTURE_1D);
		gl.glDisable(GL.GL_TEXTURE_2D);
		gl.glDisable(GL.GL_TEXTURE_3D);
		
		// No lighting
		gl.glDisable(GL.GL_LIGHTING);
		
		// Disable back face culling and depth testing
		gl.glDisable(GL.GL_CULL_FACE);
		gl.glDisable(GL.GL_DEPTH_TEST);
		gl.glDepthMask(false);
		
		// Set the blending function: Ca = (1-As)*Cd + As*Cs, and enable blending
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL.GL_BLEND);
		
		// Default line and point sizes
		gl.glPointSize(POINT_SIZE);
		gl.glLineWidth(LINE_WIDTH);
		
		gl.glClearColor(0.f, 0.f, 0.f, 1.f);
	}
	
	/**
	 * Reshape the rendering viewport
	 * 
	 * @param gl OpenGL context
	 * @param glu OpenGL Utilities
	 * @param width Drawing canvas width
	 * @param height Drawing canvas height
	 */
	public synchronized void reshape(GL gl, GLU glu, int width, int height) {
		if (height == 0) height = 1;
		
		float VECTREX_SCREEN_RATIO = .8f;
		float ratio = ((float) width) / height;
		
		if (ratio >= VECTREX_SCREEN_RATIO) {
			// Desired ratio is larger: put padding on left and right
			int dx = (int) (width - height * VECTREX_SCREEN_RATIO);
			gl.glViewport(dx >> 1, 0, width - dx, height);
		}else {
			// Desired ratio is taller: put padding on top and bottom
			int dy = (int) (height - width / VECTREX_SCREEN_RATIO);
			gl.glViewport(0, dy >> 1, width, height - dy);
		}
		
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glLoadIdentity();
		glu.gluOrtho2D(-1., +1.001, -1., +1.001);
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
	
	/**
	 * Display the current bitmap. Each item of the bitmap is a line from two 2D points. The lines are vector of light and
	 * do not have a thickness. However, if anti-aliasing is enabled, the pixels are faded on the "sides" of the lines
	 * in order to give smoother images.
	 * 
	 * @param gl OpenGL context.
	 */
	public synchronized void render(GL gl) {
		List<GfxItem> items = this.items;
		
		// Clear the screen
		int lastBrightness = -1;
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		
		if (drawGrid) renderGrid(gl);
		
		// Plot the vectors
		gl.glBegin(GL.GL_POINTS);
		for (int i = items.size(); i-- > 0;) {
			GfxItem l = items.get(i);
			if (l.isPoint()) {
				int br = l.brightness;
				if (br != lastBrightness) {
					float gray = br / 255.0f;
					gl.glColor3f(gray, gray, gray);
				}
				gl.glVertex2f(l.x0, l.y0);
			}
		}
		gl.glEnd();
		gl.glBegin(GL.GL_LINES);
		for (int i = items.size(); i-- > 0;) {
			GfxItem l = items.get(i);
			if (!l.isPoint()) {
				int br = l.brightness;
				if (br != lastBrightness) {
					lastBrightness = br;
					float gray = br / 255.0f;
					gl.glColor3f(gray, gray, gray);
				}
				gl.glVertex2f(l.x0, l.y0);
				gl.glVertex2f(l.x1, l.y1);
			}
		}
		gl.glEnd();
		
	}
	
	private void renderGrid(GL gl) {
		// Compute line smoothness attributes
		gl.glDisable(GL.GL_LINE_SMOOTH);
		
		// Draw cross
		gl.glBegin(GL.GL_LINES);
		gl.glColor4f(0, 0, 1, .75f);
		gl.glVertex2f(-1, 0);
		gl.glVertex2f(+1, 0);
		gl.glVertex2f(0, -1);
		gl.glVertex2f(0, +1);
		gl.glEnd();
		// Draw Square
		gl.glBegin(GL.GL_LINE_LOOP);
		gl.glColor4f(1, 1, 0, 1);
		gl.glVertex2f(-1, -1);
		gl.glVertex2f(-1, +1);
		gl.glVertex2f(+1, +1);
		gl.glVertex2f(+1, -1);
		gl.glEnd();
		
		gl.glEnable(GL.GL_LINE_SMOOTH);
	}

	private final void renderLayout(GL gl) {
		gl.glColor4f(1, 1, 1, 0.25f);
		// Draw background quad
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glBindTexture(GL.GL_TEXTURE_2D, texture);
		gl.glBegin(GL.GL_QUADS);
		gl.glTexCoord2f(0, 0);
		gl.glVertex2d(-.5, -.5);
		gl.glTexCoord2f(1, 0);
		gl.glVertex2d(+.5, -.5);
		gl.glTexCoord2f(1, 1);
		gl.glVertex2d(+.5, +.5);
		gl.glTexCoord2f(0, 1);
		gl.glVertex2d(-.5, +.5);
		gl.glEnd();
		gl.glDisable(GL.GL_TEXTURE_2D);
	}
	
	private final int loadTexture(GL gl, GLU glu, String filename) {
		int[] texturesArray = new int[1];
		gl.glGenTextures(1, texturesArray);
		int texture = texturesArray[0];

		// set the current texture to be the one loaded in...
		gl.glBindTexture(GL.GL_TEXTURE_2D, texture);
		
		// make the texture bin as a texture and make it as an RGB.
		try {
			System.out.println("Loading texture [" + filename + "]");
			TextureUtils.makeRGBTexture(gl, glu, filename, GL.GL_TEXTURE_2D, true);
		}catch (Throwable e) {
			System.err.println("ERROR while loading texture [" + filename + "]");
			e.printStackTrace(System.err);
		}
		System.out.println("Texture loaded");
		return texture;
	}

	public synchronized void setLines(List<GfxItem> newItems) {
		this.items = newItems;
	}

	public void setGridDrawn(boolean grid) {
		drawGrid = grid;
	}
	
	public synchronized void save(DataOutputStream out, boolean raw) throws IOException {
		if (!raw) {
			out.write(HEADER);
		}
		
		int nbr = items.size();
		out.writeInt(nbr);
		for (int i=0; i<nbr; i++) {
			GfxItem l = items.get(i);
			out.writeFloat(l.x0);
			out.writeFloat(l.y0);
			out.writeFloat(l.x1);
			out.writeFloat(l.y1);
			out.writeByte(l.brightness);
			out.writeBoolean(l.isPoint());
		}
	}
	
	public synchronized boolean load(DataInputStream in, boolean raw) throws IOException {
		// Free items
		GfxItem.freeItems(items);
		
		int nbr = in.readInt();
		while (nbr-- > 0) {
			GfxItem l = GfxItem.newLine(
				in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
				in.readUnsignedByte()
			);
			items.add(in.readBoolean() ? GfxItem.newPoint(l.x0, l.y0, l.brightness) : l);
		}
		
		return true;
	}

	
	private int texture;
	private boolean drawGrid;

	private List<GfxItem> items;
	private static final byte[] HEADER = "".getBytes();
}
