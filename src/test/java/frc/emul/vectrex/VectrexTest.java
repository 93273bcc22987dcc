/*
 * Runs a whole Vectrex on a headless display and a fake joystick and checks the vector lines left
 * in the display's active buffer, with either the system ROM or a cartridge from stubs/roms.
 * Further tests cover joystick buttons read through the port A register select, saving and loading
 * machine state, breakpoints, tracing, the memory map, BIOS labels, VIA register persistence,
 * display frame buffers and ROM identification. The joystick's axis and buttons live in two fields
 * that a test sets before stepping, so the machine sees whatever the current test last wrote.
 */
package frc.emul.vectrex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import frc.emul.api.engine.IEngineBreakpoint;
import frc.emul.api.engine.IEngineBreakpointManager;
import frc.emul.api.ui.IController;
import frc.emul.api.ui.IDisplay;
import frc.emul.api.ui.IVectrexUI;
import frc.emul.vectrex.ui.GfxItem;
import frc.emul.vectrex.ui.HeadlessDisplay;
import frc.emul.vectrex.utils.Roms;
import frc.emul.via6522.Via6522;
import frc.emul.via6522.Via6522Lines;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class VectrexTest {
  /**
   * Both paths are relative to the working directory the tests run from.
   */
  static final String SYSTEM_ROM = "stubs/roms/standin-system.rom";
  static final String CARTRIDGE = "stubs/roms/standin-cart.bin";

  private final HeadlessDisplay display = new HeadlessDisplay();
  private int axisX;
  /**
   * The button state is active-low: 0x0F means all four are up, and clearing bit n presses button
   * n, as isButtonPressed tests.
   */
  private int buttons = 0x0F;

  /** Joystick 1: its X axis and buttons are set by the tests. */
  private final IController joystick = new IController() {
    public boolean isButtonPressed(int aButton) { return ((buttons >> aButton) & 1) == 0; }
    public int getButtonsState() { return buttons; }
    // Digital X is just the sign of the analog value, so 127 reads as 1.
    public int getDigitalX() { return Integer.signum(axisX); }
    public int getDigitalY() { return 0; }
    public int getAnalogX() { return axisX; }
    public int getAnalogY() { return 0; }
  };

  private final IVectrexUI ui = new IVectrexUI() {
    public IDisplay getDisplay() { return display; }
    public IController getJoystick1() { return joystick; }
    public IController getJoystick2() { return null; }
  };

  /** Runs until the display shows a frame with lines, then a few more frames. */
  private List<GfxItem> lines(Vectrex vectrex, int frames) throws Exception {
    // Only the buffer as it stands after the last step is read. Points are dropped, so the counts
    // checked by callers are of lines alone.
    final List<GfxItem> lines = new ArrayList<>();
    for (int i = 0; i < frames; i++) {
      assertTrue(vectrex.step(10000));
    }
    for (GfxItem item : display.getActiveBuffer()) {
      if (!item.isPoint()) {
        lines.add(item);
      }
    }
    return lines;
  }

  @Test
  void systemRomDrawsItsSquareWhichTheJoystickMoves() throws Exception {
    // Ten steps let the ROM draw its square: four lines, the first starting at x 0 and horizontal
    // (y0 equals y1), each ending where the next begins.
    final Vectrex vectrex = new Vectrex(ui, SYSTEM_ROM);
    vectrex.initialise();
    final List<GfxItem> square = lines(vectrex, 10);
    assertEquals(4, square.size());
    assertEquals(0f, square.get(0).x0, 0.001f);
    assertEquals(square.get(0).y0, square.get(0).y1, 0.001f);
    assertEquals(square.get(0).x1, square.get(1).x0, 0.001f);

    // Full right on analog X. 0x0E clears bit 0, pressing the first button. Twenty more steps must
    // move the square right (x0 above 0.1) and add a fifth line for that button.
    axisX = 127;
    buttons = 0x0E;
    final List<GfxItem> moved = lines(vectrex, 20);
    assertEquals(5, moved.size(), "square and the mark of button 1");
    assertTrue(moved.get(0).x0 > 0.1f);
  }

  @Test
  void cartridgeDrawsItsTriangleInstead() throws Exception {
    final Vectrex vectrex = new Vectrex(ui, SYSTEM_ROM);
    // A cartridge loaded before initialise changes what runs: three lines that close on
    // themselves, the last ending where the first starts.
    assertTrue(vectrex.loadCartridgeROM(new File(CARTRIDGE)));
    assertTrue(vectrex.getMemory().isCartridgeLoaded());
    vectrex.initialise();
    final List<GfxItem> triangle = lines(vectrex, 10);
    assertEquals(3, triangle.size());
    assertEquals(triangle.get(0).x0, triangle.get(2).x1, 0.001f);
    assertEquals(triangle.get(0).y0, triangle.get(2).y1, 0.001f);

    // Passing null still returns true. Address 0 then reads 1, the same value memoryMap finds at
    // 0x7FFF with no cartridge.
    assertTrue(vectrex.loadCartridgeROM(null));
    assertEquals(1, vectrex.getMemory().readU8(0x0000));
  }

  @Test
  void buttonsOfJoystickOneReadThroughSoundRegister14() {
    // Peripherals is driven only through the VIA's port lines. Port A carries register number 14,
    // PB goes 0x18 and then 0x08 with a Peripherals step after each, and port A then reads 0xFE.
    // That is the joystick's active-low 0x0E in the low bits, with the upper four bits high.
    final Via6522Lines wires = new Via6522Lines();
    final Via6522 via = new Via6522(null, wires);
    final Peripherals periph = new Peripherals(null, wires, via);
    periph.setUI(ui);
    buttons = 0x0E;
    wires.via_write_PA(14);
    wires.via_write_PB(0x18);
    periph.step();
    wires.via_write_PB(0x08);
    periph.step();
    assertEquals(0xFE, wires.via_read_PA());
  }

  @Test
  void saveThenLoadRestoresTheMachine() throws Exception {
    final Vectrex vectrex = new Vectrex(ui, SYSTEM_ROM);
    vectrex.initialise();
    axisX = 127;
    // Thirty thousand steps with the stick full right take the byte at 0xC880 off zero. State is
    // saved at that point, the machine runs on until the byte changes, and load must bring back
    // both the program counter and that byte.
    vectrex.step(30000);
    final ByteArrayOutputStream state = new ByteArrayOutputStream();
    vectrex.save(new DataOutputStream(state));
    final int pc = vectrex.getCPU().getCurrentPC();
    final int posX = vectrex.getMemory().readU8(0xC880);
    assertTrue(posX > 0);

    vectrex.step(30000);
    assertTrue(vectrex.getMemory().readU8(0xC880) != posX);
    vectrex.load(new DataInputStream(new ByteArrayInputStream(state.toByteArray())));
    assertEquals(pc, vectrex.getCPU().getCurrentPC());
    assertEquals(posX, vectrex.getMemory().readU8(0xC880));
  }

  @Test
  void breakpointStopsExecution() throws Exception {
    final Vectrex vectrex = new Vectrex(ui, SYSTEM_ROM);
    vectrex.initialise();
    final IEngineBreakpoint frame = new IEngineBreakpoint() {
      public int getAddress() { return 0xE07D; }
      public boolean isTemporary() { return true; }
      public boolean evaluate(Vectrex v) { return v.getMemory().readU8(0xC880) == 0; }
    };
    // The manager reports a hit whenever the PC equals 0xE07D. exec must then stop with a
    // BreakpointException that carries the address and the temporary flag, leaving the PC on that
    // address.
    vectrex.setBreakpointManager(new IEngineBreakpointManager() {
      public boolean isEmpty() { return false; }
      public IEngineBreakpoint checkForHit() {
        return vectrex.getCPU().getCurrentPC() == frame.getAddress() ? frame : null;
      }
    });
    final BreakpointException hit = assertThrows(BreakpointException.class, vectrex::exec);
    assertEquals(0xE07D, hit.getAddress());
    assertTrue(hit.isTemporaryBreakpoint());
    assertEquals(0xE07D, vectrex.getCPU().getCurrentPC());
  }

  @Test
  void traceJoinsDisassemblyAndStack() throws Exception {
    // Built without a system ROM, the machine runs a program written straight into memory at
    // 0xE000, with the reset vector at 0xFFFE pointing there. initTrace is called before
    // initialise.
    final Vectrex vectrex = new Vectrex(ui);
    final VectrexMemory mem = vectrex.getMemory();
    final int[] program = {0x86, 0x12, 0xA6, 0x87};   // LDA #$12, LDA ??,X
    for (int i = 0; i < program.length; i++) {
      mem.write8(0xE000 + i, program[i]);
    }
    mem.write16(0xFFFE, 0xE000);
    vectrex.initTrace();
    vectrex.initialise();
    final PrintStream stdout = System.out;
    final ByteArrayOutputStream console = new ByteArrayOutputStream();
    // stdout is captured and stderr silenced. Both are restored in finally, so a failing step
    // cannot leave later tests writing into these buffers.
    System.setOut(new PrintStream(console, true));
    final PrintStream stderr = System.err;
    System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
    try {
      assertFalse(vectrex.step(5));
    } finally {
      System.setOut(stdout);
      System.setErr(stderr);
    }
    // step(5) must return false. The console must still hold the indexed LDA shown as ??,X and the
    // register dump A=12 from the first LDA.
    assertTrue(console.toString().contains("LDA   ??,X "), console.toString());
    assertTrue(console.toString().contains("A=12"));
  }

  @Test
  void memoryMap() throws Exception {
    // Without a cartridge, 0x7FFF reads 1. A byte written at 0xC810 reads back at 0xCC10, 0x400
    // higher. A VIA register written at 0xD002 reads back at 0xD012, 16 higher, yet
    // canRead(0xD000, 1) is false. Reading 0x8000 and writing 0xD800 both throw
    // InvalidParameterException.
    final VectrexMemory mem = new Vectrex(ui).getMemory();
    assertEquals(1, mem.readU8(0x7FFF));
    mem.write8(0xC810, 0x5A);
    assertEquals(0x5A, mem.readU8(0xCC10));
    mem.write8(0xD002, 0x9F);
    assertEquals(0x9F, mem.readU8(0xD012));
    assertFalse(mem.canRead(0xD000, 1));
    assertThrows(InvalidParameterException.class, () -> mem.readU8(0x8000));
    assertThrows(InvalidParameterException.class, () -> mem.write8(0xD800, 0));
  }

  @Test
  void biosLabels() throws Exception {
    // The debug binder maps BIOS labels both ways, and an unknown address gives null.
    final VectrexAddrBinder binder = VectrexAddrBinder.newDebugBinder();
    assertEquals("VIA_PORT_B", binder.getLabel(0xD000));
    assertEquals(0xF192, binder.getAddress("BIOS_WAIT_FRAME"));
    assertNull(binder.getLabel(0x1234));

    // parse is private, so it is reached through reflection. It reads lines of the form NAME EQU
    // $hex and adds them to the same binder.
    final Method parse = VectrexAddrBinder.class.getDeclaredMethod("parse", InputStream.class);
    parse.setAccessible(true);
    parse.invoke(binder, new ByteArrayInputStream("LIVES EQU $05\nSCORE EQU $C8A0\n".getBytes()));
    assertEquals(0x05, binder.getAddress("LIVES"));
    assertEquals(0xC8A0, binder.getAddress("SCORE"));
  }

  @Test
  void viaRegistersLoadBackAsSaved() throws Exception {
    // The mapping covers 0x800 bytes from 0xD000 over one VIA. Three registers are written and
    // saved. The two at 0xD002 and 0xD003 are then zeroed, and load must bring back 0x9F and 0x11.
    final Via6522Mapping registers = new Via6522Mapping(0xD000, 0x800);
    registers.setVIA6522(new Via6522(null, new Via6522Lines()));
    registers.write8(0xD00C, 0xCC);
    registers.write8(0xD002, 0x9F);
    registers.write8(0xD003, 0x11);
    final ByteArrayOutputStream state = new ByteArrayOutputStream();
    assertTrue(registers.save(state, false));
    registers.write8(0xD002, 0);
    registers.write8(0xD003, 0);
    assertTrue(registers.load(new ByteArrayInputStream(state.toByteArray()), false));
    assertEquals(0x9F, registers.readU8(0xD002));
    assertEquals(0x11, registers.readU8(0xD003));
  }

  @Test
  void removingThePointOfAnEndedFrameKeepsThatFrame() {
    // frameCompleted ends the frame holding the point. removeLastPoint must not take the point out
    // of that ended frame, so once a line is added the active buffer still starts with the point.
    final HeadlessDisplay screen = new HeadlessDisplay();
    screen.addPoint(0.5f, 0.5f, 100);
    screen.frameCompleted();
    screen.removeLastPoint();
    screen.addLine(0f, 0f, 1f, 1f, 100);
    assertTrue(screen.getActiveBuffer().get(0).isPoint());
  }

  @Test
  void romTypesAndNames() throws Exception {
    // Type and name come from the contents, whether given as a File or an InputStream. Eight bytes
    // with no recognised header give TYPE_UNKNOWN and a null name.
    assertEquals(Roms.TYPE_SYSTEM, Roms.getRomType(new File(SYSTEM_ROM)));
    assertEquals("STAND-IN SYSTEM", Roms.getRomName(new File(SYSTEM_ROM)));
    assertEquals(Roms.TYPE_CARTRIDGE, Roms.getRomType(new File(CARTRIDGE)));
    assertEquals("STAND-IN CART", Roms.getRomName(new File(CARTRIDGE)));
    final byte[] other = {1, 2, 3, 4, 5, 6, 7, 8};
    assertEquals(Roms.TYPE_UNKNOWN, Roms.getRomType(new ByteArrayInputStream(other)));
    assertNull(Roms.getRomName(new ByteArrayInputStream(other)));
  }
}
