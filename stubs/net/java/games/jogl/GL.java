// Stand-in for JOGL 1 (net.java.games.jogl) on JOGL 2 (com.jogamp.opengl), which does the real drawing.
// Only the members that the project calls are here.
package net.java.games.jogl;

import java.nio.Buffer;

import com.jogamp.opengl.GL2;

/**
 * The OpenGL calls of JOGL 1, with the constants of JOGL 2's GL2.
 */
public interface GL {
  int GL_BGR = GL2.GL_BGR;
  int GL_BGRA = GL2.GL_BGRA;
  int GL_BLEND = GL2.GL_BLEND;
  int GL_COLOR_BUFFER_BIT = GL2.GL_COLOR_BUFFER_BIT;
  int GL_COMPILE = GL2.GL_COMPILE;
  int GL_CULL_FACE = GL2.GL_CULL_FACE;
  int GL_DEPTH_TEST = GL2.GL_DEPTH_TEST;
  int GL_FOG = GL2.GL_FOG;
  int GL_FOG_COLOR = GL2.GL_FOG_COLOR;
  int GL_FOG_END = GL2.GL_FOG_END;
  int GL_FOG_MODE = GL2.GL_FOG_MODE;
  int GL_FOG_START = GL2.GL_FOG_START;
  int GL_LIGHTING = GL2.GL_LIGHTING;
  int GL_LINEAR = GL2.GL_LINEAR;
  int GL_LINES = GL2.GL_LINES;
  int GL_LINE_LOOP = GL2.GL_LINE_LOOP;
  int GL_LINE_SMOOTH = GL2.GL_LINE_SMOOTH;
  int GL_LINE_SMOOTH_HINT = GL2.GL_LINE_SMOOTH_HINT;
  int GL_MODELVIEW = GL2.GL_MODELVIEW;
  int GL_NICEST = GL2.GL_NICEST;
  int GL_ONE_MINUS_SRC_ALPHA = GL2.GL_ONE_MINUS_SRC_ALPHA;
  int GL_POINTS = GL2.GL_POINTS;
  int GL_POINT_SMOOTH = GL2.GL_POINT_SMOOTH;
  int GL_POINT_SMOOTH_HINT = GL2.GL_POINT_SMOOTH_HINT;
  int GL_PROJECTION = GL2.GL_PROJECTION;
  int GL_QUADS = GL2.GL_QUADS;
  int GL_RGB = GL2.GL_RGB;
  int GL_RGB8 = GL2.GL_RGB8;
  int GL_SRC_ALPHA = GL2.GL_SRC_ALPHA;
  int GL_TEXTURE_1D = GL2.GL_TEXTURE_1D;
  int GL_TEXTURE_2D = GL2.GL_TEXTURE_2D;
  int GL_TEXTURE_3D = GL2.GL_TEXTURE_3D;
  int GL_UNSIGNED_BYTE = GL2.GL_UNSIGNED_BYTE;
  int GL_UNSIGNED_INT_8_8_8_8_REV = GL2.GL_UNSIGNED_INT_8_8_8_8_REV;

  void glBegin(int mode);
  void glBindTexture(int target, int texture);
  void glBlendFunc(int sfactor, int dfactor);
  void glCallList(int list);
  void glClear(int mask);
  void glClearColor(float red, float green, float blue, float alpha);
  void glColor3f(float red, float green, float blue);
  void glColor4f(float red, float green, float blue, float alpha);
  void glDepthMask(boolean flag);
  void glDisable(int cap);
  void glEnable(int cap);
  void glEnd();
  void glEndList();
  void glFogf(int pname, float param);
  void glFogfv(int pname, float[] params);
  void glFogi(int pname, int param);
  int glGenLists(int range);
  void glGenTextures(int n, int[] textures);
  void glHint(int target, int mode);
  void glLineWidth(float width);
  void glLoadIdentity();
  void glMatrixMode(int mode);
  void glNewList(int list, int mode);
  void glPointSize(float size);
  void glTexCoord2f(float s, float t);
  void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer pixels);
  void glVertex2d(double x, double y);
  void glVertex2f(float x, float y);
  void glVertex3f(float x, float y, float z);
  void glViewport(int x, int y, int width, int height);
}
