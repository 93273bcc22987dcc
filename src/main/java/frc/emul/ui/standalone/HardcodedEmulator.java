/*
 * Launches the emulator with system and cartridge ROM paths fixed in code instead of read from a
 * configuration file, then passes that configuration to the inherited run method.
 */
package frc.emul.ui.standalone;

import java.io.IOException;

//***********************************************************
// Emulator launcher
//***********************************************************
public class HardcodedEmulator extends VectrexEmulator
{
  //***********************************************************
  // Main method : let's rock !
  //***********************************************************
  public static void main(String[] params)
          throws IOException {

    // Create emulator configuration
    StandaloneConfig conf = new StandaloneConfig();
    // Setting the ROMs here skips loadConfig, so persistence stays on and the buttons keep the
    // StandaloneConfig field defaults Q, S, W and X.
    conf.setSystemRom("F:/projects/vectrex/(data)/roms/fastboot.rom");
    conf.setCartridgeRom("F:/projects/vectrex/(data)/roms/scramble.bin");

    // Run !
    run(conf);
  }
}
