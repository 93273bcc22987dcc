package frc.emul.mc6809;

import frc.emul.mc6809.dasm.IDasmRegs;
import frc.emul.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MC6809 registers: A, B (D = A:B), DP, CC, X, Y, U, S and PC, each kept to its width.
 * As IDasmRegs, the live values are those at the instruction being decoded.
 */
public class Regs implements IDasmRegs {
  /** CC flags */
  private static final int CC_E = 0x80, CC_F = 0x40, CC_H = 0x20, CC_I = 0x10,
                           CC_N = 0x08, CC_Z = 0x04, CC_V = 0x02, CC_C = 0x01;

  /** Registers values */
  private int a, b, dp, cc, x, y, u, s, pc;

  public int A()  { return a; }
  public int B()  { return b; }
  public int D()  { return (a << 8) | b; }
  public int DP() { return dp; }
  public int CC() { return cc; }
  public int X()  { return x; }
  public int Y()  { return y; }
  public int U()  { return u; }
  public int S()  { return s; }
  public int PC() { return pc; }

  public void setA(int value)  { a = value & 0xFF; }
  public void setD(int value)  { a = (value >> 8) & 0xFF; b = value & 0xFF; }
  public void setDP(int value) { dp = value & 0xFF; }
  public void setCC(int value) { cc = value & 0xFF; }
  public void setX(int value)  { x = value & 0xFFFF; }
  public void setS(int value)  { s = value & 0xFFFF; }
  public void setPC(int value) { pc = value & 0xFFFF; }

  /**
   * Move PC by the given (signed) offset.
   * 
   * @param offset Offset to add
   */
  public void advancePC(int offset) { setPC(pc + offset); }

  public boolean CCC() { return (cc & CC_C) != 0; }
  public boolean CCH() { return (cc & CC_H) != 0; }
  public boolean CCE() { return (cc & CC_E) != 0; }

  public void setCCZ(boolean set) { setFlag(CC_Z, set); }
  public void setCCN(boolean set) { setFlag(CC_N, set); }
  public void setCCV(boolean set) { setFlag(CC_V, set); }
  public void setCCC(boolean set) { setFlag(CC_C, set); }
  public void setCCE(boolean set) { setFlag(CC_E, set); }
  public void setCCI(boolean set) { setFlag(CC_I, set); }
  public void setCCF(boolean set) { setFlag(CC_F, set); }

  private void setFlag(int flag, boolean set) {
    cc = set ? (cc | flag) : (cc & ~flag);
  }

  /**
   * Get a register value, unsigned.
   * 
   * @param reg Register
   * @return The value
   */
  public int getRegU(Operand reg) {
    switch (reg) {
    case REG_A:  return a;
    case REG_B:  return b;
    case REG_D:  return D();
    case REG_CC: return cc;
    case REG_DP: return dp;
    case REG_X:  return x;
    case REG_Y:  return y;
    case REG_U:  return u;
    case REG_S:  return s;
    case REG_PC: return pc;
    default: throw new IllegalArgumentException("Not a register : " + reg);
    }
  }

  /**
   * Get a register value, sign extended.
   * 
   * @param reg Register
   * @return The value
   */
  public int getRegS(Operand reg) {
    final int value = getRegU(reg);
    return isReg8Bits(reg) ? Utils.extendByte(value) : Utils.extendWord(value);
  }

  /**
   * Get a register value on 16 bits (as TFR and EXG read it).
   * 
   * @param reg Register
   * @param fill Bits added to an 8-bit register value
   * @return The value
   */
  public int getReg16(Operand reg, int fill) {
    return isReg8Bits(reg) ? (fill | getRegU(reg)) : getRegU(reg);
  }

  /**
   * Set a register value, masked to the register width (D sets A and B).
   * 
   * @param reg Register
   * @param value Value
   */
  public void setReg(Operand reg, int value) {
    switch (reg) {
    case REG_A:  a = value & 0xFF; break;
    case REG_B:  b = value & 0xFF; break;
    case REG_D:  setD(value); break;
    case REG_CC: setCC(value); break;
    case REG_DP: setDP(value); break;
    case REG_X:  setX(value); break;
    case REG_Y:  y = value & 0xFFFF; break;
    case REG_U:  u = value & 0xFFFF; break;
    case REG_S:  setS(value); break;
    case REG_PC: setPC(value); break;
    default: throw new IllegalArgumentException("Not a register : " + reg);
    }
  }

  public static boolean isReg8Bits(Operand reg) {
    return reg == Operand.REG_A || reg == Operand.REG_B || reg == Operand.REG_CC || reg == Operand.REG_DP;
  }

  public static boolean isReg16Bits(Operand reg) {
    return reg == Operand.REG_D || reg == Operand.REG_X || reg == Operand.REG_Y
        || reg == Operand.REG_U || reg == Operand.REG_S || reg == Operand.REG_PC;
  }

  /** Registers, in the order of their names */
  private static final Operand[] REGS = { Operand.REG_A, Operand.REG_B, Operand.REG_D, Operand.REG_CC,
      Operand.REG_DP, Operand.REG_X, Operand.REG_Y, Operand.REG_U, Operand.REG_S, Operand.REG_PC };
  /** Registers names */
  private static final String[] NAMES = { "A", "B", "D", "CC", "DP", "X", "Y", "U", "S", "PC" };

  /**
   * Get the name of a register.
   * 
   * @param reg Register
   * @return The name (e.g. "DP")
   */
  public static String getName(Operand reg) {
    for (int i = 0; i < REGS.length; i++) {
      if (REGS[i] == reg) {
        return NAMES[i];
      }
    }
    throw new IllegalArgumentException("Not a register : " + reg);
  }

  /**
   * Get a register from its name.
   * 
   * @param name Name (e.g. "DP")
   * @return The register
   */
  public static Operand getOperand(String name) {
    for (int i = 0; i < NAMES.length; i++) {
      if (NAMES[i].equals(name)) {
        return REGS[i];
      }
    }
    throw new IllegalArgumentException("Unknown register : " + name);
  }

  public boolean save(DataOutputStream out, boolean raw) throws IOException {
    for (Operand reg : REGS) {
      if (reg != Operand.REG_D) {
        out.writeShort(getRegU(reg));
      }
    }
    return true;
  }

  public boolean load(DataInputStream in, boolean raw) throws IOException {
    for (Operand reg : REGS) {
      if (reg != Operand.REG_D) {
        setReg(reg, in.readUnsignedShort());
      }
    }
    return true;
  }

  /**
   * @return The registers values, for a human reader
   */
  public String asStringHuman() {
    return Utils.shortRegs(this);
  }

  /*----------------------------------------------------*/
  /* IDasmRegs: the live values                         */
  /*----------------------------------------------------*/

  @Override
  public boolean isDPAvailable(int addr) { return true; }

  @Override
  public int getDP(int addr) { return dp; }

  @Override
  public boolean isAvailable(Operand target, int addr) { return true; }

  @Override
  public int getRegS(Operand target, int addr) { return getRegS(target); }

  @Override
  public int getRegU(Operand target, int addr) { return getRegU(target); }
}
