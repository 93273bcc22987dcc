package frc.emul.via6522;

import frc.emul.api.ILogger;
import frc.emul.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Rockwell 6522 VIA Chip Emulator
 */
public class Via6522 implements I6522InternalListener, I6522Core {

    // /////////////////////////////////////////////////////////////////////////
    // Statics
    // /////////////////////////////////////////////////////////////////////////

  private static final boolean DO_TRACE        = false;
    
  public static final int AC_LATCH_A   = 0x01;
    public static final int AC_LATCH_B   = 0x02;
    public static final int AC_SR0       = 0x04;
    public static final int AC_SR1       = 0x08;
    public static final int AC_SR2       = 0x10;
    public static final int AC_T2_PB6    = 0x20;
    public static final int AC_T1_FREE   = 0x40;
    public static final int AC_PB7_OUT   = 0x80;
    public static final int AC_SR        = AC_SR0 | AC_SR1 | AC_SR2;

    public static final int PC_CA1       = 0x01;
    public static final int PC_CA2_B0    = 0x02;
    public static final int PC_CA2_B1    = 0x04;
    public static final int PC_CA2_B2    = 0x08;
    public static final int PC_CB1       = 0x10;
    public static final int PC_CB2_B0    = 0x20;
    public static final int PC_CB2_B1    = 0x40;
    public static final int PC_CB2_B2    = 0x80;
    public static final int PC_CB2       = PC_CB2_B0 | PC_CB2_B1 | PC_CB2_B2;
    public static final int PC_CA2       = PC_CA2_B0 | PC_CA2_B1 | PC_CA2_B2;

    public static final int IF_CA2       = 0x01;
    public static final int IF_CA1       = 0x02;
    public static final int IF_SHIFT     = 0x04;
    public static final int IF_CB2       = 0x08;
    public static final int IF_CB1       = 0x10;
    public static final int IF_TIMER2    = 0x20;
    public static final int IF_TIMER1    = 0x40;
    public static final int IF_IRQ       = 0x80;

    public static final int IE_CA2       = 0x01;
    public static final int IE_CA1       = 0x02;
    public static final int IE_SHIFT     = 0x04;
    public static final int IE_CB2       = 0x08;
    public static final int IE_CB1       = 0x10;
    public static final int IE_TIMER2    = 0x20;
    public static final int IE_TIMER1    = 0x40;
    public static final int IE_SETCLR    = 0x80;

    public static final int SR_MODE_MASK  = 0x10;
    public static final int SR_MODE_INPUT = 0x00;
    public static final int SR_MODE_OUTPUT= 0x10;

    public static final int SR_OFF        = 0x00;
    public static final int SR_IN_T2      = 0x04;
    public static final int SR_IN_CLOCK   = 0x08;
    public static final int SR_IN_CB1     = 0x0C;
    public static final int SR_OUT_T2_FREE= 0x10;
    public static final int SR_OUT_T2     = 0x14;
    public static final int SR_OUT_CLOCK  = 0x18;
    public static final int SR_OUT_CB1    = 0x1C;

    public static final int CA2_MODE_MASK   = 0x08;
    public static final int CA2_MODE_INPUT  = 0x00;
    public static final int CA2_MODE_OUTPUT = 0x08;
    public static final int CA2_IN_LOW      = 0x00;
    public static final int CA2_IN_LOW_INDEP= 0x02;
    public static final int CA2_IN_HI       = 0x04;
    public static final int CA2_IN_HIGH_INDEP=0x06;
    public static final int CA2_HANDSHAKE   = 0x08;
    public static final int CA2_PULSE       = 0x0A;
    public static final int CA2_LOW         = 0x0C;
    public static final int CA2_HIGH        = 0x0E;

    public static final int CB2_MODE_MASK   = 0x80;
    public static final int CB2_MODE_INPUT  = 0x00;
    public static final int CB2_MODE_OUTPUT = 0x80;
    public static final int CB2_IN_LOW      = 0x00;
    public static final int CB2_IN_LOW_INDEP= 0x20;
    public static final int CB2_IN_HI       = 0x40;
    public static final int CB2_IN_HIGH_INDEP=0x60;
    public static final int CB2_HANDSHAKE   = 0x80;
    public static final int CB2_PULSE       = 0xA0;
    public static final int CB2_LOW         = 0xC0;
    public static final int CB2_HIGH        = 0xE0;

    // /////////////////////////////////////////////////////////////////////////
    // Constructor
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Constructor
     * @param logger Logger to use
     * @param lines Internal VIA lines
     */
    public Via6522(final ILogger logger, final I6522InternalLines lines) {

        // Logger to use
        this.logger = logger;

        // Internal lines
        this.lines  = lines;

        // Attach myself
        lines.add6522Listener(this);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Lifecycle
    // /////////////////////////////////////////////////////////////////////////

    /** Initialise */
    public void initialise() {

        // Default
        SR_bits = 8;
    }

    /** Reset */
    public void reset() {

        // Reset
        DDRB = 0x00; IRB = 0x00; ORB = 0x00;
        DDRA = 0x00; IRA = 0x00; ORA = 0x00;
        PCR  = 0x00;
        ACR  = 0x00;
        IER  = 0x00; clearIF(~IF_IRQ);

        // Timers
        T2_run = false;
        T1_run = false;

        // Shift register
        SR_bits = 8; SR_delay = 0;

        // Write port outputs
        outputPA(); outputPB();

        // Reset
        setCB1(false);
        setCB2(false);
        setCA2(false);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Timer listener registration
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Add timer listener
     * @param listener Timer listener to add
     */
    public void addTimerListener(final I6522TimerListener listener) {

        // Attach
        timerListeners.add(listener);
    }

    /**
     * Remove timer listener
     * @param listener Timer listener to remove
     */
    public void removeTimerListener(final I6522TimerListener listener) {

        // Detach
        timerListeners.remove(listener);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Main Loop
    // /////////////////////////////////////////////////////////////////////////

    /** Step */
    public void step() {

        // Timer 1 handling
        if (T1_run) { stepTimer1(); }

        // Timer 2 handling
        if (T2_run) { stepTimer2(); }

        // Shift Register
        if ((ACR & AC_SR) != 0) { shiftOut(); }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Shift Register
    // /////////////////////////////////////////////////////////////////////////

    /** Shift Register */
    private void shiftOut() {

        // Still busy?
        if (SR_bits > 7) { return; }

        // Next bit?
        if (--SR_delay > 0) {

            // No shift
            setCB1(false);

            // Done
            return;
        }

        // Reset delay
        SR_delay = 2;

        // One more bit
        ++SR_bits;

        // Get MSB
        int out = (SR >> 7) & 0x01;

        // Put back into ring buffer
        SR = ((SR << 1) | out) & 0xFF;

        // Forward bit
        setCB2(out == 1);

        // Shift
        setCB1(true);

        // Done (still armed?)
        if (SR_bits == 8 && SR_armed) { SR_armed    = false; setIF(IF_SHIFT); }
    }

    // /////////////////////////////////////////////////////////////////////////
    // On-step Timer 1 mode
    // /////////////////////////////////////////////////////////////////////////

    /** Timer 1 handling */
    private void stepTimer1() {

        // Step counter
        if (--T1C >= 0) {

            // Still counting
            return;
        }

        // Timeout!
        if ((ACR & AC_T1_FREE) != 0) {

            // Free run mode
            T1C = (T1LH << 8) | T1LL;

            trace("T1 timeout - reloading $" + Utils.HEX(4, T1C));

        } else {

            // One shot mode
            T1_run = false;

            trace("T1 timeout (One shot mode)");
        }

        // Toggle PB7
        setT1PB7(!T1_pb7);

        // Set interrupt
        setIF(IF_TIMER1);

        // Fire event
        fireTimerTimeout(1);
    }

    // /////////////////////////////////////////////////////////////////////////
    // On-step Timer 2 mode
    // /////////////////////////////////////////////////////////////////////////

    /** Timer 2 handling */
    private void stepTimer2() {

        // Mode?
        if ((ACR & AC_T2_PB6) != 0) {

            // PB6 pulse counting
            int pb6 = lines.via_read_PB() & 0x40;

            // Toggled?
            if ((pb6 ^ T2_pb6) == 0) {

                // No toggle yet
                return;
            }

            // Store state
            T2_pb6 = pb6;

            // Low-edge?
            if (pb6 != 0) { return; }

            trace("T2 low PB6 pulse detected (count = " + T2C + "-1)");

            // Set new counter
            T2C = (T2C - 1) & 0xFFFF;

            // Still counting
            if (T2C > 0) { return; }

            trace("T2 timeout (PB6 pulse mode - " + (T2_armed ? "ARMED)" : "not armed)"));

        } else {

            // One shot mode
            if (--T2C >= 0) { return; }

            // Don't underflow
            T2C &= 0xFFFF;

            trace("T2 timeout (One shot mode - " + (T2_armed ? "ARMED)" : "not armed)"));
        }

        // Interrupt!
        if (T2_armed) {

            // One shot mode
            T2_armed = false;

            // Interrupt
            setIF(IF_TIMER2);

            // Fire event
            fireTimerTimeout(2);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // CA1/CB1 Interrupt handling
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Write to a port
     * @param port Port, 0 = port A, 1 = port B
     * @param data8 Data
     */
    public synchronized void externalPortWritten(final int port, final int data8) {
        
        // Dispatch
        switch (port) {

            // Write port A
            case 0:

                // Unblocked?
                if ((ACR & AC_LATCH_A) == 0) { IRA = data8; }

                // Done
                break;

            // Write port B
            case 1:

                // Unblocked?
                if ((ACR & AC_LATCH_B) == 0) { IRB = data8; }

                // Done
                break;

            default:

                // Done
                break;
        }
    }

    /**
     * Modify a line
     * @param line Line, 0 = CA1, 2 = CB1
     * @param asserted Line level
     */
    public synchronized void externalLineWritten(final int line, final boolean asserted) {
        
        // Dispatch
        switch (line) {

            // Write CA1
            case 0:

                // According to CA1 control
                if (asserted ^ ((PCR & PC_CA1) == 0)) {

                    // A latching enabled?
                    if ((ACR & AC_LATCH_A) != 0) {

                        // Push port A to input register
                        IRA = lines.via_read_PA();
                    }

                    // Set interrupt flag
                    setIF(IF_CA1);
                }

                // Done
                break;

            // Write CB1
            case 2:

                // According to CB1 control
                if (asserted ^ ((PCR & PC_CB1) == 0)) {

                    // B latching enabled?
                    if ((ACR & AC_LATCH_B) != 0) {

                        // Push port B to input register
                        IRB = lines.via_read_PB();
                    }

                    // Set interrupt flag
                    setIF(IF_CB1);
                }

                // Done
                break;

            default:

                // Done
                break;
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Reads
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Get port A (ORA/IRA)
     * @param hs True = Honors handshaking
     * @return Port A value (ORA/IRA)
     */
    private int getViaPortA(final boolean hs) {

        // Data
        int out;

        // Latching enabled?
        if ((ACR & AC_LATCH_A) != 0) {

            // Read IRA
            out = IRA;

        } else {

            // Read lines
            out = lines.via_read_PA();
        }

        // Clear interrupts (CA2 and CA1)
        clearIF_CAx();

        // Port A read
        return out;
    }

    /**
     * Get port B (ORB/IRB/PB7)
     * @return Port B value (ORB/IRB/PB7)
     */
    public int getViaPortB() {

        // Output mask bits
        int out = ORB & DDRB;

        // IRB/NIRB
        if ((ACR & AC_LATCH_B) != 0) {

            // IRB
            out |= (~DDRB) & IRB;

        } else {

            // NIRB
            out |= (~DDRB) & lines.via_read_PB();
        }
        
        // PB7?
        if ((ACR & AC_PB7_OUT) != 0) {

            // Translate level
            if (T1_pb7) {

                // High
                out |= 0x80;

            } else {

                // Low
                out &= 0x7F;
            }
        }

        // Clear interrupts CB1 & CB2
        clearIF_CBx();

        // Port B read
        return out;
    }

    /**
     * Get port A (ORA/IRA) (handshaking)
     * @return Port A value (ORA/IRA)
     */
    public int getViaPortA() { return getViaPortA(true); }

    /**
     * Get Data Direction Register B (DDRB)
     * @return Data Direction Register B (DDRB)
     */
    public int getViaDDRB() { return DDRB; }

    /**
     * Get Data Direction Register A (DDRA)
     * @return Data Direction Register A (DDRA)
     */
    public int getViaDDRA() { return DDRA; }

    /**
     * Get Timer 1 Counter Low
     * @return Timer 1  Counter Low
     */
    public int getViaT1CL() {

        trace("GET T1 Cnt Low ....... $" + Utils.hex(2, T1C & 0xFF));

        // Clear interrupt flag
        clearIF(IF_TIMER1);

        // Timer 1 low
        return T1C & 0xFF;
    }

    /**
     * Get Timer 1 Counter High
     * @return Timer 1 Counter High
     */
    public int getViaT1CH() {

        trace("GET T1 Cnt High ...... $" + Utils.hex(2, (T1C >> 8) & 0xFF));

        // Timer 1 high
        return (T1C >> 8) & 0xFF;
    }

    /**
     * Get Timer 1 Latch Low
     * @return Timer 1 Latch Low
     */
    public int getViaT1LL() {

        trace("GET T1 Latch Low ..... $" + Utils.hex(2, T1LL));

        // Timer 1 latch low
        return T1LL;
    }

    /**
     * Get Timer 1 Latch High
     * @return Timer 1 Latch High
     */
    public int getViaT1LH() {

        trace("GET T1 Latch High .... $" + Utils.hex(2, T1LH));

        // Timer 1 latch high
        return T1LH;
    }

    /**
     * Get Timer 2 Counter Low
     * @return Timer 2 Counter Low
     */
    public int getViaT2CL() {

        trace("GET T2 Cnt Low ....... $" + Utils.hex(2, T2C & 0xFF));

        // Clear interrupt flag
        clearIF(IF_TIMER2);

        // Timer 2 low
        return T2C & 0xFF;
    }

    /**
     * Get Timer 2 Counter High
     * @return Timer 2 Counter High
     */
    public int getViaT2CH() {

        trace("GET T2 Cnt High ...... $" + Utils.hex(2, (T2C >> 8) & 0xFF));

        // Timer 2 high
        return (T2C >> 8) & 0xFF;
    }

    /**
     * Get Shift Register
     * @return Shift Register
     */
    public int getViaSR() {

        // Delay before first shift
        SR_delay = 3;

        // Reset 8-bit counter
        SR_bits  = 0;

        // Re-arm!
        SR_armed = true;

        // Clear interrupt
        clearIF(IF_SHIFT);

        // Done
        return SR;
    }

    /**
     * Get Auxiliary Control Register
     * @return Auxiliary Control Register
     */
    public int getViaACR() {

        // Done
        return ACR;
    }

    /**
     * Get Peripheral Control Register
     * @return Peripheral Control Register
     */
    public int getViaPCR() {

        // PCR status
        return PCR;
    }

    /**
     * Get Interrupt Flag Register
     * @return Interrupt Flag Register
     */
    public int getViaIFR() {

        // IFR status
        return IFR;
    }

    /**
     * Get Interrupt Enable Register
     * @return Interrupt Enable Register
     */
    public int getViaIER() {

        // IER's bit 7 is always "1"
        return IER | IE_SETCLR;
    }

    /**
     * Get port A (ORA/IRA) (no handshaking)
     * @return Port A value (ORA/IRA)
     */
    public int getViaAnoHS() { return getViaPortA(false); }

    // /////////////////////////////////////////////////////////////////////////
    // Writes
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Set port A (ORA/IRA)
     * @param value Value Port A  value (ORA/IRA)
     * @param hs True = Honors handshaking
     */
    private void setViaPortA(final int value, final boolean hs) {

        // Store value
        ORA = value;

        // Clear interrupt flag
        clearIF_CAx();

        // Write
        outputPA();
    }

    /**
     * Set port B (ORB/IRB/PB7)
     * @param value Port B value (ORB/IRB/PB7)
     */
    public void setViaPortB(final int value) {

        trace("set PortB ............ " + Utils.bin(8, value) + "   ($" + Utils.hex(2, value) + ")");

        // Store value
        ORB = value;

        // Write
        outputPB();

        // Clear interrupt flags
        clearIF_CBx();
    }

    /**
     * Set port A (ORA/IRA)
     * @param value Value Port A  value (ORA/IRA)
     */
    public void setViaPortA(final int value) {

        trace("set PortA ............ " + Utils.bin(8, value) + "   ($" + Utils.hex(2, value) + ")");

        // Set port A and honor handshake mode
        setViaPortA(value, true);
    }

    /**
     * Set Data Direction Register B (DDRB)
     * @param value Data Direction Register B (DDRB)
     */
    public void setViaDDRB(final int value) {

        trace("set DirectionB ....... " + Utils.bin(8, value) + "   ($" + Utils.hex(2, value) + ")");

        // Set value
        DDRB = value;

        // Refresh output
        outputPB();
    }

    /**
     * Set Data Direction Register A (DDRA)
     * @param value Data Direction Register A (DDRA)
     */
    public void setViaDDRA(final int value) {

        trace("set DirectionA ....... " + Utils.bin(8, value) + "   ($" + Utils.hex(2, value) + ")");

        // Store new value
        DDRA = value;
    }

    /**
     * Set Timer 1 Counter Low
     * @param value Timer 1  Counter Low
     */
    public void setViaT1CL(final int value) {

        trace("set T1 Cnt Low ....... " + Utils.bin(8, value) + "   ($" + Utils.hex(2, value) + ")");

        // Store
        T1LL = value;
    }

    /**
     * Set Timer 1 Counter High
     * @param value Timer 1 Counter High
     */
    public void setViaT1CH(final int value) {

        trace("set T1 Cnt High ...... " + Utils.bin(8, value) + "   ($" + Utils.hex(2, value) + ")");

        // Clear timer 1 interrupt flag
        clearIF(IF_TIMER1);

        // Store
        T1LH = value;

        // Copy latch to counter
        T1C = (T1LH << 8) | T1LL;

        // Start
        T1_run = true;

        // Force PB7 low
        setT1PB7(false);

        // Fire event
        fireTimerStarting(1, T1C);
    }

    /**
     * Set Timer 1 Latch Low
     * @param value Timer 1 Latch Low
     */
    public void setViaT1LL(final int value) {

        trace("set T1 Latch Low ..... " + Utils.bin(8, value) + "   ($" + Utils.hex(2, value) + ")");

        // Timer 1 latch low
        T1LL = value;
    }

    /**
     * Set Timer 1 Latch High
     * @param value Timer 1 Latch High
     */
    public void setViaT1LH(final int value) {

        trace("set T1 Latch High .... " + Utils.bin(8, value) + "   ($" + Utils.hex(2, value) + ")");

        // Timer 1 latch high
        T1LH = value;

        // Clear timer 1 interrupt flag
        clearIF(IF_TIMER1);
    }

    /**
     * Set Timer 2 Counter Low
     * @param value Timer 2 Counter Low
     */
    public void setViaT2CL(final int value) {

        trace("set T2 Cnt Low ....... " + Utils.bin(8, value) + "   ($" + Utils.hex(2, value) + ")");

        // Timer 2 Latch Low
        T2LL = value;
    }

    /**
     * Set Timer 2 Counter High
     * @param value Timer 2 Counter High
     */
    public void setViaT2CH(final int value) {

        trace("set T2 Cnt High ...... " + Utils.bin(8, value) + "   ($" + Utils.hex(2, value) + ")");

        // Clear interrupt
        clearIF(IF_TIMER2);

        // Set counter
        T2C = (value << 8) | T2LL;

        // Run
        T2_run = true;

        // Arm!
        T2_armed = true;

        // Get PB6's initial state
        T2_pb6 = lines.via_read_PB() & 0x40;

        // Fire event
        fireTimerStarting(2, T2C);
    }

    /**
     * Set Shift Register
     * @param value Shift Register
     */
    public void setViaSR(final int value) {

        trace("set Shift Reg ........ " + Utils.bin(8, value) + "   ($" + Utils.hex(2, value) + ")");

        // Set value
        SR = value;

        // Re-arm as on a read
        getViaSR();
    }

    /**
     * Set Auxiliary Control Register
     * @param value Auxiliary Control Register
     */
    public void setViaACR(final int value) {

        trace("" + Utils.bin(8, value) + "   ($" + Utils.hex(2, value) + ")");

        // Store changes
        int changedBits = ACR ^ value;

        // Store
        ACR = value;

        // Pulse counting mode (requires PB6's initial state)
        if ((changedBits & AC_T2_PB6) != 0) { T2_pb6 = lines.via_read_PB() & 0x40; }

        // Refresh outputPB
        if ((changedBits & AC_PB7_OUT) != 0) { outputPB(); }

        // Select shift mode
        switch (value & AC_SR) {

            // Disabled
            case 0x00:

                // Reset 8-bit counter
                SR_bits = 8;

                // Done
                break;

            // Shift out under system clock
            case AC_SR2 | AC_SR1:

                // Done
                break;

            // Not implemented
            default:

                // Not implemented
                throw new RuntimeException(
                    "Unsupported SHIFT mode (ACR=" + Utils.bin(8, ACR) + ")");
        }
    }

    /**
     * Set Peripheral Control Register
     * @param value Peripheral Control Register
     */
    public void setViaPCR(final int value) {

        trace("set Periph Cntl ...... " + Utils.bin(8, value) + "   ($" + Utils.hex(2, value) + ")");

        // Store 
        PCR = value;

        // CA2 configuration
        switch (value & PC_CA2) {

            // Low
            case CA2_LOW:

                // CA2 low
                setCA2(false);

                // Done
                break;

            // High
            case CA2_HIGH:

                // CA2 high
                setCA2(true);

                // Done
                break;

            // Default
            default:

                // Not implemented
                throw new RuntimeException(
                    "Unsupported CA2 mode (PCR=" + Utils.bin(8, PCR) + ")");
        }

        // CB2 configuration
        switch (value & PC_CB2) {

            // Low
            case CB2_LOW:

                // CB2 low
                setCB2(false);

                // Done
                break;

            // High
            case CB2_HIGH:

                // CB2 high
                setCB2(true);

                // Done
                break;

            // Default
            default:

                // Not implemented
                throw new RuntimeException(
                    "Unsupported CB2 mode (PCR=" + Utils.bin(8, PCR) + ")");
        }
    }

    /**
     * Set Interrupt Flag Register
     * @param value Interrupt Flag Register
     */
    public void setViaIFR(final int value) {

        trace("set Int Flags ........ " + Utils.bin(8, value) + "   ($" + Utils.hex(2, value) + ")");

        // Clearing IFR bits
        clearIF(value & ~IF_IRQ);
    }

    /**
     * Set Interrupt Enable Register
     * @param value Interrupt Enable Register
     */
    public void setViaIER(final int value) {

        trace("set Int Enable ....... " + Utils.bin(8, value) + "   ($" + Utils.hex(2, value) + ")");

        // SET? (otherwise CLR bits)
        if ((value & IE_SETCLR) == 0) {

            // Clear bit(s)
            IER &= ~(value & ~IE_SETCLR);

        } else {

            // Set bit(s) in interrupt enable
            IER |= (value & ~IE_SETCLR);
        }

        // Update IRQ line state
        updateIRQ();
    }

    /**
     * Set port A (ORA/IRA) (no handshaking)
     * @param value Port A  value (ORA/IRA)
     */
    public void setViaAnoHS(final int value) {

        trace("" + Utils.bin(8, value) + "   ($" + Utils.hex(2, value) + ")");

        // Set port A with no handshaking
        setViaPortA(value, false);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Control lines
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Set CA2
     * @param level CA2
     */
    private void setCA2(final boolean level) {

        // Write
        lines.via_write_CA2(level);
    }

    /**
     * Set CB1
     * @param level CB1
     */
    private void setCB1(final boolean level) {

        // Write
        lines.via_write_CB1(level);
    }

    /**
     * Set CB2
     * @param level CB2
     */
    private void setCB2(final boolean level) {

        // Write
        lines.via_write_CB2(level);
    }

    // -------------------------------------------------------------------------
    // PB7
    // -------------------------------------------------------------------------

    /**
     * Set T1 PB7
     * @param on On toggle
     */
    private void setT1PB7(final boolean on) {

        // Store state
        T1_pb7 = on;

        // Refresh outputPB
        if ((ACR & AC_PB7_OUT) != 0) {

            // Toggle
            trace("PB7 output forced to " + T1_pb7);

            // Write
            outputPB();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Output
    // /////////////////////////////////////////////////////////////////////////

    /** Output port B */
    private void outputPB() {

        // Refresh output
        int out = ORB & DDRB | (lines.via_read_PB() & ~DDRB);

        // PB7?
        if ((ACR & AC_PB7_OUT) != 0) {

            // Translate level
            if (T1_pb7) {

                // Hi
                out |= 0x80;

            } else {

                // Low
                out &= 0x7F;
            }
        }

        // Write
        lines.via_write_PB(out);
    }

    /** Output port A */
    private void outputPA() {

        // Write
        lines.via_write_PA(ORA);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Interrupt handling
    // /////////////////////////////////////////////////////////////////////////

    /** Update IRQ line state according to interrupt flags */
    private void updateIRQ() {

        // IRQ?
        if ((IFR & IF_IRQ) != 0) {

            // Refresh
            clearIF(0);

        } else {

            // Check for IR7 change
            setIF(0);
        }
    }

    /**
     * Request an interrupt
     * @param mask Interruption mask (one or multiple IF_xxx)
     */
    private void setIF(final int mask) {

        // Set flag
        IFR |= mask;

        // Refresh flag
        if (((IFR & IER) != 0) && ((IFR & IF_IRQ) == 0)) {

            // Hi!
            IFR |= IF_IRQ;

            // Refresh output
            lines.via_write_IRQ(true);
        }
    }

    /**
     * Clear IFR flags
     * @param mask Interruption mask (one or multiple IF_xxx)
     */
    private void clearIF(final int mask) {

        // Clear flag
        IFR &= ~mask;

        // Refresh flag
        if (((IFR & IER) == 0) && ((IFR & IF_IRQ) != 0)) {

            // Low!
            IFR &= ~IF_IRQ;

            // Refresh output
            lines.via_write_IRQ(false);
        }
    }

    /** Clear interrupt flags - CA1/CA2 according to PCR */
    private void clearIF_CAx() {

        // Clearing/resetting
        clearIF(((PCR & (PC_CA2_B0 | PC_CA2_B2)) == 0) ? (IF_CA1 | IF_CA2) : IF_CA1);
    }

    /** Clear interrupt flags - CB1/CB2 according to PCR */
    private void clearIF_CBx() {

        // Clearing/resetting
        clearIF(((PCR & (PC_CB2_B0 | PC_CB2_B2)) == 0) ? (IF_CB1 | IF_CB2) : IF_CB1);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Fire timer listener events
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Fire <code>timerStarting()</code>
     * @param timer Timer, 1 or 2
     * @param counter Counter
     */
    private final void fireTimerStarting(final int timer, final int counter) {

        // Fire each listener
        for (int i=timerListeners.size(); i-->0;) { timerListeners.get(i).timerStarting(timer, counter); }
    }

    /**
     * Fire <code>timerTimeout()</code>
     * @param timer Timer, 1 or 2
     */
    private final void fireTimerTimeout(final int timer) {

        // Fire each listener
        for (int i=timerListeners.size(); i-->0;) { timerListeners.get(i).timerTimeout(timer); }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Logger
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Log a message (tracing is disabled)
     * @param msg Message
     */
    private void trace(final String msg) {
    }

    // /////////////////////////////////////////////////////////////////////////
    // State
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Save state
     * @param out Stream
     * @param raw Raw format? If false, a header will be written
     *        to the stream so that it can be recognized at loading
     * @return True if saved successfully
     * @exception IOException On stream error
     */
    public boolean save(final DataOutputStream out, final boolean raw)
            throws IOException {

        // Header -- Never show in RAW mode
        if (!raw) { out.write(HEADER); }

        // State
        out.writeInt(ORB);
        out.writeInt(IRB);
        out.writeInt(DDRB);
        out.writeInt(ORA);
        out.writeInt(IRA);
        out.writeInt(DDRA);
        out.writeInt(T1C);
        out.writeInt(T1LL);
        out.writeInt(T1LH);
        out.writeInt(T2C);
        out.writeInt(T2LL);
        out.writeInt(SR);
        out.writeInt(ACR);
        out.writeInt(PCR);
        out.writeInt(IFR);
        out.writeInt(IER);
        out.writeInt(SR_bits);
        out.writeInt(SR_delay);
        out.writeBoolean(SR_armed);
        out.writeBoolean(T1_run);
        out.writeBoolean(T1_pb7);
        out.writeBoolean(T2_run);
        out.writeBoolean(T2_armed);
        out.writeInt(T2_pb6);

        // OK
        return true;
    }

    /**
     * Load state
     * @param in Stream
     * @param raw Raw format? Raw streams have no headers, so
     *        we don't try to recognize the object - just load
     *        from the stream. If the stream is a RAW stream
     *        then it must be positioned on valid data for
     *        the object
     * @return True if loaded successfully
     * @exception IOException On stream error
     */
    public boolean load(final DataInputStream in, final boolean raw)
            throws IOException {

        // Check tags
        if (!raw) { if (!Utils.checkHeader(in, HEADER)) { return false; } }

        // State
        ORB    = in.readInt();
        IRB    = in.readInt();
        DDRB   = in.readInt();
        ORA    = in.readInt();
        IRA    = in.readInt();
        DDRA   = in.readInt();
        T1C    = in.readInt();
        T1LL   = in.readInt();
        T1LH   = in.readInt();
        T2C    = in.readInt();
        T2LL   = in.readInt();
        SR     = in.readInt();
        ACR    = in.readInt();
        PCR    = in.readInt();
        IFR    = in.readInt();
        IER    = in.readInt();
        SR_bits= in.readInt();
        SR_delay=in.readInt();
        SR_armed=in.readBoolean();
        T1_run = in.readBoolean();
        T1_pb7 = in.readBoolean();
        T2_run = in.readBoolean();
        T2_armed=in.readBoolean();
        T2_pb6 = in.readInt();

        // OK
        return true;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Fields
    // /////////////////////////////////////////////////////////////////////////

    /** Header */
    private static final byte[] HEADER = "".getBytes();

    /** Internal lines */
    private transient I6522InternalLines lines;

    /** Logger to use */
    private transient ILogger logger;

    /** Timer listeners */
    private transient List<I6522TimerListener> timerListeners = new ArrayList<I6522TimerListener>();

    /** ORB */
    private int ORB;

    /** IRB */
    private int IRB;

    /** DDRB */
    private int DDRB;

    /** ORA */
    private int ORA;

    /** IRA */
    private int IRA;

    /** DDRA */
    private int DDRA;

    /** T1C */
    private int T1C;

    /** T1LL */
    private int T1LL;

    /** T1LH */
    private int T1LH;

    /** T2C */
    private int T2C;

    /** T2LL */
    private int T2LL;

    /** SR */
    private int SR;

    /** ACR */
    private int ACR;

    /** PCR */
    private int PCR;

    /** IFR */
    private int IFR;

    /** IER */
    private int IER;

    /** Shift register bit counter */
    private int SR_bits;

    /** Shift register delay */
    private int SR_delay;

    /** Shift register is armed? */
    private boolean SR_armed;

    /** Timer 1 running? */
    private boolean T1_run;

    /** Timer 1 PB7 state */
    private boolean T1_pb7;

    /** Timer 2 running? */
    private boolean T2_run;

    /** Timer 2 is armed? */
    private boolean T2_armed;

    /** Timer 2 PB6 state */
    private int T2_pb6;
}
