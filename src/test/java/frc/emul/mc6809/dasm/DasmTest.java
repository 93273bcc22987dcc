/*
 * Tests the 6809 disassembler in two ways: whole Dasm runs from a properties file or a byte array,
 * and single instructions fetched from an Instructions set and decoded by DasmCore. Each test
 * writes its own bytes, so every expected string follows from them. DasmRegs is filled with
 * overlapping register areas to check which value applies at each address.
 */
package frc.emul.mc6809.dasm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import frc.emul.mc6809.Instruction;
import frc.emul.mc6809.Instructions;
import frc.emul.mc6809.Operand;
import frc.emul.util.AddressBinder;
import frc.emul.util.RawMemory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DasmTest {
  /**
   * Four data bytes at $0100, then code from $0104. BEQ at $0106 jumps $0108 + 2 = $010A, and BNE
   * at $0108 with offset 0 also lands on $010A.
   */
  private static final byte[] PROGRAM = {
      'A', 'B', 'C', 0,              // $0100 data
      (byte)0x86, 0x05,              // $0104 LDA #5
      0x27, 0x02,                    // $0106 BEQ $010A
      0x26, 0x00,                    // $0108 BNE $010A
      0x7E, 0x01, 0x04,              // $010A JMP START
      0x39 };                        // $010D RTS

  @Test
  void propertyFileEndToEnd(@TempDir Path dir) throws Exception {
    final Path bin = dir.resolve("p.bin");
    final Path asm = dir.resolve("p.asm");
    final Path props = dir.resolve("p.properties");
    Files.write(bin, PROGRAM);
    // .STOP is exclusive, so $010E keeps the RTS at $010D. CC = $04 sets Z over $0106-$0108: BEQ
    // is marked as jumping and BNE as passing. Q is not a register, so its line must report an
    // error without failing the run.
    Files.writeString(props, String.join("\n",
        ".ORG $0100", ".START $0100", ".STOP $010E",
        ".DATA [$0100-$0103] = TEXT",
        ".LABEL $0104 = *START",
        ".REG CC [$0106-$0108] = $04",
        ".REG Q [$0100-$0101] = $00",
        ".LABEL $0108 = NEXT"));
    // The parse error goes to standard output, so output is captured here and restored in finally
    // even if the call throws.
    final PrintStream stdout = System.out;
    final ByteArrayOutputStream console = new ByteArrayOutputStream();
    System.setOut(new PrintStream(console, true));
    try {
      assertTrue(Dasm.disassemble(bin.toString(), asm.toString(), props.toString()));
    } finally {
      System.setOut(stdout);
    }
    assertTrue(console.toString().contains("*** ERROR while parsing property line (.REG Q"));

    final String out = Files.readString(asm, StandardCharsets.UTF_8);
    final String[] lines = out.split("\\R");
    assertTrue(out.contains("TEXT:"));
    assertTrue(out.contains("0100 .data $41 $42 $43 $00"));
    assertTrue(out.contains("; ascii \"ABC.\""));
    // START is declared with a leading star but must print without it, after an empty line.
    assertTrue(out.contains("\n\nSTART:\n"));
    assertTrue(out.contains("LDA   #5"));
    assertTrue(out.matches("(?s).*BEQ   \\$010A +; \\+jump.*"));
    assertTrue(out.contains("NEXT:"));
    assertTrue(out.matches("(?s).*BNE   \\$010A +; -pass.*"));
    // JMP is followed by RTS, so lines[i + 1] exists; an empty line must follow the jump.
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].contains("JMP   START")) {
        assertEquals("", lines[i + 1]);
      }
    }
    assertTrue(out.contains("RTS"));

    // Reads only the labels, both the .LABEL names and the .DATA area name.
    final AddressBinder labels = new AddressBinder();
    Dasm.gatherDasmLabels(props.toString(), labels);
    assertEquals(0x0104, labels.getAddress("START"));
    assertEquals("TEXT", labels.getLabel(0x0100));
  }

  @Test
  void byteArrayConstructorDisassemblesTheGivenBytes() throws Exception {
    // Three bytes placed at $0200; the types array has the same 0x10001 size as DasmParams.types.
    final Dasm dasm = new Dasm(new AddressBinder(), false, new byte[] {(byte)0x86, 0x42, 0x39}, 0x200);
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    dasm.disassemble(0x200, 3, null, new byte[0x10001], new PrintStream(out, true));
    assertTrue(out.toString().contains("LDA   #$42"));
    assertTrue(out.toString().contains("RTS"));
  }

  @Test
  void pushAndPullRegisterLists() {
    final RawMemory mem = new RawMemory("M", 0, 16, false, true, true, false);
    // Postbyte $40 names U for PSHS but S for PSHU. $C6 sets bits 7, 6, 2 and 1, printed in order
    // A, B, stack, PC.
    final int[] code = {0x34, 0x40, 0x36, 0x40, 0x35, 0xC6, 0x37, 0xC6};
    for (int i = 0; i < code.length; i++) {
      mem.write8(i, code[i]);
    }
    final String[] expected = {"PSHS  U", "PSHU  S", "PULS  A,B,U,PC", "PULU  A,B,S,PC"};
    final Instructions set = new Instructions(false);
    final DasmCore dasm = new DasmCore(mem, null, null);
    for (int i = 0; i < expected.length; i++) {
      final Instruction inst = set.fetch(mem, i * 2);
      // DASM takes the address just after the one-byte opcode.
      assertTrue(dasm.DASM(inst, i * 2 + 1).toString().endsWith(expected[i]), expected[i]);
    }
  }

  @Test
  void registerAreasLastDeclaredWins() {
    final DasmRegs regs = new DasmRegs();
    // A is 1 over $0100-$01FF, then $FF over $0140-$014F. The later area wins inside its range,
    // and $FF read signed gives -1.
    regs.addRegValue(Operand.REG_A, 0x100, 0x1FF, 1);
    regs.addRegValue(Operand.REG_A, 0x140, 0x14F, 0xFF);
    assertEquals(1, regs.getRegU(Operand.REG_A, 0x13F));
    assertEquals(0xFF, regs.getRegU(Operand.REG_A, 0x140));
    assertEquals(-1, regs.getRegS(Operand.REG_A, 0x14F));
    assertEquals(1, regs.getRegU(Operand.REG_A, 0x150));
    // A wider later area overrides both earlier ones, and nothing covers $0200.
    regs.addRegValue(Operand.REG_A, 0x0F0, 0x1FF, 3);
    assertEquals(3, regs.getRegU(Operand.REG_A, 0x145));
    assertFalse(regs.isAvailable(Operand.REG_A, 0x200));

    // A D area yields A = $12 and B = $34. D is only available where both halves are known.
    regs.addRegValue(Operand.REG_D, 0x180, 0x181, 0x1234);
    assertEquals(0x12, regs.getRegU(Operand.REG_A, 0x180));
    assertEquals(0x34, regs.getRegU(Operand.REG_B, 0x181));
    assertTrue(regs.isAvailable(Operand.REG_D, 0x181));
    assertFalse(regs.isAvailable(Operand.REG_D, 0x182));

    // LDA D,X takes its offset from the A and B areas
    regs.addRegValue(Operand.REG_X, 0x180, 0x181, 0x0100);
    final RawMemory mem = new RawMemory("M", 0x180, 2, false, true, true, false);
    mem.write8(0x180, 0xA6);
    mem.write8(0x181, 0x8B);
    final DasmCore dasm = new DasmCore(mem, regs, null);
    // The D,X comment shows the effective address, $1234 + $0100 = $1334.
    assertTrue(dasm.DASM(new Instructions(false).fetch(mem, 0x180), 0x181).toString().matches(".*LDA   D,X +; \\$1334"));
  }

  @Test
  void instructionEndAddresses() {
    final RawMemory mem = new RawMemory("M", 0, 16, false, true, true, false);
    final Instructions set = new Instructions(false);
    final Instruction lda = set.fetchPage0(0xA6);
    // postbyte -> instruction length
    final int[][] forms = {{0x84, 2}, {0x05, 2}, {0x80, 2}, {0x83, 2}, {0x88, 3}, {0x89, 4},
                           {0x9F, 4}, {0x8C, 3}, {0x9D, 4}, {0x86, 2}, {0x8B, 2}};
    // Length by postbyte: no offset, 5-bit offset, auto-increment/decrement, A,X and D,X take 2
    // bytes; 8-bit offset or PCR takes 3; 16-bit offset, extended indirect or 16-bit PCR indirect
    // takes 4.
    for (int[] form : forms) {
      mem.write8(1, form[0]);
      assertEquals(form[1], DasmUtils.getInstructionEndAddress(lda, 0, mem), Integer.toHexString(form[0]));
    }
    // LDS immediate has a two-byte opcode plus a two-byte operand, giving 4. PSHS has a one-byte
    // opcode plus a mask byte, giving 2.
    assertEquals(4, DasmUtils.getInstructionEndAddress(set.fetch(0x10, 0xCE), 0, mem));
    assertEquals(2, DasmUtils.getInstructionEndAddress(set.fetchPage0(0x34), 0, mem));
    // BSR counts as a step-in opcode and BRA does not.
    assertTrue(DasmUtils.isStepInOpcode(set.fetchPage0(0x8D)));
    assertFalse(DasmUtils.isStepInOpcode(set.fetchPage0(0x20)));
  }
}
