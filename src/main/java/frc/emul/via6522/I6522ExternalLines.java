/*
 * Emulator-side view of the VIA ports and control lines. On this side CA1 can only be written and
 * IRQ only read, and listeners added here hear VIA writes.
 */
package frc.emul.via6522;

/**
 * The VIA 6522 lines, as used by the emulator.
 */
public interface I6522ExternalLines {

    int read_PA();

    int read_PB();

    boolean read_CA2();

    boolean read_CB1();

    boolean read_CB2();

    boolean read_IRQ();

    void write_PA(int data8);

    void write_PB(int data8);

    void write_CA1(boolean asserted);

    void write_CA2(boolean asserted);

    void write_CB1(boolean asserted);

    void write_CB2(boolean asserted);

    void add6522Listener(I6522ExternalListener listener);

    void remove6522Listener(I6522ExternalListener listener);
}
