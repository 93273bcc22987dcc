/*
 * Steps the 6522 VIA model one tick at a time. It checks timer 1 in one-shot and free-run modes
 * with its PB7 output, timer 2 with the interrupt enable and flag registers and the IRQ line, and
 * a VIA interrupt taken by the CPU of a full Vectrex. JUnit makes a fresh instance per test, so
 * each test starts from a VIA that the constructor initialised and reset. That VIA logs every
 * timer start and time-out to the events list, whose order the assertions check.
 */
package frc.emul.via6522;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import frc.emul.api.ui.IController;
import frc.emul.api.ui.IDisplay;
import frc.emul.api.ui.IVectrexUI;
import frc.emul.vectrex.Vectrex;
import frc.emul.vectrex.VectrexMemory;
import frc.emul.vectrex.ui.HeadlessDisplay;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class Via6522Test {
  private final Via6522Lines lines = new Via6522Lines();
  private final Via6522 via = new Via6522(null, lines);
  private final List<String> events = new ArrayList<>();

  Via6522Test() {
    via.initialise();
    via.reset();
    via.addTimerListener(new I6522TimerListener() {
      public void timerStarting(int timer, int delay) { events.add("start" + timer + ":" + delay); }
      public void timerTimeout(int timer) { events.add("timeout" + timer); }
    });
  }

  private void step(int n) {
    for (int i = 0; i < n; i++) {
      via.step();
    }
  }

  @Test
  void timer1OneShotAndFreeRun() {
    // ACR 0x80 enables PB7 output with timer 1 in one-shot mode. Writing the high counter byte
    // starts the timer with 3 and logs start1:3, and PB7 stays low while counting. Flag 0x40
    // appears only on the fourth step.
    via.setViaACR(0x80);
    via.setViaT1CL(3);
    via.setViaT1CH(0);
    assertEquals(0, lines.read_PB() & 0x80, "PB7 low while counting");
    step(3);
    assertEquals(0, via.getViaIFR() & 0x40);
    step(1);
    assertEquals(0x40, via.getViaIFR() & 0x40);
    assertEquals(0x80, lines.read_PB() & 0x80, "PB7 high at time-out");
    // Writing 0x40 to IFR clears that flag. Ten more steps leave it clear and log no second
    // timeout1.
    via.setViaIFR(0x40);
    step(10);
    assertEquals(0, via.getViaIFR() & 0x40, "one shot");
    assertEquals(List.of("start1:3", "timeout1"), events);

    // ACR 0xC0 adds free-run. With latch 1, PB7 is high after two steps and low after two more,
    // one toggle per time-out. That makes three timeout1 events in all: one from the one-shot part
    // and two here.
    via.setViaACR(0xC0);
    via.setViaT1LL(1);
    via.setViaT1CH(0);
    step(2);
    assertEquals(0x80, lines.read_PB() & 0x80);
    step(2);
    assertEquals(0, lines.read_PB() & 0x80, "free run toggles PB7");
    assertEquals(3, events.stream().filter("timeout1"::equals).count());
  }

  @Test
  void timer2AndInterruptLine() {
    // Bit 7 of an IER write chooses set or clear, so 0xA0 sets only the timer 2 enable, 0x20.
    // Timer 2 loaded with 2 flags on the third step. IFR bit 7 then shows an enabled flag pending,
    // and IRQ goes high.
    via.setViaIER(0xA0);
    assertEquals(0x20, via.getViaIER() & 0x7F);
    via.setViaT2CL(2);
    via.setViaT2CH(0);
    step(2);
    assertFalse(lines.read_IRQ());
    step(1);
    assertEquals(0xA0, via.getViaIFR() & 0xA0);
    assertTrue(lines.read_IRQ());
    // Over 300 further steps timer 2 logs no second timeout2.
    step(300);
    assertEquals(List.of("start2:2", "timeout2"), events);
    // 0x20 with bit 7 clear disables timer 2's interrupt. IRQ drops and IFR bit 7 clears, while
    // the timer 2 flag itself stays set.
    via.setViaIER(0x20);
    assertFalse(lines.read_IRQ());
    assertEquals(0x20, via.getViaIFR() & 0xA0);
  }

  @Test
  void viaInterruptReachesTheCpu() throws Exception {
    final HeadlessDisplay display = new HeadlessDisplay();
    final Vectrex vectrex = new Vectrex(new IVectrexUI() {
      public IDisplay getDisplay() { return display; }
      public IController getJoystick1() { return null; }
      public IController getJoystick2() { return null; }
    });
    final VectrexMemory mem = vectrex.getMemory();
    final int[] program = {
        0x10, 0xCE, 0xCB, 0xF0,         // LDS #$CBF0
        0x86, 0xC0, 0xB7, 0xD0, 0x0E,   // LDA #$C0, STA $D00E: T1 interrupt on
        0x86, 0x05, 0xB7, 0xD0, 0x04,   // LDA #5, STA $D004
        0x7F, 0xD0, 0x05,               // CLR $D005: start T1
        0x1C, 0xEF,                     // ANDCC #$EF
        0x20, 0xFE };                   // BRA *
    final int[] handler = {0x86, 0xAA, 0xB7, 0xC8, 0x00, 0x20, 0xFE};   // LDA #$AA, STA $C800, BRA *
    for (int i = 0; i < program.length; i++) {
      mem.write8(0xE000 + i, program[i]);
    }
    for (int i = 0; i < handler.length; i++) {
      mem.write8(0xE100 + i, handler[i]);
    }
    mem.write16(0xFFFE, 0xE000);
    mem.write16(0xFFF8, 0xE100);
    vectrex.initialise();
    assertTrue(vectrex.step(20));
    assertEquals(0xAA, mem.readU8(0xC800));
  }
}
