/*
 * Checks the standalone front end from its inputs alone. StandaloneConfig is fed Properties, and
 * its button key codes, ROM paths and persistence flag are read back. The Swing Controller is
 * driven with synthetic KeyEvents, and its analog, digital and button readings are checked.
 * StandaloneEngine must refuse to run when only a cartridge has been loaded. Each test builds its
 * own objects, so nothing is shared between them.
 */
package frc.emul.ui.standalone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import frc.emul.api.ui.IController;
import frc.emul.api.ui.IDisplay;
import frc.emul.api.ui.IVectrexUI;
import frc.emul.engine.standalone.StandaloneEngine;
import frc.emul.vectrex.swing.Controller;
import frc.emul.vectrex.ui.HeadlessDisplay;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class StandaloneTest {

  /**
   * Gathers the four button key codes in button order, so that a whole mapping can be compared
   * with one assertArrayEquals.
   */
  private static int[] buttons(StandaloneConfig conf) {
    return new int[] {conf.getButton1(), conf.getButton2(), conf.getButton3(), conf.getButton4()};
  }

  @Test
  void configurationMappingsAndHistory() {
    // Mixes upper- and lower-case mappings. The expected codes come from the upper-cased
    // character, so "qwer" must give the same codes as "QWER" would.
    final String[] mappings = {"WXCV", "ZXCV", "AZER", "QSWX", "ASZX", "qwer"};
    for (String mapping : mappings) {
      final Properties p = new Properties();
      p.setProperty(StandaloneConfig.KEY_BUTTONS, mapping);
      final StandaloneConfig conf = new StandaloneConfig();
      conf.loadConfig(p);
      final int[] expected = new int[4];
      for (int i = 0; i < 4; i++) {
        expected[i] = KeyEvent.getExtendedKeyCodeForChar(Character.toUpperCase(mapping.charAt(i)));
      }
      assertArrayEquals(expected, buttons(conf), mapping);
    }

    // Builds a second config whose Properties never set the buttons key. The assertion below
    // expects the default mapping W, X, C, V in that case.
    final StandaloneConfig conf = new StandaloneConfig();
    final Properties p = new Properties();
    // The padded value checks that the system ROM path is trimmed. The cartridge key is left unset
    // and must read back as null.
    p.setProperty(StandaloneConfig.KEY_ROM_SYS, " sys.rom ");
    p.setProperty(StandaloneConfig.KEY_PERSIST_ON, "true");
    // Persistence is switched on but given a size of 0, and it must still count as disabled.
    // Reloading the same Properties with size 5 then enables it, which also shows that loadConfig
    // may be called again on one instance.
    p.setProperty(StandaloneConfig.KEY_PERSIST_SIZE, "0");
    conf.loadConfig(p);
    assertEquals("sys.rom", conf.getSystemRom());
    assertEquals(null, conf.getCartridgeRom());
    assertFalse(conf.isPersistenceEnabled());
    assertArrayEquals(new int[] {KeyEvent.VK_W, KeyEvent.VK_X, KeyEvent.VK_C, KeyEvent.VK_V}, buttons(conf));

    p.setProperty(StandaloneConfig.KEY_PERSIST_SIZE, "5");
    conf.loadConfig(p);
    assertTrue(conf.isPersistenceEnabled());
  }

  @Test
  void controllerKeys() {
    final Canvas source = new Canvas();
    final Controller ctrl = new Controller(source);
    final KeyEvent left = new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
    final KeyEvent up = new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
    // Left gives the most negative analog X, -128, and up gives +127 on Y, so up is the positive
    // direction. Digital X is then just the sign, -1.
    ctrl.keyPressed(left);
    ctrl.keyPressed(up);
    assertEquals(-128, ctrl.getAnalogX());
    assertEquals(127, ctrl.getAnalogY());
    assertEquals(-1, ctrl.getDigitalX());
    // Releasing Right while Left is held must leave X alone. Only releasing the key that set the
    // axis brings it back to 0.
    ctrl.keyReleased(new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
    assertEquals(-128, ctrl.getAnalogX(), "releasing the other way keeps the axis");
    ctrl.keyReleased(new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
    assertEquals(0, ctrl.getAnalogX());

    // Buttons are numbered 0 to 3 and their state is active-low. With all four released the state
    // is 0x0F, and pressing button 2 clears bit 2: 0x0F & ~0x04 = 0x0B. Index 4 is out of range
    // and must raise IllegalArgumentException.
    ctrl.setButtonVirtualKey(2, KeyEvent.VK_E);
    ctrl.keyPressed(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_E, 'e'));
    assertEquals(0x0B, ctrl.getButtonsState());
    assertTrue(ctrl.isButtonPressed(2));
    ctrl.keyReleased(new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_E, 'e'));
    assertEquals(0x0F, ctrl.getButtonsState());
    assertThrows(IllegalArgumentException.class, () -> ctrl.setButtonVirtualKey(4, KeyEvent.VK_A));
  }

  @Test
  void engineRefusesToRunWithoutSystemRom() throws Exception {
    final HeadlessDisplay display = new HeadlessDisplay();
    // The UI offers a headless display and no joysticks. The engine gets only a cartridge, so
    // runVM must throw IllegalStateException, because no system ROM was set. The ROM path is
    // resolved against the working directory.
    final StandaloneEngine engine = new StandaloneEngine(new IVectrexUI() {
      public IDisplay getDisplay() { return display; }
      public IController getJoystick1() { return null; }
      public IController getJoystick2() { return null; }
    });
    engine.loadCartridgeROM(new File("stubs/roms/standin-cart.bin"));
    assertThrows(IllegalStateException.class, engine::runVM);
  }
}
