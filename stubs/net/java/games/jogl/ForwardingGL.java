// Stand-in for JOGL 1 (net.java.games.jogl) on JOGL 2 (com.jogamp.opengl), which does the real drawing.
// Only the members that the project calls are here.
package net.java.games.jogl;

import java.nio.Buffer;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLContext;

/**
 * Forwards each JOGL 1 call to the GL2 of the current context.
 */
class ForwardingGL implements GL {
  /**
   * Each call fetches the context current on the calling thread. In JOGL 2, GLContext.getCurrentGL
   * throws a GLException when no context is current, so these methods work only where a context
   * has been made current.
   */
  private static GL2 gl() {
    return GLContext.getCurrentGL().getGL2();
  }

  public void glBegin(int mode) { gl().glBegin(mode); }
  public void glBindTexture(int target, int texture) { gl().glBindTexture(target, texture); }
  public void glBlendFunc(int sfactor, int dfactor) { gl().glBlendFunc(sfactor, dfactor); }
  public void glCallList(int list) { gl().glCallList(list); }
  public void glClear(int mask) { gl().glClear(mask); }
  public void glClearColor(float red, float green, float blue, float alpha) { gl().glClearColor(red, green, blue, alpha); }
  public void glColor3f(float red, float green, float blue) { gl().glColor3f(red, green, blue); }
  public void glColor4f(float red, float green, float blue, float alpha) { gl().glColor4f(red, green, blue, alpha); }
  public void glDepthMask(boolean flag) { gl().glDepthMask(flag); }
  public void glDisable(int cap) { gl().glDisable(cap); }
  public void glEnable(int cap) { gl().glEnable(cap); }
  public void glEnd() { gl().glEnd(); }
  public void glEndList() { gl().glEndList(); }
  public void glFogf(int pname, float param) { gl().glFogf(pname, param); }
  public void glFogfv(int pname, float[] params) { gl().glFogfv(pname, params, 0); }
  public void glFogi(int pname, int param) { gl().glFogi(pname, param); }
  public int glGenLists(int range) { return gl().glGenLists(range); }
  public void glGenTextures(int n, int[] textures) { gl().glGenTextures(n, textures, 0); }
  public void glHint(int target, int mode) { gl().glHint(target, mode); }
  public void glLineWidth(float width) { gl().glLineWidth(width); }
  public void glLoadIdentity() { gl().glLoadIdentity(); }
  public void glMatrixMode(int mode) { gl().glMatrixMode(mode); }
  public void glNewList(int list, int mode) { gl().glNewList(list, mode); }
  public void glPointSize(float size) { gl().glPointSize(size); }
  public void glTexCoord2f(float s, float t) { gl().glTexCoord2f(s, t); }
  public void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer pixels) {
    gl().glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
  }
  public void glVertex2d(double x, double y) { gl().glVertex2d(x, y); }
  public void glVertex2f(float x, float y) { gl().glVertex2f(x, y); }
  public void glVertex3f(float x, float y, float z) { gl().glVertex3f(x, y, z); }
  public void glViewport(int x, int y, int width, int height) { gl().glViewport(x, y, width, height); }
}
