/*
 * Tests the memory helpers. FlexLoader reads a FLEX .cmd file into a 64 KB memory and dumps it
 * back to disk. RawMemory applies its access flags and byte order. ShadowMemory and MultipleMemory
 * expose other memories at a shifted address window. Each test builds its own memories, and the
 * file tests write into a JUnit temporary directory.
 */
package frc.emul.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import frc.emul.api.IMemory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MemoryTest {

  @Test
  void flexLoaderReadsRecordsAndStartAddress(@TempDir Path dir) throws Exception {
    final Path cmd = dir.resolve("prog.cmd");
    // Each record starts with a type byte. A 0x02 record holds a big-endian address, a count and
    // that many bytes, and a 0x16 record holds the start address. The file closes with a 0x00
    // byte. load_CMD returns the start address, here 0x1200, and the bytes land big-endian, so
    // 0x0A0B is read at 0x1234.
    Files.write(cmd, new byte[] {
        0x02, 0x12, 0x34, 0x03, 0x0A, 0x0B, 0x0C,   // 3 bytes at $1234
        0x16, 0x12, 0x00,                           // start address
        0x02, (byte)0xFF, (byte)0xFE, 0x02, 0x55, 0x66, // last two bytes
        0x00 });
    final FlexLoader loader = new FlexLoader();
    assertEquals(0x1200, loader.load_CMD(cmd.toFile()));
    final IMemory mem = loader.getMemory();
    assertEquals(0x0A0B, mem.readU16(0x1234));
    assertEquals(0x0C, mem.readU8(0x1236));
    assertEquals(0x5566, mem.readU16(0xFFFE));

    final File dump = dir.resolve("mem.bin").toFile();
    // dumpMemory writes all 65536 bytes, so a byte's file offset equals its address: offset 0x1235
    // holds the 0x0B loaded there.
    FlexLoader.dumpMemory(mem, dump.getPath());
    final byte[] bytes = Files.readAllBytes(dump.toPath());
    assertEquals(65536, bytes.length);
    assertEquals(0x0B, bytes[0x1235]);

    // A record cut off right after its address must raise EOFException instead of returning a
    // start address.
    Files.write(cmd, new byte[] {0x02, 0x00, 0x10});
    assertThrows(java.io.EOFException.class, () -> loader.load_CMD(cmd.toFile()));
  }

  @Test
  void rawMemoryRightsAndByteOrder() {
    // The ROM and RAM blocks differ only in their third flag. With it false, write8 is ignored
    // (the byte reads back 0) and load returns false. With it true, writes land.
    final RawMemory rom = new RawMemory("ROM", 0x100, 4, false, false, false, false);
    rom.write8(0x100, 1);
    assertEquals(0, rom.readU8(0x100));
    assertFalse(rom.load(new byte[] {1}, 0, 0x100, 1));
    final RawMemory ram = new RawMemory("RAM", 0x100, 4, false, false, true, false);
    // With these flags a word is stored low byte first: 0x12FE puts 0xFE at 0x100. Read signed,
    // that byte gives -2.
    ram.write16(0x100, 0x12FE);
    assertEquals(0xFE, ram.readU8(0x100));
    assertEquals(0x12FE, ram.readU16(0x100));
    assertEquals(-2, ram.readS8(0x100));
    // The 4-byte block covers 0x100 to 0x103, so a 2-byte write at 0x103 would run past its end,
    // and canWrite refuses it.
    assertFalse(ram.canWrite(0x103, 2));
  }

  @Test
  void shadowAndMultipleMemoriesShiftAddresses() {
    final RawMemory a = new RawMemory("A", 0x0000, 0x100, false, true, true, false);
    final RawMemory b = new RawMemory("B", 0x4000, 0x100, false, true, true, false);
    // The shadow shows a at 0xC000, so 0xC005 reaches a's 0x0005. Its last address is 0xC000 +
    // 0x100 - 1 = 0xC0FF.
    final ShadowMemory shadow = new ShadowMemory(a, 0xC000);
    shadow.write8(0xC005, 0x77);
    assertEquals(0x77, a.readU8(0x0005));
    assertEquals(0xC0FF, shadow.getLastAddress());
    assertTrue(shadow.canWrite(0xC0FF, 1));

    // Each write goes to every memory in the array, each at its own base. 0xE010 is offset 0x10,
    // so a gets the word at 0x0010 and b at 0x4010. With no read memory named, banks reads 0 at
    // 0xE020 even though b holds 9 there.
    final MultipleMemory banks = new MultipleMemory(0xE000, new IMemory[] {a, b});
    banks.write16(0xE010, 0xBEEF);
    assertEquals(0xBEEF, a.readU16(0x0010));
    assertEquals(0xBEEF, b.readU16(0x4010));
    b.write8(0x4020, 9);
    assertEquals(0, banks.readU8(0xE020));

    // Naming b as the separate read memory makes the same address read 9. Filling then reaches
    // only the write memories: a's byte becomes 3 while b keeps its 9.
    final MultipleMemory readFromB = new MultipleMemory(0xE000, new IMemory[] {a}, b);
    assertEquals(9, readFromB.readU8(0xE020));
    readFromB.fill((byte)3);
    assertArrayEquals(new int[] {3, 9}, new int[] {a.readU8(0x20), b.readU8(0x4020)});
  }
}
