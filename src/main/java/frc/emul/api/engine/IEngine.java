package frc.emul.api.engine;

import java.io.File;
import java.io.IOException;

/**
 * Runs the virtual machine.
 */
public interface IEngine {

	/**
	 * Loads the system ROM.
	 * @param aRom The ROM file.
	 */
	void loadSystemROM(File aRom) throws IOException;

	/**
	 * Loads the cartridge ROM.
	 * @param aRom The ROM file (null to remove the cartridge).
	 */
	void loadCartridgeROM(File aRom) throws IOException;

	/**
	 * Runs the virtual machine.
	 */
	void runVM();
}
