/*
 * VIA-side view of the same ports and lines. The VIA reads all four control lines, writes CA2,
 * CB1, CB2 and IRQ, but never CA1.
 */
package frc.emul.via6522;

/**
 * The VIA 6522 lines, as used by the VIA emulator.
 */
public interface I6522InternalLines {

    int via_read_PA();

    int via_read_PB();

    boolean via_read_CA1();

    boolean via_read_CA2();

    boolean via_read_CB1();

    boolean via_read_CB2();

    void via_write_PA(int data8);

    void via_write_PB(int data8);

    void via_write_CA2(boolean asserted);

    void via_write_CB1(boolean asserted);

    void via_write_CB2(boolean asserted);

    void via_write_IRQ(boolean asserted);

    void add6522Listener(I6522InternalListener listener);

    void remove6522Listener(I6522InternalListener listener);
}
