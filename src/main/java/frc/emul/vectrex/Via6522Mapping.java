package frc.emul.vectrex;

import frc.emul.api.IMemory;
import frc.emul.util.Utils;
import frc.emul.via6522.Via6522;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Mimics a 6522 access by mapping its 16 registers onto an existing
 * VIA 6522 instance.
 *
 */
public class Via6522Mapping implements IMemory {

    /** Base address */
    private final int base;

    /** Size */
    private final int size;

    /** VIA 6522 */
    private Via6522 via;

    /** Dump header */
    private final byte[] HEADER = new byte[] {'V', 'I', 'A', '-', '6', '5', '2', '2', 0};

    /**
     * Constructor.
     *
     * @param base Base address
     * @param size Size
     */
    public Via6522Mapping(int base, int size) {
        this.base = base;
        this.size = size;
    }

    /**
     * Set the VIA 6522.
     *
     * @param via VIA 6522
     */
    public void setVIA6522(Via6522 via) {
        this.via = via;
    }

    /**
     * Get a bank of 16 bytes.
     *
     * @return Bank read
     */
    private final byte[] getBank() {
        final byte[] bank = new byte[16];
        // Offsets here start at 0, not at base. get() picks the register from (addr - base) & 0xF,
        // so bank[i] holds register i only when base is a multiple of 16.
        for (int addr=16; addr-->0;) bank[addr] = (byte) get(addr); // 6522 register
        return bank;
    }

    /**
     * Access to a byte.
     *
     * @param addr Address
     * @return Value
     */
    private int get(int addr) {
        try {
            // Only the low 4 bits of the offset select a register, so the 16 registers repeat
            // every 16 bytes across the whole size. For example, base 0xD000 and addr 0xD012 give
            // register 2 (DDRB).
            switch ((addr-base) & 0x000F) {
                case 0x0: return via.getViaPortB();  // Reg0, VIA Port B
                case 0x1: return via.getViaPortA();  // Reg1, VIA Port A
                case 0x2: return via.getViaDDRB();   // Reg2, VIA Data Direction B
                case 0x3: return via.getViaDDRA();   // Reg3, VIA Data Direction A
                case 0x4: return via.getViaT1CL();   // Reg4, VIA T1CL
                case 0x5: return via.getViaT1CH();   // Reg5, VIA T1CH
                case 0x6: return via.getViaT1LL();   // Reg6, VIA T1LL
                case 0x7: return via.getViaT1LH();   // Reg7, VIA T1LH
                case 0x8: return via.getViaT2CL();   // Reg8, VIA T2CL
                case 0x9: return via.getViaT2CH();   // Reg9, VIA T2CH
                case 0xA: return via.getViaSR();     // RegA, Shift Register
                case 0xB: return via.getViaACR();    // RegB, Auxiliary Control Register
                case 0xC: return via.getViaPCR();    // RegC, VIA Peripheral Control Register
                case 0xD: return via.getViaIFR();    // RegD, Interrupt Flag Register
                case 0xE: return via.getViaIER();    // RegE, Interrupt Enable Register
                case 0xF: return via.getViaAnoHS();  // RegF, Port A no-handshake
            }
        } catch (final Exception e) {
            // Any failure in the VIA is rethrown with the address as 4 hex digits, keeping the
            // original as the cause.
            throw new RuntimeException("Error while reading VIA address $" + Utils.hex(4, addr), e);
        }
        // Java needs a statement after the switch. The mask keeps the index in 0..15, so every
        // case returns before this line.
        throw new RuntimeException("Dead Code");
    }

    /**
     * Set a byte.
     *
     * @param addr Address
     * @param value Value to set
     */
    private void set(int addr, int value) {
        // Only the low 8 bits reach the VIA. write16 relies on this to split a word: 0x1234 puts
        // 0x12 at addr and 0x34 at addr+1.
        value &= 0xFF;
        try {
            switch ((addr-base) & 0x000F) {
                case  0: via.setViaPortB(value); break;
                case  1: via.setViaPortA(value); break;
                case  2: via.setViaDDRB(value); break;
                case  3: via.setViaDDRA(value); break;
                case  4: via.setViaT1CL(value); break;
                case  5: via.setViaT1CH(value); break;
                case  6: via.setViaT1LL(value); break;
                case  7: via.setViaT1LH(value); break;
                case  8: via.setViaT2CL(value); break;
                case  9: via.setViaT2CH(value); break;
                case 10: via.setViaSR(value); break;
                case 11: via.setViaACR(value); break;
                case 12: via.setViaPCR(value); break;
                case 13: via.setViaIFR(value); break;
                case 14: via.setViaIER(value); break;
                case 15: via.setViaAnoHS(value); break;
            }
        } catch (final Exception e) {
            throw new RuntimeException("Error while writing $" + Utils.hex(2, value) + " at VIA address $" + Utils.hex(4, addr), e);
        }
    }

    @Override
    public int readS8(int addr) {
        // The byte cast sign-extends, so a register value of 0xFF reads as -1.
        return (byte) get(addr);
    }

    @Override
    public int readU8(int addr) {
        return get(addr);
    }

    @Override
    public void write8(int addr, int data) {
        set(addr, data);
    }

    @Override
    public int readS16(int addr) {
        // Big-endian. The high byte is signed and the low byte unsigned, so 0xFF then 0x10 gives
        // -240.
        return (readS8(addr)<<8) | get(addr+1);
    }

    @Override
    public int readU16(int addr) {
        // Big-endian: the byte at addr is the high byte.
        return (get(addr)<<8) | get(addr+1);
    }

    /**
     * Writes the high byte at addr, then the low byte at addr+1. set() keeps only 8 bits of each.
     */
    @Override
    public void write16(int addr, int data) {
        set(addr, data>>8);
        set(addr+1, data);
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public int getFirstAddress() {
        return base;
    }

    @Override
    public int getLastAddress() {
        // Inclusive, so base 0xD000 with size 0x800 ends at 0xD7FF.
        return base + size - 1;
    }

    @Override
    public void fill(byte data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isValidArea(int addr, int nbBytes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean canRead(int addr, int nbBytes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean canWrite(int addr, int nbBytes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean canExecute(int addr, int nbBytes) {
        return false;
    }

    @Override
    public boolean dump(OutputStream out) throws IOException {
        final byte[] bank = getBank();
        // Writes one 16-byte snapshot size/16 times, matching the mirroring. Size 0x800 gives 128
        // copies; a size that is not a multiple of 16 drops the remainder.
        for (int i=size/16; i-->0;) out.write(bank);
        return true;
    }

    @Override
    public boolean save(OutputStream out, boolean raw) throws IOException {
        // The header is written only when raw is false. The 16 register bytes follow in both
        // cases.
        if (!raw) out.write(HEADER);
        out.write(getBank());
        return true;
    }

    @Override
    public boolean load(InputStream in, boolean raw) throws IOException {
        if (!raw) {
            final byte[] headerIn = new byte[HEADER.length];
            in.readNBytes(headerIn, 0, headerIn.length);
            for (int i=HEADER.length; i-->0;) {
                // Any header byte mismatch returns false before any register is written.
                if (headerIn[i] != HEADER[i]) return false;
            }
        }
        // One stream byte per address, from 0 up to 15 as save wrote them. At end of stream
        // in.read() returns -1, which set() masks to 0xFF.
        for (int addr=0; addr<16; addr++) set(addr, in.read());
        return true;
    }

    @Override
    public boolean load(byte[] data, int dataOffset, int address, int len) {
        throw new UnsupportedOperationException();
    }
}
