/*
 * Loads an image from a file path or, failing that, a classpath resource, flips it vertically and
 * uploads its pixels as an OpenGL texture. makeRGBTexture calls openImage, which falls back to
 * getResource; the upload goes to whatever texture the caller has bound to the target. Images that
 * are not 3-byte BGR, custom, or int RGB/ARGB are rejected with an exception.
 */
package frc.emul.vectrex.ui.opengl;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import net.java.games.jogl.GL;
import net.java.games.jogl.GLU;

public class TextureUtils {

  public static final URL getResource(String filename) {
    return TextureUtils.class.getResource(filename);
  }

  public static final BufferedImage openImage(String fileName) throws Exception {
    File asFile = new File(fileName);
    URL asURL = null;
    // A file on disk wins; the resource lookup happens only when no file exists at that path, and
    // a missing resource ends in an IOException.
    if (!asFile.exists()) {
      asURL = getResource(fileName);
      if (asURL == null) {
        throw new IOException("Could not open the image [" + fileName + "]");
      }
    }
    BufferedImage img;
    try {
      img = (asURL == null ? ImageIO.read(asFile) : ImageIO.read(asURL));
    } catch (Exception e) {
      throw new RuntimeException("Error while loading the image [" + fileName + "]", e);
    }
    // Flip the image vertically, as OpenGL expects the first row at the bottom
    AffineTransform tx = AffineTransform.getScaleInstance(1.0, -1.0);
    // The translate after the scale maps y to height - y, so for a 100-row image y=0 lands at 100
    // and y=100 at 0.
    tx.translate(0.0, -img.getHeight());
    AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
    img = op.filter(img, null);

    return img;
  }

  public static final void makeRGBTexture(GL gl, GLU glu, String file, int target, boolean mipmapped) throws Exception {
    BufferedImage img = openImage(file);
    ByteBuffer dest = null;
    int format = GL.GL_RGB, type = GL.GL_UNSIGNED_BYTE;
    switch (img.getType()) {
      case BufferedImage.TYPE_3BYTE_BGR:
        // This case falls through into the byte copy; TYPE_CUSTOM reaches it keeping GL_RGB, and
        // the cast needs a byte-backed raster.
        format = GL.GL_BGR;
      case BufferedImage.TYPE_CUSTOM:
        byte[] data = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        dest = ByteBuffer.allocateDirect(data.length);
        dest.order(ByteOrder.nativeOrder());
        dest.put(data, 0, data.length);
        break;
      case BufferedImage.TYPE_INT_ARGB:
      case BufferedImage.TYPE_INT_RGB:
        // One native-order int per pixel, alpha (or nothing) in the high byte and blue in the low one
        format = GL.GL_BGRA;
        type = GL.GL_UNSIGNED_INT_8_8_8_8_REV;
        int[] idata = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        // Four bytes per int pixel, so a 64x64 image takes 16384 bytes.
        dest = ByteBuffer.allocateDirect(idata.length * 4);
        dest.order(ByteOrder.nativeOrder());
        dest.asIntBuffer().put(idata, 0, idata.length);
        break;
      default:
        throw new Exception("Unsupported image type \"" + img.getType() + "\" for image [" + file + "]");
    }
    // The mipmapped path builds every level with an RGB8 internal format, so alpha is not kept;
    // otherwise only level 0 is loaded.
    if (mipmapped) {
      glu.gluBuild2DMipmaps(target, GL.GL_RGB8, img.getWidth(), img.getHeight(), format, type, dest);
    } else {
      gl.glTexImage2D(target, 0, GL.GL_RGB, img.getWidth(), img.getHeight(), 0, format, type, dest);
    }
  }

}
