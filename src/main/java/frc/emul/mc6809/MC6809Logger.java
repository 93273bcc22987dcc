package frc.emul.mc6809;

import frc.emul.api.ILogger;
import frc.emul.util.Utils;

/** 
 * THOMSON MC6809 Raw Processor logging utility class. 
 */
public class MC6809Logger implements ILogger {
  public MC6809Logger(MC6809 cpu) {
    this.cpu = cpu;
  }

  @Override
  public void trace(String msg) {
    System.out.println("[" + Utils.HEX(4, cpu.getCurrentPC()) + "] " + msg);
  }

  /** Associated CPU */
  private final MC6809 cpu;
}
