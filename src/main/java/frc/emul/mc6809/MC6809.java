package frc.emul.mc6809;

import frc.emul.api.Execution;
import frc.emul.api.IAddressBinder;
import frc.emul.api.ILogger;
import frc.emul.api.IMemory;
import frc.emul.api.IRawCPU;
import frc.emul.api.ISimulator;
import frc.emul.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * THOMSON MC6809 Raw Processor emulation class.
 */
public class MC6809 implements IRawCPU {
  /**
   * Construction.
   * 
   * @param freq CPU frequency
   * @param undocumentedInstructions Use undocumented instructions
   */
  public MC6809(float freq, boolean undocumentedInstructions) {
    this.freq = freq;
    this.regs = new Regs();
    this.simulator = new MC6809Sim(this);
    this.instructions = new Instructions(simulator.getClass(), undocumentedInstructions);
  }

  @Override
  public ILogger getLogger() {
    if (logger == null) {
      logger = new MC6809Logger(this);
    }

    return logger;
  }

  @Override
  public void setMemory(IMemory memory, IAddressBinder binder) {
    this.mem = memory;
    this.binder = binder;
  }

  @Override
  public IMemory getMemory() { return mem; }

  @Override
  public IAddressBinder getBinder() { return binder; }

  @Override
  public ISimulator getSimulator() { return simulator; }

  @Override
  public Instruction getCurrentInstruction() {
    return instructions.fetch(mem, regs.PC());
  }

  @Override
  public void reset() {
    simulator.reset();
  }

  @Override
  public final int getCurrentPC() { return regs.PC(); }

  @Override
  public boolean save(DataOutputStream out, boolean raw) throws IOException {
    if (! raw) {
      out.write(HEADER);
    }

    out.writeLong(cycles);

    if (! regs.save(out, raw)) {
      return false;
    }

    return simulator.save(out, raw);
  }

  @Override
  public boolean load(DataInputStream in, boolean raw) throws IOException {
    if (! raw) {
      if (! Utils.checkHeader(in, HEADER)) {
        return false;
      }
    }

    cycles = in.readLong();

    if (! regs.load(in, raw)) {
      return false;
    }
    
    return simulator.load(in, raw);
  }

  /*----------------------------------------------------*/
  /* Vintage computer functions                         */
  /*----------------------------------------------------*/
  
  /**
   * Get the registers values.
   * 
   * @return The registers
   */
  public Regs getRegisters() { return regs; }
  
  /**
   * Get the CPU cycles counter.
   * 
   * @return The CPU cycles counter
   */
  public long getCycles() { return cycles; }
  
  /**
   * Get the CPU frequency.
   * 
   * @return The CPU frequency
   */
  public float getFrequency() { return freq; }
  
  public void setCycles(long cycles) {
    this.cycles = cycles;
  }

  public void advanceCycles(int nbr) {
    cycles += nbr;
  }
  
  /**
   * Initialise the simulator with the current address binder.
   */
  public final void initialise() {
    simulator.initialise(binder);
  }
  
  /**
   * Get the last error encountered (if any).
   * 
   * @return The last encountered error
   */
  public Exception getLastError() { return simulator.getLastError(); }
  
  /**
   * Run one CPU instruction.
   * 
   * @return The execution status
   */
  public final Execution step() {
    Execution result;

    try {
      Instruction inst = instructions.fetch(mem, regs.PC());
      result = simulator.execute(inst);
    }
    catch (Exception e) {
      e.printStackTrace(System.err);
      return Execution.FATAL_ERR;
    }

    if (result == Execution.FATAL_ERR) {
      simulator.getLastError().printStackTrace(System.err);
    }
    else if (result == Execution.ILLEGAL) {
      StringBuffer sb = new StringBuffer("*** ILLEGAL instruction at ");
      int pc = regs.PC();

      Utils.hex(4, pc, sb).append(" : [");

      for (int i = 0; i < 8; i++) {
        Utils.hex(2, mem.readU8(pc + i), sb.append(' '));
      }

      System.out.println(sb.append(" ]").toString());
    }
    
    return result;
  }
  
  /*------------------------------------------------------------------------*/

  /** File header */
  private static final byte[] HEADER = "".getBytes();

  /** CPU frequency */
  private final transient float freq;
  /** CPU cycles counter */
  private long cycles;
  /** Processor registers */
  private final transient Regs regs;
  /** Instructions simulator */
  private final transient ISimulator simulator;
  /** All instructions */
  private final transient Instructions instructions;
  /** CPU attached memory */
  private transient IMemory mem;
  /** CPU address binder */
  private transient IAddressBinder binder;
  /** Associated logger */
  private transient ILogger logger;
}
