// Stand-in for JOGL 1 (net.java.games.jogl) on JOGL 2 (com.jogamp.opengl), which does the real drawing.
// Only the members that the project calls are here.
package net.java.games.jogl;

/**
 * What a JOGL 1 listener draws on.
 */
public interface GLDrawable {
  GL getGL();

  GLU getGLU();
}
