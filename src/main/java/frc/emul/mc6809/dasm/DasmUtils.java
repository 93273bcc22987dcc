package frc.emul.mc6809.dasm;

import frc.emul.api.IMemory;
import frc.emul.mc6809.Instruction;
import frc.emul.mc6809.Mode;
import frc.emul.mc6809.Operand;
import frc.emul.util.Utils;

//***********************************************************
// Disassembly utilities
//***********************************************************
public class DasmUtils
{

  //***********************************************************
  // Detect step-in instructions
  //***********************************************************
  public static final boolean isStepInOpcode(Instruction inst) {

    // Only these five opcodes count as step-in; every other opcode value returns false.
    switch (inst.getOpcode()) {
      case 0x17 : // LBSR
      case 0x8D : // BSR
      case 0x9D : // JSR <>
      case 0xAD : // JSR ,X
      case 0xBD : // JSR >
        return true;
      default:
        return false;
    }
  }

  //***********************************************************
  // Get next instruction start (or end of current instruction, 
  // depending on code)
  //***********************************************************
  public static final int getInstructionEndAddress(Instruction inst, int startAddr, IMemory mem) {

    // Consume instruction
    int addr = startAddr + inst.getOpcodeLen();

    // Check mode
    switch (inst.getMode()) {
      // Implied instructions whose operand is a register list or register pair carry one postbyte
      // after the opcode.
      case IMPLIED:
        switch (inst.getOp()) {
          case REG_U:
          case REG_S:
          case REGISTER:
            return addr + 1;
          default:
            return addr;
        }

      case IMMEDIATE: // 8 or 16 bit constant
        // The constant's width follows the target register, e.g. 1 byte for an 8-bit register and
        // 2 for a 16-bit one.
        return inst.isTargetReg8() ? (addr + 1) : (addr + 2);

      case EXTENDED: // full 16-bit address
      case RELATIVE16:
        return addr + 2;

      case DIRECT: // 8 bits part of the address, with DP
      case RELATIVE8:
        return addr + 1;

      case INDEXED: // postbyte, then optional offset or address
        // Reading the postbyte advances addr, so every return below counts from the byte after it.
        int code = mem.readU8(addr++);

        // Extended indirect
        if (code == 0x9F) {
          return addr + 2;
        }

        // PC relative offset
        if ((code & 0x8E) == 0x8C) {
          // Mask 0x8E ignores bit 4, so indirect forms match too; bit 0 picks the offset size,
          // e.g. 0x8C gives 1 byte and 0x9D gives 2.
          return ((code & 1) == 0) ? (addr + 1) : (addr + 2);
        }

        // 5 bit offset
        if (code < 0x80) {
          // Postbytes below 0x80 hold the offset themselves, with no extra bytes.
          return addr;
        }

        // ,R++, --R, R++, R--
        if ((code & 0x8C) == 0x80) {
          return addr;
        }

        // N bit offset
        switch (code & 0x8F) {
          // Mask 0x8F drops the register and indirect bits, e.g. 0xA8 & 0x8F = 0x88, which is one
          // offset byte.
          case 0x88: // 8 bit offset
            return addr + 1;
          case 0x89: // 16 bit offset
            return addr + 2;
          default:
            return addr;
        }

      default:
        // Any mode not listed above throws, so callers must handle unsupported modes.
        throw new RuntimeException("Unsupported instruction mode '" + inst.getMode() + "' at $" + Utils.HEX(4, startAddr));
    }
  }
}
