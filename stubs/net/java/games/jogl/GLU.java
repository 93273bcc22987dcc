// Stand-in for JOGL 1 (net.java.games.jogl) on JOGL 2 (com.jogamp.opengl), which does the real drawing.
// Only the members that the project calls are here.
package net.java.games.jogl;

/**
 * JOGL 2's GLU, which has gluOrtho2D and gluBuild2DMipmaps.
 */
public class GLU extends com.jogamp.opengl.glu.GLU {
}
