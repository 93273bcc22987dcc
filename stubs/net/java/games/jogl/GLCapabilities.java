// Stand-in for JOGL 1 (net.java.games.jogl) on JOGL 2 (com.jogamp.opengl), which does the real drawing.
// Only the members that the project calls are here.
package net.java.games.jogl;

import com.jogamp.opengl.GLProfile;

/**
 * Capabilities of the GL2 profile.
 */
public class GLCapabilities extends com.jogamp.opengl.GLCapabilities {
  public GLCapabilities() {
    super(GLProfile.get(GLProfile.GL2));
  }
}
