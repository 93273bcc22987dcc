package frc.emul.mc6809;

import frc.emul.api.IMemory;
import frc.emul.util.Utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Instructions {
  /**
   * Construction.
   * 
   * @param undocumentedInstruction If set the add undocumented instructions to the set
   */
  public Instructions(boolean undocumentedInstruction) {
    this(null, undocumentedInstruction);
  }

  /**
   * Construction.
   * 
   * @param simClass The class defining the instructions simulators (can be <code>null</code>)
   * @param undocumentedInstruction If set the add undocumented instructions to the set
   */
  public Instructions(Class simClass, boolean undocumentedInstruction) {
    this.simulator = simClass;
    this.undocumented = undocumentedInstruction;
    
    page0 = new Instruction[256];
    page1 = new Instruction[256];
    page2 = new Instruction[256];
    
    initPages();
  }
  
  /**
   * Get the instruction at given address.
   * 
   * @param mem Memory
   * @param addr Address to use
   * 
   * @return The matching instruction
   */
  public final Instruction fetch(IMemory mem, int addr) {
    int opcode = mem.readU8(addr);
    
    switch (opcode) {
    case 0x10: return page1[mem.readU8(addr + 1)];
    case 0x11: return page2[mem.readU8(addr + 1)];
    default  : return page0[opcode];
    }
  }
  
  /**
   * Get the instruction according to the given opcode (byte 1 and 2).
   * 
   * @param byte1 First opcode byte
   * @param byte2 Second opcode byte
   * 
   * @return The matching instruction
   */
  public final Instruction fetch(int byte1, int byte2) {
    if (0x10 == byte1) {
      return page1[0xFF & byte2];
    }
    else if (0x11 == byte1) {
      return page2[0xFF & byte2];
    }
    
    return page0[0xFF & byte1];
  }
  
  /**
   * Get the instruction according to the given opcode (for page 0).
   * 
   * @param byte1 First opcode byte
   * 
   * @return The matching instruction
   */
  public final Instruction fetchPage0(int byte1) {
    return page0[0xFF & byte1];
  }
  
  /**
   * Get the instruction according to the given opcode (for page 1).
   * 
   * @param byte2 Second opcode byte
   * 
   * @return The matching instruction
   */
  public final Instruction fetchPage1(int byte2) {
    return page1[0xFF & byte2];
  }
  
  /**
   * Get the instruction according to the given opcode (for page 2).
   * 
   * @param byte2 Second opcode byte
   * 
   * @return The matching instruction
   */
  public final Instruction fetchPage2(int byte2) {
    return page2[0xFF & byte2];
  }
  
  /**
   * Get a whole instruction page.
   * 
   * @param idx Page to get
   * 
   * @return The matching array
   */
  public final Instruction[] getPage(int idx) {
    switch (idx) {
    case 0:  return page0;
    case 1:  return page1;
    case 2:  return page2;
    default: throw new IndexOutOfBoundsException("Page #" + idx + " asked!");
    }
  }
  
  /*------------------------------------------------------------------------*/
  
  /** Mapping between member name & object */
  private Map<String, Method> methods;
  /** Non-prefixed instructions */
  private final Instruction[] page0;
  /** Instructions prefixed with $10 byte */
  private final Instruction[] page1;
  /** Instructions prefixed with $11 byte */
  private final Instruction[] page2;
  /** Do we create undocumented instructions ? */
  private final boolean undocumented;
  /** Instructions simulators class (method's holder - can be <code>null</code>) */
  private final Class simulator;
  
  /**
   * Initialise the instruction pages.
   */
  private final void initPages() {
    methods = new HashMap<String, Method>(200);
    
    /* Undocumented instructions */
    if (undocumented) {
      /* Memory direct */
      // $02 - Overloaded instruction
      newUndoc(0x02, "NEGCOM", 6, Mode.DIRECT, Operand.MEMORY);
      // $05 - Real undocumented instruction
      newUndoc(0x05, "LSR", 6, Mode.DIRECT, Operand.MEMORY);
      // $0B - Overloaded instruction
      newUndoc(0x0B, "DEC", 6, Mode.DIRECT, Operand.MEMORY);
      // $3E - Overloaded instruction
      newUndoc(0x3E, "RESET", 0, Mode.IMPLIED, Operand.NONE);    
  
      /* Register A implied */
      // $41 - Overloaded
      newUndoc(0x41, "NEG", 2, Mode.IMPLIED, Operand.REG_A);
      // $42 - Real undocumented instruction
      newUndoc(0x42, "NEGCOM", 2, Mode.IMPLIED, Operand.REG_A);
      // $45 - Real undocumented instruction
      newUndoc(0x45, "LSR", 2, Mode.IMPLIED, Operand.REG_A);
      // $4B - Overloaded
      newUndoc(0x4B, "DEC", 2, Mode.IMPLIED, Operand.REG_A);
      // $4E - Overloaded
      newUndoc(0x4E, "CLR", 2, Mode.IMPLIED, Operand.REG_A);
  
      /* Register B implied */ 
      // $51 - Overloaded
      newUndoc(0x51, "NEG", 2, Mode.IMPLIED, Operand.REG_B);
      // $52 - Real undocumented instruction
      newUndoc(0x52, "NEGCOM", 2, Mode.IMPLIED, Operand.REG_B);
      // $55 - Real undocumented instruction
      newUndoc(0x55, "LSR", 2, Mode.IMPLIED, Operand.REG_B);
      // $5B - Overloaded
      newUndoc(0x5B, "DEC", 2, Mode.IMPLIED, Operand.REG_B);
      // $5E - Overloaded
      newUndoc(0x5E, "CLR", 2, Mode.IMPLIED, Operand.REG_B);
      
      /* Indexed */
      // $61 - Overloaded
      newUndoc(0x61, "NEG", 6, Mode.INDEXED, Operand.MEMORY);
      // $62 - Real undocumented instruction
      newUndoc(0x62, "NEGCOM", 6, Mode.INDEXED, Operand.MEMORY);
      // $65 - Real undocumented instruction
      newUndoc(0x65, "LSR", 6, Mode.INDEXED, Operand.MEMORY);
      // $6B - Overloaded
      newUndoc(0x6B, "DEC", 6, Mode.INDEXED, Operand.MEMORY);
      
      /* Extended */
      // $71 - Overloaded
      newUndoc(0x71, "NEG", 7, Mode.EXTENDED, Operand.MEMORY);
      // $72 - Real undocumented instruction
      newUndoc(0x72, "NEGCOM", 7, Mode.EXTENDED, Operand.MEMORY);
      // $75 - Real undocumented instruction
      newUndoc(0x75, "LSR", 7, Mode.EXTENDED, Operand.MEMORY);
      // $7B - Overloaded
      newUndoc(0x7B, "DEC", 7, Mode.EXTENDED, Operand.MEMORY);
    }
    
    /* Page 0 instructions */
  
    /* Page 0 inherent (without operand) */
    // $3A - ABX
    newInst(0x3A, "ABX", 3, Mode.IMPLIED, Operand.NONE);
  
    /* Page 0 immediate */
    // $89 - ADCA #$nn
    newGroup(0x89, "ADC", 2, Operand.REG_A);
    // $C9 - ADCB #$nn
    newGroup(0xC9, "ADC", 2, Operand.REG_B);
    // $8B - ADDA #$nn
    newGroup(0x8B, "ADD", 2, Operand.REG_A);
    // $CB - ADDB #$nn
    newGroup(0xCB, "ADD", 2, Operand.REG_B);
    // $C3 - ADDD #$nnnn
    newGroup(0xC3, "ADD", 4, Operand.REG_D);
    // $1C - ANDCC #$nn
    newInst(0x1C, "AND", 3, Mode.IMMEDIATE, Operand.REG_CC);
    // $84 - ANDA #$nn
    newGroup(0x84, "AND", 2, Operand.REG_A);
    // $C4 - ANDB #$nn
    newGroup(0xC4, "AND", 2, Operand.REG_B);
    //$07 - ASR
    newGroup(0x07, "ASR");
    // $85 - BITA #$nn
    newGroup(0x85, "BIT", 2, Operand.REG_A);
    // $C5 - BITB #$nn
    newGroup(0xC5, "BIT", 2, Operand.REG_B);
  
    /* Branch instructions */
    // $20 - BRA
    newInst(0x20, "Bxx", 3, Mode.RELATIVE8, Operand.REG_PC, "BRA");
    // $16 - LBRA (16-bit)
    newInst(0x16, "Bxx", 5, Mode.RELATIVE16, Operand.REG_PC, "LBRA");
    // $21 - BRN
    newInst(0x21, "Bxx", 3, Mode.RELATIVE8, Operand.REG_PC, "BRN");
    // $1021 - LBRN (16-bit)
    newInst(0x1021, "Bxx", 5, Mode.RELATIVE16, Operand.REG_PC, "LBRN");
    // $22 - BHI
    newInst(0x22, "Bxx", 3, Mode.RELATIVE8, Operand.REG_PC, "BHI");
    // $1022 - LBHI (16-bit)
    newInst(0x1022, "Bxx", 5, Mode.RELATIVE16, Operand.REG_PC, "LBHI");
    // $23 - BLS
    newInst(0x23, "Bxx", 3, Mode.RELATIVE8, Operand.REG_PC, "BLS");
    // $1023 - LBLS (16-bit)
    newInst(0x1023, "Bxx", 5, Mode.RELATIVE16, Operand.REG_PC, "LBLS");
    // $24 - BHS/BCC
    newInst(0x24, "Bxx", 3, Mode.RELATIVE8, Operand.REG_PC, "BCC");
    // $1024 - LBCC/LBHS (16-bit)
    newInst(0x1024, "Bxx", 5, Mode.RELATIVE16, Operand.REG_PC, "LBCC");
    // $25 - BLO/BCS
    newInst(0x25, "Bxx", 3, Mode.RELATIVE8, Operand.REG_PC, "BCS");
    // $1025 - LBLO/LBCS (16-bit)
    newInst(0x1025, "Bxx", 5, Mode.RELATIVE16, Operand.REG_PC, "LBCS");
    // $26
    newInst(0x26, "Bxx", 3, Mode.RELATIVE8, Operand.REG_PC, "BNE");
    // $1026 (16-bit)
    newInst(0x1026, "Bxx", 5, Mode.RELATIVE16, Operand.REG_PC, "LBNE");
    // $27 - BEQ
    newInst(0x27, "Bxx", 3, Mode.RELATIVE8, Operand.REG_PC, "BEQ");
    // $1027 - LBEQ (16-bit)
    newInst(0x1027, "Bxx", 5, Mode.RELATIVE16, Operand.REG_PC, "LBEQ");
    // $28 - BVC
    newInst(0x28, "Bxx", 3, Mode.RELATIVE8, Operand.REG_PC, "BVC");
    // $1028 - LBVC (16-bit)
    newInst(0x1028, "Bxx", 5, Mode.RELATIVE16, Operand.REG_PC, "LBVC");
    // $29 - BVS
    newInst(0x29, "Bxx", 3, Mode.RELATIVE8, Operand.REG_PC, "BVS");
    // $1029 - LBVS (16-bit)
    newInst(0x1029, "Bxx", 5, Mode.RELATIVE16, Operand.REG_PC, "LBVS");
    // $2A - BPL
    newInst(0x2A, "Bxx", 3, Mode.RELATIVE8, Operand.REG_PC, "BPL");
    // $102A - LBPL (16-bit)
    newInst(0x102A, "Bxx", 5, Mode.RELATIVE16, Operand.REG_PC, "LBPL");
    // $2B - BMI
    newInst(0x2B, "Bxx", 3, Mode.RELATIVE8, Operand.REG_PC, "BMI");
    // $102B - LBMI (16-bit)
    newInst(0x102B, "Bxx", 5, Mode.RELATIVE16, Operand.REG_PC, "LBMI");
    // $2C - BGE
    newInst(0x2C, "Bxx", 3, Mode.RELATIVE8, Operand.REG_PC, "BGE");
    // $102C - LBGE (16-bit)
    newInst(0x102C, "Bxx", 5, Mode.RELATIVE16, Operand.REG_PC, "LBGE");
    // $2D - BLT
    newInst(0x2D, "Bxx", 3, Mode.RELATIVE8, Operand.REG_PC, "BLT");
    // $102D - LBLT (16-bit)
    newInst(0x102D, "Bxx", 5, Mode.RELATIVE16, Operand.REG_PC, "LBLT");
    // $2E - BGT
    newInst(0x2E, "Bxx", 3, Mode.RELATIVE8, Operand.REG_PC, "BGT");
    // $102E - LBGT (16-bit)
    newInst(0x102E, "Bxx", 5, Mode.RELATIVE16, Operand.REG_PC, "LBGT");
    // $2F - BLE
    newInst(0x2F, "Bxx", 3, Mode.RELATIVE8, Operand.REG_PC, "BLE");
    // $102F - LBLE (16-bit)
    newInst(0x102F, "Bxx", 5, Mode.RELATIVE16, Operand.REG_PC, "LBLE");
    // $8D - BSR
    newInst(0x8D, "BSR", 7, Mode.RELATIVE8, Operand.REG_PC);
    // $17 - LBSR (16-bit)
    newInst(0x17, "BSR", 9, Mode.RELATIVE16, Operand.REG_PC, "LBSR");
    
    /* Compare instructions */
    // $81
    newGroup(0x81, "CMP", 2, Operand.REG_A);
    // $C1
    newGroup(0xC1, "CMP", 2, Operand.REG_B);
    // $1083
    newGroup(0x1083, "CMP", 5, Operand.REG_D);
    // $118C
    newGroup(0x118C, "CMP", 5, Operand.REG_S);
    // $1183
    newGroup(0x1183, "CMP", 5, Operand.REG_U);
    // $8C
    newGroup(0x8C, "CMP", 4, Operand.REG_X);
    // $108C
    newGroup(0x108C, "CMP", 5, Operand.REG_Y);
    
    /* Memory / register A / register B instructions */
    // $0F
    newGroup(0x0F, "CLR");
    // $03
    newGroup(0x03, "COM");
    // $3C - CWAI
    newInst(0x3C, "CWAI", 20, Mode.IMMEDIATE, Operand.REG_CC, "CWAI");
    // $19 - DAA
    newInst(0x19, "DAA", 2, Mode.IMPLIED, Operand.NONE);
    // $0A - DEC
    newGroup(0x0A, "DEC");
    // $88 - EORA #$nn
    newGroup(0x88, "EOR", 2, Operand.REG_A);
    // $C8 - EORB #$nn
    newGroup(0xC8, "EOR", 2, Operand.REG_B);
    // $1E - EXG
    newInst(0x1E, "EXG", 7, Mode.IMPLIED, Operand.REGISTER);
    // $0C - INC
    newGroup(0x0C, "INC");
    // $0E - JMP
    newInst(0x0E, "JMP", 3, Mode.DIRECT, Operand.MEMORY);
    // $7E - JMP (16-bit)
    newInst(0x7E, "JMP", 4, Mode.EXTENDED, Operand.MEMORY);
    // $6E - JMP
    newInst(0x6E, "JMP", 3, Mode.INDEXED, Operand.MEMORY);
    // $9D - JSR
    newInst(0x9D, "JSR", 7, Mode.DIRECT, Operand.MEMORY);
    // $BD - JSR (16-bit)
    newInst(0xBD, "JSR", 8, Mode.EXTENDED, Operand.MEMORY);
    // $AD - JSR
    newInst(0xAD, "JSR", 7, Mode.INDEXED, Operand.MEMORY);
    // $86 - Immediate instruction
    newGroup(0x86, "LD", 2, Operand.REG_A);
    // $C6 - Immediate instruction
    newGroup(0xC6, "LD", 2, Operand.REG_B);
    // $CC - Immediate instruction
    newGroup(0xCC, "LD", 3, Operand.REG_D);
    // $10CE - Immediate instruction
    newGroup(0x10CE, "LD", 4, Operand.REG_S);
    // $CE - Immediate instruction
    newGroup(0xCE, "LD", 3, Operand.REG_U);
    // $8E - Immediate instruction
    newGroup(0x8E, "LD", 3, Operand.REG_X);
    // $108E - Immediate instruction
    newGroup(0x108E, "LD", 4, Operand.REG_Y);
    // $32 - Indexed instruction
    newInst(0x32, "LEA", 4, Mode.INDEXED, Operand.REG_S);
    // $33 - Indexed instruction
    newInst(0x33, "LEA", 4, Mode.INDEXED, Operand.REG_U);
    // $30 - Indexed instruction
    newInst(0x30, "LEA", 4, Mode.INDEXED, Operand.REG_X);
    // $31 - Indexed instruction
    newInst(0x31, "LEA", 4, Mode.INDEXED, Operand.REG_Y);
    // $08
    newGroup(0x08, "LSL");
    // $04
    newGroup(0x04, "LSR");
    // $3D - Inherent instruction
    newInst(0x3D, "MUL", 11, Mode.IMPLIED, Operand.NONE);
    // $12 - Inherent instruction
    newInst(0x12, "NOP", 2, Mode.IMPLIED, Operand.NONE);
    // $00 - NEG
    newGroup(0x00, "NEG");
    // $1A - ORCC #$nn
    newInst(0x1A, "OR", 3, Mode.IMMEDIATE, Operand.REG_CC);
    // $8A - ORA #$nn
    newGroup(0x8A, "OR", 2, Operand.REG_A);
    // $CA - ORB #$nn
    newGroup(0xCA, "OR", 2, Operand.REG_B);
    // $34 - Inherent instruction
    newInst(0x34, "PSH", 5, Mode.IMPLIED, Operand.REG_S);
    // $36 - Inherent instruction
    newInst(0x36, "PSH", 5, Mode.IMPLIED, Operand.REG_U);
    // $35 - Inherent instruction
    newInst(0x35, "PUL", 5, Mode.IMPLIED, Operand.REG_S);
    // $37 - Inherent instruction
    newInst(0x37, "PUL", 5, Mode.IMPLIED, Operand.REG_U);
    // $09
    newGroup(0x09, "ROL");
    // $06
    newGroup(0x06, "ROR");
    // $39 - RTS
    newInst(0x39, "RTS", 5, Mode.IMPLIED, Operand.NONE);
    // $3B - RTI
    newInst(0x3B, "RTI", 15, Mode.IMPLIED, Operand.NONE);
    // $82 - Immediate instruction
    newGroup(0x82, "SBC", 2, Operand.REG_A);
    // $C2 - Immediate instruction
    newGroup(0xC2, "SBC", 2, Operand.REG_B);
    // $1D - Inherent sign extension
    newInst(0x1D, "SEX", 2, Mode.IMPLIED, Operand.NONE);
    // $97
    newStore(0x97, "ST", 4, Operand.REG_A);
    // $D7
    newStore(0xD7, "ST", 4, Operand.REG_B);
    // $DD
    newStore(0xDD, "ST", 5, Operand.REG_D);
    // $10DF - STS
    newStore(0x10DF, "ST", 6, Operand.REG_S);
    // $DF - STU
    newStore(0xDF, "ST", 5, Operand.REG_U);
    // $9F
    newStore(0x9F, "ST", 5, Operand.REG_X);
    // $109F
    newStore(0x109F, "ST", 6, Operand.REG_Y);
    // $80 - SUBA #$nn
    newGroup(0x80, "SUB", 2, Operand.REG_A);
    // $C0 - SUBB #$nn
    newGroup(0xC0, "SUB", 2, Operand.REG_B);
    // $83 - SUBD #$nnnn
    newGroup(0x83, "SUB", 4, Operand.REG_D);
    // $3F - Inherent instruction
    newInst(0x3F, "SWI", 19, Mode.IMPLIED, Operand.NONE);
    // $103F - Inherent instruction
    newInst(0x103F, "SWIx", 20, Mode.IMPLIED, Operand.NONE, "SWI2");
    // $113F - Inherent instruction
    newInst(0x113F, "SWIx", 20, Mode.IMPLIED, Operand.NONE, "SWI3");
    // $13 - SYNC
    newInst(0x13, "SYNC", 2, Mode.IMPLIED, Operand.NONE);
    // $1F - TFR
    newInst(0x1F, "TFR", 6, Mode.IMPLIED, Operand.REGISTER);
    // $0D
    newGroup(0x0D, "TST");
    methods = null;
  }
  
  /**
   * Add several instructions using the same OPCODE.
   * 
   * @param opcode Instruction OPCODE
   * @param name Instruction name
   * @param cycles Cycles for instruction
   * @param operand Destination operand
   */
  private final void newGroup(int opcode, String name, int cycles, Operand operand) {
    newInst(opcode,      name, null, cycles    , Mode.IMMEDIATE, operand, true);
    newInst(opcode + 16, name, null, cycles + 2, Mode.DIRECT   , operand, true);
    newInst(opcode + 32, name, null, cycles + 2, Mode.INDEXED  , operand, true);
    newInst(opcode + 48, name, null, cycles + 3, Mode.EXTENDED , operand, true);
  }
  
  /**
   * Add a group of store instructions.
   * 
   * @param opcode Instruction OPCODE
   * @param name Instruction name
   * @param cycles Cycles for instruction
   * @param operand Source operand
   */
  private final void newStore(int opcode, String name, int cycles, Operand operand) {
    newInst(opcode,      name, null, cycles    , Mode.DIRECT  , operand, true);
    newInst(opcode + 16, name, null, cycles    , Mode.INDEXED , operand, true);
    newInst(opcode + 32, name, null, cycles + 1, Mode.EXTENDED, operand, true);
  }
  
  /**
   * Add several instructions using the same OPCODE.
   * 
   * @param opcode Instruction OPCODE
   * @param name Instruction name (without index register character)
   */
  private final void newGroup(int opcode, String name) {
    newInst(opcode,       name, null, 6, Mode.DIRECT  , Operand.MEMORY, true);
    newInst(opcode +  64, name, null, 2, Mode.IMPLIED , Operand.REG_A, true);
    newInst(opcode +  80, name, null, 2, Mode.IMPLIED , Operand.REG_B, true);
    newInst(opcode +  96, name, null, 6, Mode.INDEXED , Operand.MEMORY, true);
    newInst(opcode + 112, name, null, 7, Mode.EXTENDED, Operand.MEMORY, true);
  }
  
  /**
   * Create a skeleton of instruction.
   * 
   * @param opcode Instruction OPCODE
   * @param name Instruction name
   * @param cycles Number of CPU cycles
   * @param mode Addressing mode
   * @param operand Operand type
   * 
   * @return The associated instruction
   */
  private final Instruction newInst(int opcode, String name, int cycles, Mode mode, Operand operand) {
    return newInst(opcode, name, null, cycles, mode, operand, true);
  }
  
  /**
   * Create a skeleton of instruction.
   * 
   * @param opcode Instruction OPCODE
   * @param name Generic instruction name
   * @param cycles Number of CPU cycles
   * @param mode Addressing mode
   * @param operand Operand type
   * @param mnemo Instruction name
   * 
   * @return The associated instruction
   */
  private final Instruction newInst(int opcode, String name, int cycles, Mode mode, Operand operand, String mnemo) {    
    return newInst(opcode, name, mnemo, cycles, mode, operand, true);
  }
  
  /**
   * Create a skeleton of undocumented instruction.
   * 
   * @param opcode Instruction OPCODE
   * @param name Instruction name
   * @param cycles Number of CPU cycles
   * @param mode Addressing mode
   * @param operand Operand type
   * 
   * @return The associated instruction
   */
  private final Instruction newUndoc(int opcode, String name, int cycles, Mode mode, Operand operand) {
    return newInst(opcode, name, null, cycles, mode, operand, false);
  }
  
  /**
   * Create a skeleton of instruction.
   * 
   * @param opcode Instruction OPCODE
   * @param mName Generic instruction name
   * @param iName Instruction name
   * @param cycles Number of CPU cycles
   * @param mode Addressing mode
   * @param operand Operand type
   * @param documented Is this instruction documented ?
   * 
   * @return The associated instruction
   */
  private final Instruction newInst(int opcode, String mName, String iName, int cycles, Mode mode, Operand operand, boolean documented) {
    Method m = methods.get(mName);
    
    if ((m == null) && (simulator != null)) {
      String methName = "_" + mName;
      
      try {
        m = simulator.getMethod(methName, METHODS_PARAM_TYPES);
      }
      catch (NoSuchMethodException e) {
        throw new RuntimeException("Failed to lookup the instruction execution method \"" + methName + "\"", e);
      }
      
      methods.put(mName, m);
    }
    
    /* Generate default instruction names */
    if (iName == null) {
      iName = mName;
      
      switch (operand) {
      case REG_A:  iName += "A";  break;
      case REG_B:  iName += "B";  break;
      case REG_D:  iName += "D";  break;
      case REG_CC: iName += "CC"; break;
      case REG_X:  iName += "X";  break;
      case REG_Y:  iName += "Y";  break;
      case REG_S:  iName += "S";  break;
      case REG_U:  iName += "U";  break;
      default:     break;
      }
    }
    
    Instruction inst = new Instruction(opcode, iName, mode, operand, cycles, documented, m);
    int idx = (opcode & 0xFF);
    Instruction[] page;
    
    switch (opcode & 0xFF00) {
    case 0x0000:  page = page0; break;
    case 0x1000:  page = page1; break;
    case 0x1100:  page = page2; break;
    default: throw new IllegalArgumentException("Invalid opcode 0x" + Utils.hex(2, opcode) + " (" + iName + ")");
    }
    
    if (page[idx] != null) {
      throw new IllegalArgumentException("Opcode 0x" + Utils.hex(2, opcode) + " (" + iName + ") is already defined for " + page[idx].getName());
    }
    
    return page[idx] = inst;
  }

  private static final Class[] METHODS_PARAM_TYPES = new Class[] {};
}
