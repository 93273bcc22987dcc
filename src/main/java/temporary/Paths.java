/*
 * Defines fixed path constants, deriving the output, ROM, disassembly and cartridge locations by
 * concatenating onto two root directories.
 */
package temporary;

public interface Paths {
  final static String PRJ_DIR = "F:/projects/Vectrex/Vectrex Emulation/";

  final static String BASE_DIR = "F:/projects/vectrex/(data)/";
  /**
   * Each root ends in a slash, so suffixes append directly without adding a separator.
   */
  final static String OUT_DIR = BASE_DIR + "out/";
  final static String BIOS_DIR = BASE_DIR + "roms/";
  final static String DASM_DIR = PRJ_DIR + "bios/dasm/";
  final static String PROPS_DIR = PRJ_DIR + "bios/dasm.properties/";
  final static String FILENAME_ROM = BIOS_DIR + "fastboot.rom";
  final static String FILENAME_SAVE = OUT_DIR + "dump.bin";
  final static String FILENAME_CART = BIOS_DIR + "scramble.bin";
  
}
