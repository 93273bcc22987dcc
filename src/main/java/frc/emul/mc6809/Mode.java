package frc.emul.mc6809;

/** The different addressing modes */
public enum Mode {
  /** Implied addressing mode */
  IMPLIED,
  /** Immediate addressing mode (such as "#$nn" or "#$nnnn") */
  IMMEDIATE,
  /** Extended addressing mode */
  EXTENDED,
  /** Direct addressing mode */
  DIRECT,
  /** Indexed addressing mode */
  INDEXED,
  /** 8-bit relative addressing mode (e.g. branch instructions) */
  RELATIVE8,
  /** 16-bit relative addressing mode (e.g. long branch instructions) */
  RELATIVE16
}
