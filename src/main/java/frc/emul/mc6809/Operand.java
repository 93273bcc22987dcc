package frc.emul.mc6809;

/** The different operands type */
public enum Operand {
  /** Register A */
  REG_A,
  /** Register B */
  REG_B,
  /** Register D */
  REG_D,
  /** Register CC */
  REG_CC,
  /** Register DP */
  REG_DP,
  /** Register X */
  REG_X,
  /** Register Y */
  REG_Y,
  /** Register U */
  REG_U,
  /** Register S */
  REG_S,
  /** Register PC */
  REG_PC,
  /** Any register available */
  REGISTER,
  /** Memory occurrence */
  MEMORY,
  /** Constant / Immediate data */
  CONSTANT,
  /**
   * No operand : 
   * <li> Instruction does not support operand </li>
   * <li> Operand is included in and obtained from fetched instruction </li>
   */
  NONE
}
