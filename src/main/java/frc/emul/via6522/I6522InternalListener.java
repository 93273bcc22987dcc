package frc.emul.via6522;

/**
 * Listens, on the VIA side, to what the emulator writes to the lines.
 */
public interface I6522InternalListener {

    /**
     * @param port Port, 0 = port A, 1 = port B
     * @param data8 Data
     */
    void externalPortWritten(int port, int data8);

    /**
     * @param line Line, 0 = CA1, 1 = CA2, 2 = CB1, 3 = CB2
     * @param asserted Line level
     */
    void externalLineWritten(int line, boolean asserted);
}
