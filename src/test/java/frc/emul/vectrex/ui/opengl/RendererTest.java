/*
 * Tests the OpenGL renderers with no real GL. A dynamic Proxy implements GL, records the name of
 * every call, keeps the arguments of the last glTexImage2D, and answers 0 to int-returning calls
 * and null to the rest. Through it the fast-blur listener is checked to issue vertices,
 * JoglListener to save and reload a frame of GfxItems, and TextureUtils to upload pixels with the
 * right format and type, once for a 3-byte BGR PNG and once for a 32-bit BMP.
 */
package frc.emul.vectrex.ui.opengl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import frc.emul.vectrex.ui.GfxItem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.java.games.jogl.GL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RendererTest {
  /** Names of the GL calls made, and the arguments of the last glTexImage2D. */
  private final List<String> calls = new ArrayList<>();
  /**
   * Indexes into upload follow glTexImage2D's parameter order: 6 is the format, 7 the type and 8
   * the pixel buffer.
   */
  private Object[] upload;

  private final GL gl = (GL) Proxy.newProxyInstance(GL.class.getClassLoader(), new Class<?>[] {GL.class},
      (proxy, method, args) -> {
        calls.add(method.getName());
        if (method.getName().equals("glTexImage2D")) {
          upload = args;
        }
        // A proxy handler that returns null for a primitive int return type makes the call throw
        // NullPointerException, so int calls such as glGenLists get 0.
        return method.getReturnType() == int.class ? 0 : null;
      });

  /**
   * One line and one point with different brightness values, so that a reload can tell the two
   * kinds and their fields apart.
   */
  private static List<GfxItem> frame() {
    final List<GfxItem> items = new ArrayList<>();
    items.add(GfxItem.newLine(0f, 0f, 0.5f, 0.5f, 100));
    items.add(GfxItem.newPoint(-0.5f, 0.25f, 200));
    return items;
  }

  @Test
  void fastBlurDrawsTheItemsItWasBuiltWith() {
    final JoglListenerFastBlur renderer = new JoglListenerFastBlur(frame());
    // init is passed null as its second argument. Only the presence of a glVertex3f call is
    // checked, not what it draws.
    renderer.init(gl, null);
    renderer.render(gl);
    assertTrue(calls.contains("glVertex3f"));
  }

  @Test
  void savedFrameLoadsBackWithItsPoints() throws Exception {
    final ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // The list handed to the constructor is what save writes and what load fills. The second
    // listener starts empty and must end with both items in their original order.
    new JoglListener(frame()).save(new DataOutputStream(saved), true);
    final List<GfxItem> loaded = new ArrayList<>();
    new JoglListener(loaded).load(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())), true);
    assertEquals(2, loaded.size());
    assertFalse(loaded.get(0).isPoint());
    assertEquals(0.5f, loaded.get(0).x1);
    assertTrue(loaded.get(1).isPoint());
    assertEquals(-0.5f, loaded.get(1).x0);
    assertEquals(200, loaded.get(1).brightness);
  }

  @Test
  void texturesDeclareTheirPixelLayout(@TempDir Path dir) throws Exception {
    // A red then a blue pixel, as three bytes each
    final BufferedImage bgr = new BufferedImage(2, 1, BufferedImage.TYPE_3BYTE_BGR);
    // setRGB takes 0xRRGGBB. TYPE_3BYTE_BGR stores each pixel as blue, green, red, so the red of
    // the first pixel is byte 2 of the uploaded buffer.
    bgr.setRGB(0, 0, 0xFF0000);
    bgr.setRGB(1, 0, 0x0000FF);
    final Path png = dir.resolve("bgr.png");
    ImageIO.write(bgr, "png", png.toFile());
    TextureUtils.makeRGBTexture(gl, null, png.toString(), GL.GL_TEXTURE_2D, false);
    assertEquals(GL.GL_BGR, upload[6]);
    assertEquals(GL.GL_UNSIGNED_BYTE, upload[7]);
    assertEquals(0xFF, ((ByteBuffer) upload[8]).get(2) & 0xFF, "red of the first pixel");

    // The same pixels as a 32-bit BMP, which reads back as one int per pixel
    final ByteBuffer bmp = ByteBuffer.allocate(14 + 40 + 8).order(ByteOrder.LITTLE_ENDIAN);
    // Builds a 14-byte file header (BM, a total size of 62, a reserved word, and pixel data at
    // offset 54) and a 40-byte info header. The info header gives width 2, height 1, one plane, 32
    // bits per pixel, no compression and an image size of 8, followed by four zero ints. Then come
    // the two pixels as little-endian ints.
    bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(14 + 40);
    bmp.putInt(40).putInt(2).putInt(1).putShort((short) 1).putShort((short) 32).putInt(0).putInt(8);
    bmp.putInt(0).putInt(0).putInt(0).putInt(0);
    bmp.putInt(0xFF0000).putInt(0x0000FF);
    final Path file = dir.resolve("rgb.bmp");
    Files.write(file, bmp.array());
    TextureUtils.makeRGBTexture(gl, null, file.toString(), GL.GL_TEXTURE_2D, false);
    assertEquals(GL.GL_BGRA, upload[6]);
    assertEquals(GL.GL_UNSIGNED_INT_8_8_8_8_REV, upload[7]);
    // Such an image is uploaded as BGRA with UNSIGNED_INT_8_8_8_8_REV, which packs a pixel into
    // one int as 0xAARRGGBB. Read in native order with the top byte masked off, pixel 0 gives
    // 0xFF0000 and pixel 1 gives 0x0000FF.
    final ByteBuffer pixels = ((ByteBuffer) upload[8]).order(ByteOrder.nativeOrder());
    assertEquals(0xFF0000, pixels.getInt(0) & 0xFFFFFF, "red of the first pixel");
    assertEquals(0x0000FF, pixels.getInt(4) & 0xFFFFFF);
  }
}
