package frc.emul.mc6809;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import frc.emul.api.Execution;
import frc.emul.mc6809.dasm.DasmCore;
import frc.emul.util.RawMemory;

import org.junit.jupiter.api.Test;

class MC6809Test {
  private static final int ORG = 0x1000;

  private final RawMemory mem = new RawMemory("RAM", 0, 0x10000, false, true, true, true);
  private final MC6809 cpu = new MC6809(1.5f, true);
  private final Regs regs = cpu.getRegisters();

  /** Loads the program at ORG, resets through the vector and sets S. */
  private void load(int... program) {
    for (int i = 0; i < program.length; i++) {
      mem.write8(ORG + i, program[i]);
    }
    mem.write16(0xFFFE, ORG);
    cpu.setMemory(mem, null);
    cpu.initialise();
    cpu.reset();
    regs.setS(0x8000);
  }

  private void run(int steps) {
    for (int i = 0; i < steps; i++) {
      assertEquals(Execution.NORMAL, cpu.step());
    }
  }

  @Test
  void loadsStoresAndFlags() {
    load(0x86, 0x80,             // LDA #$80
         0xB7, 0x20, 0x00,       // STA $2000
         0xC6, 0x00,             // LDB #0
         0xCC, 0x12, 0x34,       // LDD #$1234
         0xFD, 0x20, 0x02,       // STD $2002
         0x8E, 0x20, 0x00,       // LDX #$2000
         0xE6, 0x84);            // LDB ,X
    run(2);
    assertEquals(0x80, mem.readU8(0x2000));
    assertTrue((regs.CC() & 0x08) != 0, "N");
    run(1);
    assertTrue((regs.CC() & 0x04) != 0, "Z");
    run(4);
    assertEquals(0x1234, mem.readU16(0x2002));
    assertEquals(0x80, regs.B());
    assertEquals(0x12, regs.A());
  }

  @Test
  void addSubtractCompareWithCarryAndOverflow() {
    load(0x86, 0x7F,             // LDA #$7F
         0x8B, 0x01,             // ADDA #1 -> $80, V, N
         0x8B, 0x80,             // ADDA #$80 -> $00, C, V, Z
         0x89, 0x00,             // ADCA #0 -> $01 (carry in)
         0x80, 0x02,             // SUBA #2 -> $FF, C (borrow), N
         0x81, 0xFF,             // CMPA #$FF -> Z
         0xCC, 0xFF, 0xFF,       // LDD #$FFFF
         0xC3, 0x00, 0x01,       // ADDD #1 -> $0000, C, Z
         0x83, 0x00, 0x01,       // SUBD #1 -> $FFFF, C
         0xCC, 0x80, 0x00,       // LDD #$8000
         0x10, 0x83, 0x00, 0x01, // CMPD #1 -> V, no C
         0x86, 0x99,             // LDA #$99
         0x8B, 0x99,             // ADDA #$99 -> $32, C, H
         0x19);                  // DAA -> $98, C kept
    run(2);
    assertEquals(0x80, regs.A());
    assertEquals(0x0A, regs.CC() & 0x0F);
    run(1);
    assertEquals(0x00, regs.A());
    assertEquals(0x07, regs.CC() & 0x0F);
    run(1);
    assertEquals(0x01, regs.A());
    run(1);
    assertEquals(0xFF, regs.A());
    assertEquals(0x09, regs.CC() & 0x0F);
    run(1);
    assertEquals(0x04, regs.CC() & 0x0F);
    run(2);
    assertEquals(0x0000, regs.D());
    assertEquals(0x05, regs.CC() & 0x05);
    run(1);
    assertEquals(0xFFFF, regs.D());
    assertTrue(regs.CCC());
    run(2);
    assertEquals(0x02, regs.CC() & 0x03);
    run(3);
    assertEquals(0x98, regs.A());
    assertTrue(regs.CCC());
  }

  @Test
  void shiftsAndRotates() {
    load(0x86, 0x81,             // LDA #$81
         0x47,                   // ASRA -> $C0, C
         0x44,                   // LSRA -> $60
         0x48,                   // LSLA -> $C0, V
         0x1A, 0x01,             // ORCC #1
         0x46,                   // RORA -> $E0, C clear
         0x49);                  // ROLA -> $C0, C
    run(2);
    assertEquals(0xC0, regs.A());
    assertTrue(regs.CCC());
    run(1);
    assertEquals(0x60, regs.A());
    assertFalse(regs.CCC());
    run(1);
    assertEquals(0xC0, regs.A());
    assertTrue((regs.CC() & 0x02) != 0, "V");
    run(2);
    assertEquals(0xE0, regs.A());
    assertFalse(regs.CCC());
    run(1);
    assertEquals(0xC0, regs.A());
    assertTrue(regs.CCC());
  }

  @Test
  void incAndDecSetOverflowOnlyAcrossTheSignedLimit() {
    load(0x86, 0x7F, 0x4C,       // LDA #$7F, INCA -> V
         0x4C,                   // INCA ($80 -> $81), no V
         0x86, 0x80, 0x4A,       // LDA #$80, DECA -> V
         0x86, 0x00, 0x4A,       // LDA #0, DECA -> $FF, no V
         0x86, 0xFF, 0x4C);      // LDA #$FF, INCA -> 0, Z, no V
    run(2);
    assertTrue((regs.CC() & 0x02) != 0);
    run(1);
    assertFalse((regs.CC() & 0x02) != 0);
    run(2);
    assertEquals(0x7F, regs.A());
    assertTrue((regs.CC() & 0x02) != 0);
    run(2);
    assertEquals(0xFF, regs.A());
    assertFalse((regs.CC() & 0x02) != 0);
    run(2);
    assertEquals(0x04, regs.CC() & 0x06);
  }

  @Test
  void indexedAddressing() {
    for (int i = 0; i < 16; i++) {
      mem.write8(0x3000 + i, 0x40 + i);
    }
    mem.write16(0x3100, 0x3005);
    mem.write8(0x3047, 0x77);
    load(0x8E, 0x30, 0x02,       // LDX #$3002
         0xA6, 0x1F,             // LDA -1,X      -> $41
         0xA6, 0x88, 0x03,       // LDA 3,X (8)   -> $45
         0xA6, 0x89, 0x00, 0x04, // LDA 4,X (16)  -> $46
         0xC6, 0x02,             // LDB #2
         0xA6, 0x85,             // LDA B,X       -> $44
         0xA6, 0x80,             // LDA ,X+       -> $42, X=$3003
         0xA6, 0x81,             // LDA ,X++      -> $43, X=$3005
         0xA6, 0x82,             // LDA ,-X       -> $44, X=$3004
         0xA6, 0x83,             // LDA ,--X      -> $42, X=$3002
         0xA6, 0x9F, 0x31, 0x00, // LDA [$3100]   -> $45
         0x10, 0x8E, 0x30, 0xFE, // LDY #$30FE
         0xA6, 0xB8, 0x02,       // LDA [2,Y]     -> $45
         0xA6, 0x84,             // LDA ,X        -> $42
         0xCC, 0x00, 0x03,       // LDD #3
         0xA6, 0x8B,             // LDA D,X       -> $45
         0xA6, 0x86,             // LDA A,X       -> $77
         0xA6, 0x8C, 0x01,       // LDA 1,PCR
         0x12, 0x99);            // NOP, $99
    int[] a = {0x41, 0x45, 0x46};
    run(1);
    for (int v : a) {
      run(1);
      assertEquals(v, regs.A());
    }
    run(2);
    assertEquals(0x44, regs.A());
    run(1);
    assertEquals(0x42, regs.A());
    assertEquals(0x3003, regs.X());
    run(1);
    assertEquals(0x43, regs.A());
    assertEquals(0x3005, regs.X());
    run(1);
    assertEquals(0x44, regs.A());
    run(1);
    assertEquals(0x42, regs.A());
    assertEquals(0x3002, regs.X());
    run(1);
    assertEquals(0x45, regs.A());
    run(2);
    assertEquals(0x45, regs.A());
    run(1);
    assertEquals(0x42, regs.A());
    run(2);
    assertEquals(0x45, regs.A());
    run(1);
    assertEquals(0x77, regs.A());
    run(1);
    assertEquals(0x99, regs.A());
  }

  @Test
  void branchesTakenAndNotTaken() {
    load(0x86, 0x01,             // LDA #1
         0x81, 0x02,             // CMPA #2: 1 < 2
         0x2D, 0x02,             // BLT +2 (taken)
         0x86, 0xEE,             // LDA #$EE (skipped)
         0x2C, 0x02,             // BGE +2 (not taken)
         0x86, 0x10,             // LDA #$10
         0x81, 0x80,             // CMPA #$80: 16 > -128 signed, 16 < 128 unsigned
         0x2E, 0x01,             // BGT +1 (taken)
         0x12,                   // NOP (skipped)
         0x22, 0x01,             // BHI +1 (not taken)
         0x12,                   // NOP
         0x10, 0x27, 0x00, 0x00, // LBEQ +0 (not taken)
         0x20, 0xFE);            // BRA *
    run(3);
    assertEquals(ORG + 8, regs.PC());
    run(1);
    assertEquals(ORG + 10, regs.PC());
    run(3);
    assertEquals(ORG + 17, regs.PC());
    run(1);
    assertEquals(ORG + 19, regs.PC());
    run(2);
    assertEquals(ORG + 24, regs.PC());
    run(1);
    assertEquals(ORG + 24, regs.PC());
  }

  @Test
  void subroutinesAndStacks() {
    load(0x8D, 0x08,             // BSR SUB
         0xBD, 0x10, 0x0A,       // JSR SUB
         0x17, 0x00, 0x02,       // LBSR SUB
         0x20, 0xFE,             // BRA *
         0x39);                  // SUB: RTS
    run(1);
    assertEquals(ORG + 10, regs.PC());
    assertEquals(ORG + 2, mem.readU16(0x7FFE));
    run(3);
    assertEquals(ORG + 5, regs.PC());
    run(2);
    assertEquals(ORG + 8, regs.PC());
    assertEquals(0x8000, regs.S());

    load(0xCE, 0x90, 0x00,       // LDU #$9000
         0xCC, 0x12, 0x34,       // LDD #$1234
         0x34, 0x46,             // PSHS U,B,A
         0x36, 0x06,             // PSHU B,A
         0x4F, 0x5F,             // CLRA, CLRB
         0x35, 0x06,             // PULS A,B
         0x37, 0x02);            // PULU A
    run(4);
    assertEquals(0x7FFC, regs.S());
    assertEquals(0x12, mem.readU8(0x7FFC));
    assertEquals(0x9000, mem.readU16(0x7FFE));
    assertEquals(0x8FFE, regs.U());
    run(3);
    assertEquals(0x1234, regs.D());
    regs.setA(0);
    run(1);
    assertEquals(0x12, regs.A());
    assertEquals(0x8FFF, regs.U());
  }

  @Test
  void transferAndExchange() {
    load(0xCC, 0x12, 0x34,       // LDD #$1234
         0x1F, 0x01,             // TFR D,X
         0x1F, 0x89,             // TFR A,B
         0x1E, 0x89,             // EXG A,B
         0x86, 0x56,             // LDA #$56
         0x1F, 0x81,             // TFR A,X: $FF56
         0x1F, 0x8B);            // TFR A,DP
    run(2);
    assertEquals(0x1234, regs.X());
    run(1);
    assertEquals(0x1212, regs.D());
    regs.setD(0x1234);
    run(1);
    assertEquals(0x3412, regs.D());
    run(2);
    assertEquals(0xFF56, regs.X());
    run(1);
    assertEquals(0x56, regs.DP());
  }

  @Test
  void softwareInterruptAndReturn() {
    mem.write16(0xFFFA, 0x2000);
    mem.write8(0x2000, 0x3B);    // RTI
    load(0x86, 0x42,             // LDA #$42
         0x3F,                   // SWI
         0x12);                  // NOP
    run(2);
    assertEquals(0x2000, regs.PC());
    assertEquals(0x8000 - 12, regs.S());
    assertEquals(0x50, regs.CC() & 0x50);
    regs.setA(0);
    run(1);
    assertEquals(ORG + 3, regs.PC());
    assertEquals(0x42, regs.A());
    assertEquals(0x8000, regs.S());
  }

  @Test
  void irqTakenUnlessMasked() {
    mem.write16(0xFFF8, 0x2000);
    load(0x12, 0x12,             // NOP, NOP (I set after reset)
         0x1C, 0xEF,             // ANDCC #$EF
         0x12);
    cpu.getSimulator().setLineIRQ(true);
    run(2);
    assertEquals(ORG + 2, regs.PC());
    run(1);
    assertEquals(Execution.IRQ, cpu.step());
    assertEquals(0x2000, regs.PC());
    assertEquals(ORG + 4, mem.readU16(0x8000 - 2));
    assertTrue((regs.CC() & 0x10) != 0);
  }

  @Test
  void cwaiAndSyncWaitForAnInterrupt() {
    mem.write16(0xFFF8, 0x2000);
    load(0x3C, 0xEF,             // CWAI #$EF
         0x13);                  // SYNC
    run(1);
    assertEquals(Execution.CWAI, cpu.step());
    assertEquals(0x8000 - 12, regs.S());
    cpu.getSimulator().setLineIRQ(true);
    assertEquals(Execution.IRQ, cpu.step());
    assertEquals(0x2000, regs.PC());
    assertEquals(0xC0, mem.readU8(regs.S()) & 0xD0, "stacked CC: E set, I cleared by the mask");

    load(0x13, 0x12);            // SYNC, NOP
    run(1);
    assertEquals(Execution.SYNC, cpu.step());
    cpu.getSimulator().setLineIRQ(true);
    assertEquals(Execution.NORMAL, cpu.step());
    assertEquals(ORG + 2, regs.PC());
  }

  @Test
  void illegalOpcode() {
    load(0x01);
    assertEquals(Execution.ILLEGAL, cpu.step());
  }

  @Test
  void disassemblerPrintsMnemonics() {
    load(0x86, 0x05,             // LDA #5
         0x10, 0xCE, 0x12, 0x34, // LDS #$1234
         0x11, 0x3F,             // SWI3
         0x34, 0x40,             // PSHS U
         0x1C, 0xFE,             // ANDCC #$FE
         0x17, 0x00, 0x00);      // LBSR
    final Instructions set = new Instructions(true);
    final DasmCore dasm = new DasmCore(mem, null, null);
    final String[] expected = {"LDA   #5", "LDS   #$1234", "SWI3", "PSHS  U", "ANDCC #$FE", "LBSR  $100F"};
    int pc = ORG;
    for (String e : expected) {
      final Instruction inst = set.fetch(mem, pc);
      assertTrue(dasm.DASM(inst, pc + inst.getOpcodeLen()).toString().contains("]  " + e), e);
      pc = dasm.getNextFetchAddress();
    }
  }
}
