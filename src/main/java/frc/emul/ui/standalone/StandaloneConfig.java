/*
 * Holds the stand-alone emulator's settings: ROM file paths, the persistence switch and history
 * size, and the four joystick button key codes. Values start from the field defaults. They can be
 * overwritten from a properties file found on the class path or the file system, or set directly
 * through the setters, and the launcher then reads them through the getters. Unreadable or invalid
 * configuration ends the process with status -1 rather than throwing.
 */
package frc.emul.ui.standalone;

import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

//***********************************************************
// Configuration for stand-alone emulator
//***********************************************************
public class StandaloneConfig
{
  //***********************************************************
  // Load configuration from a file
  //***********************************************************
  public void loadConfig(String file) {
    
    // No configuration ?
    if (file == null || file.length() == 0) {
      // A null or empty name leaves every setting at its current value and is not treated as an
      // error.
      return;
    }
    
    // Load properties
    Properties p = new Properties();
    try {
      // The class path is tried first, so a resource of that name is used even when a same-named
      // file exists on disk; getResourceAsStream returns null when nothing is found, which leads
      // to the file-system fallback.
      InputStream in = null;

      // First, try to load from class path
      try {
        in = Thread.currentThread().getContextClassLoader().
                getResourceAsStream(file);
      } catch (Exception ex) {
        // Not in class path
      }

      // Next, try to load from normal path
      if (in == null) {
        in = new FileInputStream(file);
      }

      // The inner finally closes the stream even when parsing fails, and the outer catch still
      // receives the IOException.
      try {
        p.load(in);
      } finally {
        in.close();
      }
    } catch (IOException ex1) {
      // Any I/O failure, including a FileNotFoundException from the file-system fallback, stops
      // the process instead of continuing with defaults.
      System.err.println("*** Error while loading configuration file [" + file + "], aborting!");
      ex1.printStackTrace(System.err);
      System.exit(-1);
    }

    // Load configuration from properties
    loadConfig(p);
  }
  
  //***********************************************************
  // Load configuration from properties
  //***********************************************************
  public void loadConfig(Properties p) {
    
    // Each key falls back to the current field value, so an absent key keeps the default or an
    // earlier setting; trim drops surrounding spaces left in the property value.
    prop_system = p.getProperty(KEY_ROM_SYS, prop_system).trim();
    prop_cartridge = p.getProperty(KEY_ROM_CART, prop_cartridge).trim();
    // parseBoolean gives true only for "true" in any letter case, so any other text turns
    // persistence off.
    prop_persistence = Boolean.parseBoolean(p.getProperty(KEY_PERSIST_ON, Boolean.toString(prop_persistence)));
    try {
      prop_persis_size = Integer.parseInt(p.getProperty(KEY_PERSIST_SIZE, Integer.toString(prop_persis_size)));
      // A zero or negative history, e.g. PERSISTENCE.HISTORY=0 or -5, forces persistence off and
      // stores 0, whatever PERSISTENCE.ENABLED says.
      if (prop_persis_size <= 0) {
        prop_persistence = false;
        prop_persis_size = 0;
      }
    } catch (NumberFormatException e) {
      System.err.println("*** configuration file : invalid number specified for key " + KEY_PERSIST_SIZE);
      System.exit(-1);
    }
    // The layout is upper-cased, so "azer" selects AZER; without the key it defaults to WXCV, not
    // to the field defaults Q, S, W, X.
    String btns = p.getProperty(KEY_BUTTONS, "WXCV").trim().toUpperCase();
    // Each supported four-letter layout assigns buttons 1 to 4 to its letters in order.
    if (btns.equals("WXCV")) {
      prop_btn1 = KeyEvent.VK_W;
      prop_btn2 = KeyEvent.VK_X;
      prop_btn3 = KeyEvent.VK_C;
      prop_btn4 = KeyEvent.VK_V;
    } else if (btns.equals("ZXCV")) {
      prop_btn1 = KeyEvent.VK_Z;
      prop_btn2 = KeyEvent.VK_X;
      prop_btn3 = KeyEvent.VK_C;
      prop_btn4 = KeyEvent.VK_V;
    } else if (btns.equals("AZER")) {
      prop_btn1 = KeyEvent.VK_A;
      prop_btn2 = KeyEvent.VK_Z;
      prop_btn3 = KeyEvent.VK_E;
      prop_btn4 = KeyEvent.VK_R;
    } else if (btns.equals("QSWX")) {
      prop_btn1 = KeyEvent.VK_Q;
      prop_btn2 = KeyEvent.VK_S;
      prop_btn3 = KeyEvent.VK_W;
      prop_btn4 = KeyEvent.VK_X;
    } else if (btns.equals("ASZX")) {
      prop_btn1 = KeyEvent.VK_A;
      prop_btn2 = KeyEvent.VK_S;
      prop_btn3 = KeyEvent.VK_Z;
      prop_btn4 = KeyEvent.VK_X;
    } else if (btns.equals("QWER")) {
      prop_btn1 = KeyEvent.VK_Q;
      prop_btn2 = KeyEvent.VK_W;
      prop_btn3 = KeyEvent.VK_E;
      prop_btn4 = KeyEvent.VK_R;
    } else {
      // Any other layout string ends the process with status -1.
      System.err.println("*** configuration file : unsupported key mapping \"" + btns + "\"");
      System.exit(-1);
    }
  }
  
  //***********************************************************
  // Set system ROM file
  //***********************************************************
  public void setSystemRom(String file) {
    prop_system = file;
  }
  
  //***********************************************************
  // Set cartridge ROM file
  //***********************************************************
  public void setCartridgeRom(String file) {
    prop_cartridge = file;
  }
  
  //***********************************************************
  // Return system ROM file
  //***********************************************************
  public String getSystemRom() {
    // An empty path is reported as null, which is how callers learn that no ROM is configured; the
    // cartridge getter follows the same rule.
    return ("".equals(prop_system) ? null : prop_system);
  }
  
  //***********************************************************
  // Return cartridge ROM file
  //***********************************************************
  public String getCartridgeRom() {
    return ("".equals(prop_cartridge) ? null : prop_cartridge);
  }
  
  //***********************************************************
  // Return button mappings
  //***********************************************************
  public int getButton1() {
    // Holds a java.awt.event.KeyEvent virtual key code, which the launcher assigns to joystick
    // button index 0; the other three getters feed indices 1 to 3.
    return prop_btn1;
  }
  
  //***********************************************************
  // Return button mappings
  //***********************************************************
  public int getButton2() {
    return prop_btn2;
  }
  
  //***********************************************************
  // Return button mappings
  //***********************************************************
  public int getButton3() {
    return prop_btn3;
  }
  
  //***********************************************************
  // Return button mappings
  //***********************************************************
  public int getButton4() {
    return prop_btn4;
  }

  //***********************************************************
  // Return state of persistence
  //***********************************************************
  public boolean isPersistenceEnabled() {
    return prop_persistence;
  }
    
  // ROM system configuration
  String prop_system = "";
  String prop_cartridge = "";
  
  // Persistence management
  boolean prop_persistence = true;
  /**
   * Only loadConfig reads or changes this value, and a non-positive value also clears
   * prop_persistence.
   */
  int prop_persis_size = 20;
  
  // Mapped keys
  int prop_btn1 = KeyEvent.VK_Q;
  int prop_btn2 = KeyEvent.VK_S;
  int prop_btn3 = KeyEvent.VK_W;
  int prop_btn4 = KeyEvent.VK_X;
  
  // Configuration file
  public static final String CONF_FILENAME = "vectrex.properties";
  
  // Property keys
  public static final String KEY_ROM_SYS = "ROM.SYSTEM";
  /**
   * These are the names used in the properties file, e.g. ROM.CARTRIDGE=game.bin sets the
   * cartridge path and KEY.BUTTONS=ZXCV selects a layout.
   */
  public static final String KEY_ROM_CART = "ROM.CARTRIDGE";
  public static final String KEY_PERSIST_ON = "PERSISTENCE.ENABLED";
  public static final String KEY_PERSIST_SIZE = "PERSISTENCE.HISTORY";
  public static final String KEY_BUTTONS = "KEY.BUTTONS";
}
