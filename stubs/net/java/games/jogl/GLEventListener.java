// Stand-in for JOGL 1 (net.java.games.jogl) on JOGL 2 (com.jogamp.opengl), which does the real drawing.
// Only the members that the project calls are here.
package net.java.games.jogl;

import java.util.EventListener;

/**
 * The JOGL 1 drawing callbacks.
 */
public interface GLEventListener extends EventListener {
  void init(GLDrawable drawable);

  void display(GLDrawable drawable);

  void reshape(GLDrawable drawable, int x, int y, int width, int height);

  void displayChanged(GLDrawable drawable, boolean modeChanged, boolean deviceChanged);
}
