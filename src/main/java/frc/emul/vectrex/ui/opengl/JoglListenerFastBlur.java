package frc.emul.vectrex.ui.opengl;

import frc.emul.vectrex.ui.GfxItem;

import java.util.List;

import net.java.games.jogl.GL;
import net.java.games.jogl.GLDrawable;
import net.java.games.jogl.GLEventListener;
import net.java.games.jogl.GLU;

/**
 * JOGL OpenGL renderer.<br>
 * The JoglListenerFastBlur offers a visual direct view of the vector-screen,
 * fading older frames through fogged display lists. <br>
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
public class JoglListenerFastBlur implements GLEventListener, IJoglRenderer {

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

  /**
   * Fog end distance of the newest layer.<br>
   * Lies a little outside the normal scope, so the newest layer is fogged least.
   */
  private static final float FOG_AT_FIRST = 1.3f;

  /**
   * Fog end distance of the oldest layer.
   */
  private static final float FOG_AT_LAST = 1f;

  private int texture;
  private boolean drawGrid;

  public JoglListenerFastBlur(List<GfxItem> items) {
    this.items = items;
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

  protected void initDisplayLists(GL gl) {
    // Create the independent lists
    glListsBase = gl.glGenLists(VECTOR_PERSISTENCE);
    glLists = new int[VECTOR_PERSISTENCE];
    fogEnds = new float[VECTOR_PERSISTENCE];
    float dFog = FOG_AT_LAST - FOG_AT_FIRST;
    int i = VECTOR_PERSISTENCE;
    while (--i >= 0) {
      glLists[i] = glListsBase + i;
      fogEnds[i] = FOG_AT_LAST - dFog * (VECTOR_PERSISTENCE - 1 - i) / (float) (VECTOR_PERSISTENCE - 1);
    }
    // Prints the fog end of each layer
    for (i = 0; i < VECTOR_PERSISTENCE; i++) {
      System.out.println(fogEnds[i]);
    }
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

    float[] fogcolor = new float[] { 0f, 0f, 0f, 1f };
    gl.glFogfv(GL.GL_FOG_COLOR, fogcolor);
    // Linear fall-off
    gl.glFogi(GL.GL_FOG_MODE, GL.GL_LINEAR);
    // Fog starts at the viewer
    gl.glFogf(GL.GL_FOG_START, 0f);
    // Default end of fog, set per layer while rendering
    gl.glFogf(GL.GL_FOG_END, 1f);

    // Create the independent lists
    initDisplayLists(gl);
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
   * Renders the older layers through fog and records the latest lines into a
   * new display list.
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

    if (items != null) {
      // Fast blur trick : map up to VECTOR_PERSISTENCE buffers on top of the regular lines layer
      // moving each layer slow away in the dark

      int glActiveList = glLists[VECTOR_PERSISTENCE - 1];

      // Move the various"layers" back into the dark

      gl.glEnable(GL.GL_FOG);

      int i = VECTOR_PERSISTENCE;
      //Move VECTOR_PERSISTENCE lists with independent fogEnd's
      while (--i > 0) {
        gl.glFogf(GL.GL_FOG_END, fogEnds[i]);
        int list = glLists[i - 1];
        glLists[i] = list;
        gl.glCallList(list);
      }

      gl.glDisable(GL.GL_FOG);

      //Reset the active list
      glLists[0] = glActiveList;

      //Over write last list
      gl.glNewList(glActiveList, GL.GL_COMPILE);

      // Create new layer with latest lines
      renderItems(gl, items);

      gl.glEndList();
    }
  }

  protected static void renderItems(GL gl, List<GfxItem> items) {
    // No drawing color set yet
    int lastBrightness = -1;
    // 1st draw all the points
    gl.glBegin(GL.GL_POINTS);
    for (int i = items.size(); --i >= 0;) {
      GfxItem item = items.get(i);
      if (item.isPoint()) {
        int brightness = item.brightness;
        if (brightness != lastBrightness) {
          float gray = (brightness / 255f);
          gl.glColor3f(gray, gray, gray);
        }
        gl.glVertex3f(item.x0, item.y0, 0.99F);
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
          float gray = (brightness / 255f);
          gl.glColor3f(gray, gray, gray);
        }
        gl.glVertex3f(item.x0, item.y0, 0.99F);
        gl.glVertex3f(item.x1, item.y1, 0.99F);
      }
    }
    gl.glEnd();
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
    items = newItems;
  }

  public void setGridDrawn(boolean grid) {
    drawGrid = grid;
  }

  /** OpenGL display list handles, one per vector layer. */
  int glListsBase = -1;
  int[] glLists;

  /** Fog end distance for each layer. */
  float[] fogEnds;

  /**
   * Number of vector layers kept for the persistence effect.
   */
  public static final int VECTOR_PERSISTENCE = 20;

  /**
   * Intensity factor of the older layers.
   */
  public static final float PERSISTENCE = 0.25f;

  /** Latest lines to draw. */
  private List<GfxItem> items;

  private static final byte[] HEADER = "".getBytes();

}
