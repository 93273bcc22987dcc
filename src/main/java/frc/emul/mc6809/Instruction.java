package frc.emul.mc6809;

import frc.emul.api.IInstruction;
import frc.emul.util.Utils;

import java.lang.reflect.Method;

/**
 * One MC6809 instruction: its opcode (with page prefix), name, addressing mode, operand,
 * base cycles and the simulator method that executes it.
 */
public class Instruction implements IInstruction {
  public Instruction(int opcode, String name, Mode mode, Operand op, int cycles, boolean documented, Method execMethod) {
    this.opcode = opcode;
    this.name = name;
    this.mode = mode;
    this.op = op;
    this.cycles = cycles;
    this.documented = documented;
    this.execMethod = execMethod;
  }

  public int getOpcode() { return opcode; }

  public String getName() { return name; }

  public Mode getMode() { return mode; }

  public Operand getOp() { return op; }

  public int getBaseCycles() { return cycles; }

  public boolean isDocumented() { return documented; }

  /** @return True if not prefixed */
  public boolean isPage0() { return (opcode & 0xFF00) == 0; }

  /** @return True if prefixed with $10 */
  public boolean isPage1() { return (opcode & 0xFF00) == 0x1000; }

  /** @return Number of opcode bytes (1 or 2) */
  public int getOpcodeLen() { return isPage0() ? 1 : 2; }

  /** @return True if the operand is an 8-bit register */
  public boolean isTargetReg8() { return Regs.isReg8Bits(op); }

  @Override
  public String toString() {
    return name + " ($" + Utils.HEX(isPage0() ? 2 : 4, opcode) + ", " + mode + ")";
  }

  /** Instruction execution method */
  final Method execMethod;

  private final int opcode;
  private final String name;
  private final Mode mode;
  private final Operand op;
  private final int cycles;
  private final boolean documented;
}
