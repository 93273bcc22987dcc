// Stand-in for JOGL 1 (net.java.games.jogl) on JOGL 2 (com.jogamp.opengl), which does the real drawing.
// Only the members that the project calls are here.
package net.java.games.jogl;

/**
 * Creates the canvases.
 */
public class GLDrawableFactory {
  private static final GLDrawableFactory FACTORY = new GLDrawableFactory();

  public static GLDrawableFactory getFactory() {
    return FACTORY;
  }

  public GLCanvas createGLCanvas(GLCapabilities capabilities) {
    return new GLCanvas(capabilities);
  }
}
