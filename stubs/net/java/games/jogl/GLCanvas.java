// Stand-in for JOGL 1 (net.java.games.jogl) on JOGL 2 (com.jogamp.opengl), which does the real drawing.
// Only the members that the project calls are here.
package net.java.games.jogl;

import com.jogamp.opengl.GLAutoDrawable;

/**
 * JOGL 2's AWT canvas, calling JOGL 1 listeners.
 */
public class GLCanvas extends com.jogamp.opengl.awt.GLCanvas {
  private final GLDrawable jogl1Drawable = new GLDrawable() {
    private final GL gl = new ForwardingGL();
    private final GLU glu = new GLU();

    public GL getGL() {
      return gl;
    }

    public GLU getGLU() {
      return glu;
    }
  };

  public GLCanvas(GLCapabilities capabilities) {
    super(capabilities);
  }

  public void addGLEventListener(final GLEventListener listener) {
    addGLEventListener(new com.jogamp.opengl.GLEventListener() {
      public void init(GLAutoDrawable drawable) {
        listener.init(jogl1Drawable);
      }

      public void dispose(GLAutoDrawable drawable) {
      }

      public void display(GLAutoDrawable drawable) {
        listener.display(jogl1Drawable);
      }

      public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        listener.reshape(jogl1Drawable, x, y, width, height);
      }
    });
  }
}
