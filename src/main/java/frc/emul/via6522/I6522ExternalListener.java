package frc.emul.via6522;

/**
 * Listens, on the emulator side, to what the VIA writes to its lines.
 */
public interface I6522ExternalListener {

    /**
     * @param port Port, 0 = port A, 1 = port B
     * @param data Data
     */
    void internalPortWritten(int port, int data);

    /**
     * @param line Line, 1 = CA2, 2 = CB1, 3 = CB2, 4 = IRQ
     * @param asserted Line level
     */
    void internalLineWritten(int line, boolean asserted);
}
