package frc.emul.vectrex.ui.opengl;

import frc.emul.vectrex.ui.GfxItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.java.games.jogl.GL;
import net.java.games.jogl.GLDrawable;
import net.java.games.jogl.GLEventListener;
import net.java.games.jogl.GLU;

/**
 * JOGL OpenGL renderer.<br>
 * The JoglListenerBlur offers a visual direct view of the vector-screen. <br>
 * <br>
 * OpenGL fragments:<br>
 * <ul>
 * <li>Modelview matrix : translation, rotation and scaling are performed by
 * this matrix. After a change of the modelview matrix, the vertex processor
 * will process the change.
 * <li>Projection matrix : this matrix is used to project the vertices to
 * fragments. After a change of the projection matrix, the fragment processor
 * will process the change.
 * <li>Culling : this mechanism discards back-faces polygons, so be careful
 * (for instance, if you set scaling to a negating value the entire scene
 * should be discarded)
 * <li>Lines : similar to the points, lines are drawn antialiased, and the
 * smallest line having one pixel wide is drawn. Please not that the OpenGL
 * antialiased line expect the center of the line to be the one of the
 * rendered pixel. In our case, we may want to draw pixels, where the pixel
 * center is at the beging and not at the middle of it. Hence, you should NOT
 * set line(antialiased) coordinates to buffer centers, but buffer center +
 * 0.5 on each dimension.<br>
 * </ul>
 */
public class JoglListenerBlur implements GLEventListener, IJoglRenderer {

  /**
   * How large a drawn point will be.<br>
   * The perfect antialiased point is one pixel wide. Note that the center of
   * the screenbuffer must be mapped to the perfect center of a pixel, and not
   * the topleft or such of it.
   */
  private static final float POINT_SIZE = 2.0f;

  /**
   * The width of lines at screen buffer.<br>
   * The perfect antialiased width is 1.0, and again note that the center of
   * the
   * point is rendered at the center of a pixel, not the upper left corner.
   * These perfect
   * values depend heavily on OpenGL implementation, so in order to achieve
   * compatibility,
   * you might need to adjust these values.
   */
  private static final float LINE_WIDTH = 1.0f;

  private int texture;

  private boolean drawGrid;

  public static final int VECTOR_PERSISTENCE = 20;
  public static final float PERSISTENCE = 0.25f;
  private List<GfxItem>[] items = new List[VECTOR_PERSISTENCE];

  public JoglListenerBlur(List<GfxItem> items) {
    int i = VECTOR_PERSISTENCE;
    while (--i >= 0) {
      this.items[i] = new ArrayList<GfxItem>();
    }
  }

  // Methods required for the implementation of GLEventListener
  public void init(GLDrawable drawable) {
    init(drawable.getGL(), drawable.getGLU());
  }

  public void display(GLDrawable drawable) {
    render(drawable.getGL());
  }

  public void reshape(GLDrawable drawable, int x, int y, int width, int height) {
    reshape(drawable.getGL(), drawable.getGLU(), width, height);
  }

  public void displayChanged(GLDrawable drawable, boolean modeChanged, boolean deviceChanged) {
  }

  public void init(GL gl, GLU glu) {
    // Enable best quality point and line smoothing (antialiasing)
    gl.glHint(GL.GL_LINE_SMOOTH_HINT, GL.GL_NICEST);
    gl.glHint(GL.GL_POINT_SMOOTH_HINT, GL.GL_NICEST);
    gl.glEnable(GL.GL_POINT_SMOOTH);
    gl.glEnable(GL.GL_LINE_SMOOTH);

    // Disable stuff that we don't use or want (speed hint)
    gl.glDisable(GL.GL_TEXTURE_1D);
    gl.glDisable(GL.GL_TEXTURE_2D);
    gl.glDisable(GL.GL_TEXTURE_3D);
    gl.glDisable(GL.GL_LIGHTING);
    gl.glDisable(GL.GL_CULL_FACE);
    gl.glDisable(GL.GL_DEPTH_TEST);

    // Enable blending for line antialiasing
    gl.glDepthMask(false);
    gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
    gl.glEnable(GL.GL_BLEND);
    gl.glPointSize(POINT_SIZE);
    gl.glLineWidth(LINE_WIDTH);

    // Set the clear color
    gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
  }

  /**
   * Reshapes the rendering context.
   * 
   * @param gl
   *          the low level graphics interface
   * @param glu
   *          the graphics utility interface
   * @param width
   *          the width of the drawable
   * @param height
   *          the height of the drawable
   */
  public synchronized void reshape(GL gl, GLU glu, int width, int height) {
    if (height == 0) {
      height = 1;
    }
    float VECTREX_SCREEN_RATIO = 0.8f;
    float ratio = (float) width / (float) height;
    if (ratio >= VECTREX_SCREEN_RATIO) {
      int dx = (int) (width - (height * VECTREX_SCREEN_RATIO));
      gl.glViewport(dx >> 1, 0, width - dx, height);
    } else {
      int dy = (int) (height - (width / VECTREX_SCREEN_RATIO));
      gl.glViewport(0, dy >> 1, width, height - dy);
    }
    // Set up the orthographic projection, then return to modelview
    gl.glMatrixMode(GL.GL_PROJECTION);
    gl.glLoadIdentity();
    glu.gluOrtho2D(-1d, 1.001d, -1d, 1.001d);
    gl.glMatrixMode(GL.GL_MODELVIEW);
    gl.glLoadIdentity();
  }

  /**
   * Renders the vector layers, older layers dimmer.
   * 
   * @param gl
   *          the low level graphics interface
   */
  public synchronized void render(GL gl) {
    // Clear the buffer
    gl.glClear(GL.GL_COLOR_BUFFER_BIT);
    // overlay grid/floor
    if (drawGrid) {
      renderGrid(gl);
    }

    // Blur FX
    int blur = items.length;
    while (--blur >= 0) {
      // No drawing color set yet
      int lastBrightness = -1;
      float ratio = 1f;
      if (blur > 0) {
        ratio = PERSISTENCE - PERSISTENCE * ((float) blur / items.length);
      }
      List<GfxItem> items = this.items[blur];
      // 1st draw all the points
      gl.glBegin(GL.GL_POINTS);
      for (int i = items.size(); --i >= 0;) {
        GfxItem item = items.get(i);
        if (item.isPoint()) {
          int brightness = item.brightness;
          if (brightness != lastBrightness) {
            float gray = ratio * (brightness / 255f);
            gl.glColor3f(gray, gray, gray);
          }
          gl.glVertex2f(item.x0, item.y0);
        }
      }
      gl.glEnd();
      // 2nd draw all the lines
      gl.glBegin(GL.GL_LINES);
      for (int i = items.size(); --i >= 0;) {
        GfxItem item = items.get(i);
        if (!item.isPoint()) {
          int brightness = item.brightness;
          if (brightness != lastBrightness) {
            lastBrightness = brightness;
            float gray = ratio * (brightness / 255f);
            gl.glColor3f(gray, gray, gray);
          }
          gl.glVertex2f(item.x0, item.y0);
          gl.glVertex2f(item.x1, item.y1);
        }
      }
      gl.glEnd();
    }
  }

  /**
   * Draws a grid onto the screenbuffer
   * 
   * @param gl
   *          The graphics context in which to render
   */
  private void renderGrid(GL gl) {
    gl.glDisable(GL.GL_LINE_SMOOTH);
    // First draw the axes in blue at 75% opacity
    gl.glBegin(GL.GL_LINES);
    gl.glColor4f(0f, 0f, 1f, 0.75f);
    gl.glVertex2f(-1, 0); // Perfect center line
    gl.glVertex2f(1, 0);
    gl.glVertex2f(0, -1); // Perfect center line
    gl.glVertex2f(0, 1);
    gl.glEnd();
    gl.glBegin(GL.GL_LINE_LOOP);
    gl.glColor4f(1f, 1f, 0f, 1f);
    gl.glVertex2f(-1, -1);
    gl.glVertex2f(-1, 1);
    gl.glVertex2f(1, 1);
    gl.glVertex2f(1, -1);
    gl.glEnd();
    gl.glEnable(GL.GL_LINE_SMOOTH);
  }

  private final void renderLayout(GL gl) {
    gl.glColor4f(1f, 1f, 1f, 0.25f);
    gl.glEnable(GL.GL_TEXTURE_2D);
    gl.glBindTexture(GL.GL_TEXTURE_2D, texture);
    gl.glBegin(GL.GL_QUADS);
    // 0,0 is image topleft !!!!
    gl.glTexCoord2f(0, 0);
    gl.glVertex2d(-0.5, -0.5); // top left
    gl.glTexCoord2f(1, 0);
    gl.glVertex2d(0.5, -0.5); // top right
    gl.glTexCoord2f(1, 1);
    gl.glVertex2d(0.5, 0.5); // bottom right
    gl.glTexCoord2f(0, 1);
    gl.glVertex2d(-0.5, 0.5); // bottom left
    gl.glEnd();
    gl.glDisable(GL.GL_TEXTURE_2D);
  }

  private final int loadTexture(GL gl, GLU glu, String filename) {
    int[] texturesArray = new int[1];
    gl.glGenTextures(1, texturesArray);
    int texture = texturesArray[0];
    gl.glBindTexture(GL.GL_TEXTURE_2D, texture);
    try {
      System.out.println("Loading texture [" + filename + "]");
      TextureUtils.makeRGBTexture(gl, glu, filename, GL.GL_TEXTURE_2D, true);
    } catch (Throwable e) {
      System.err.println("ERROR while loading texture [" + filename + "]");
      e.printStackTrace(System.err);
    }
    System.out.println("Texture loaded");
    return texture;
  }

  public synchronized void setLines(List<GfxItem> newItems) {
    List<GfxItem> old = this.items[VECTOR_PERSISTENCE - 1];
    GfxItem.freeItems(old);
    int i = this.items.length;
    while (--i > 0) {
      this.items[i] = this.items[i - 1];
    }
    if (newItems != null) {
      int count = newItems.size();
      for (int j = 0; j < count; j++) {
        old.add(newItems.get(j));
      }
      newItems.clear();
    }
    this.items[0] = old;
  }

  public void setGridDrawn(boolean grid) {
    drawGrid = grid;
  }

  public synchronized void save(DataOutputStream out, boolean raw) throws IOException {
    if (!raw) {
      out.write(HEADER);
    }
    int nbr = this.items[0].size();
    out.writeInt(nbr); GfxItem item;
    for (int i = 0; i < nbr; i++) {
      item = this.items[0].get(i);
      out.writeFloat(item.x0);
      out.writeFloat(item.y0);
      out.writeFloat(item.x1);
      out.writeFloat(item.y1);
      out.writeByte(item.brightness);
      out.writeBoolean(item.isPoint());
    }
  }

  public synchronized boolean load(DataInputStream in, boolean raw) throws IOException {
    GfxItem.freeItems(this.items[0]);
    for (int nbr = in.readInt(); nbr-- > 0;) {
      GfxItem item = GfxItem.newLine(
          in.readFloat(),
          in.readFloat(),
          in.readFloat(),
          in.readFloat(),
          in.readUnsignedByte()
        );
      this.items[0].add(in.readBoolean() ? GfxItem.newPoint(item.x0, item.y0, item.brightness) : item);
    }
    return true;
  }

  private static final byte[] HEADER = "".getBytes();

}
