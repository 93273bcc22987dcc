/*
 * Starts the stand-alone emulator. main picks a configuration file and loads it into a
 * StandaloneConfig. run then builds an engine from that configuration and enters the VM loop.
 * createEngine wires the UI, the standalone engine, the ROM images and the joystick button keys
 * together before run calls runVM.
 */
package frc.emul.ui.standalone;

import frc.emul.api.engine.IEngine;
import frc.emul.api.ui.IVectrexUI;
import frc.emul.engine.standalone.StandaloneEngine;
import frc.emul.vectrex.swing.ISwingController;
import frc.emul.vectrex.ui.VectrexUI;

import java.io.File;
import java.io.IOException;

//***********************************************************
// Emulator launcher
//***********************************************************
public class VectrexEmulator
{
  //***********************************************************
  // Main method : let's rock !
  //***********************************************************
  public static void main(String[] params)
          throws IOException {

    // Load configuration, if available
    String confFileName = StandaloneConfig.CONF_FILENAME;
    // Only a single argument naming an existing file replaces the default vectrex.properties;
    // otherwise the default name is looked up on the class path, then in the working directory.
    if (params.length == 1 && (new File(params[0])).isFile()) {
      confFileName = params[0];
    }
    StandaloneConfig conf = new StandaloneConfig();
    // A missing, unreadable or invalid configuration ends the process inside loadConfig, so run is
    // reached only with usable settings.
    conf.loadConfig(confFileName);

    // Run !
    run(conf);
  }

  //***********************************************************
  // Actually run emulator
  //***********************************************************
  public static void run(StandaloneConfig conf)
          throws IOException {

    // Lower current thread priority
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

    // Create engine
    IEngine engine = createEngine(conf);

    // Run virtual machine !
    engine.runVM();
  }

  //***********************************************************
  // Create engine
  //***********************************************************
  private static IEngine createEngine(StandaloneConfig conf)
          throws IOException {

    // Create UI
    IVectrexUI ui = new VectrexUI(conf.isPersistenceEnabled());

    // Create engine
    IEngine engine = new StandaloneEngine(ui);

    // Load ROM configuration
    engine.loadSystemROM(new File(conf.getSystemRom()));
    // The cartridge is optional because getCartridgeRom returns null for an empty path; the system
    // ROM is loaded without that check.
    if (conf.getCartridgeRom() != null) {
      engine.loadCartridgeROM(new File(conf.getCartridgeRom()));
    }

    // Set properties
    ISwingController ctrl = (ISwingController) (ui.getJoystick1());
    // Indices 0 to 3 take buttons 1 to 4, and the cast above requires the UI's first joystick to
    // be a Swing controller.
    ctrl.setButtonVirtualKey(0, conf.getButton1());
    ctrl.setButtonVirtualKey(1, conf.getButton2());
    ctrl.setButtonVirtualKey(2, conf.getButton3());
    ctrl.setButtonVirtualKey(3, conf.getButton4());

    // OK
    return engine;
  }
}
