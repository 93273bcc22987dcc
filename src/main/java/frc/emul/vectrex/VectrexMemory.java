package frc.emul.vectrex;

import frc.emul.api.IMemory;
import frc.emul.util.RawMemory;
import frc.emul.util.ShadowMemory;
import frc.emul.util.Utils;
import frc.emul.via6522.Via6522;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.Random;

/**
 * This class implements the {@link IMemory} for the Vectrex.
 */
public class VectrexMemory implements
		IMemory {


	/**
	 * Constructor.
	 */
	public VectrexMemory() {
		this.VIA = new Via6522Mapping(0xD000, 0x800);

		// Install banks
		install(CARTRIDGE, 1);
		install(RAM, 2);
		install(VIA, 1);
		install(ROM, 1);

		// Initialise
		randomizeRAM(-889275714L);
		removeCartidge();
	}


	/**
	 * Sets the VIA 6522.
	 * @param via the VIA 6522
	 */
	public void setVIA6522(Via6522 via) { this.VIA.setVIA6522(via); }


	/**
	 * Loads a ROM file.
	 * @param file the ROM file to load into memory
	 * @return <code>true</code> if ROM has been properly loaded
	 * @throws IOException if a IO error has occured
	 */
	public boolean loadROM(final File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return ROM.load(in, true);
		} finally {
			in.close();
		}
	}


	/**
	 * Loads a cartridge ROM file.
	 * @param file the ROM file to load into memory
	 * @return <code>true</code> if ROM has been properly loaded
	 * @throws IOException if a IO error has occured
	 */
	public boolean loadCartridge(final File file) throws IOException {
		InputStream in = new FileInputStream(file);
		cartridgeLoaded = false;
		try {
			cartridgeLoaded = CARTRIDGE.load(in, true);
		} finally {
			in.close();
		}
		return cartridgeLoaded;
	}


	/**
	 * The cartridge is removed and the cartridge bank (0000-7FFF) is filled with $01 bytes.
	 */
	public void removeCartidge() {
		CARTRIDGE.fill((byte)1);
		cartridgeLoaded = false;
	}


	/**
	 * Fills the RAM with random values.
	 * @param seed a seed for the random number generation
	 */
	public final void randomizeRAM(final long seed) {
		int size = RAM.getSize();
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		RAM.load(data, 0, RAM.getFirstAddress(), size);
	}


	/**
	 * Indicates if the cartridge ROM has been loaded.
	 * @return <code>true</code> if ROM has been loaded
	 */
	public boolean isCartridgeLoaded() { return cartridgeLoaded; }


	@Override
	public int readS8(final int addr) {
		try {
			return bank(addr).readS8(addr);
		} catch(NullPointerException ex) {
			return error(addr);
		}
	}


	@Override
	public int readU8(final int addr) {
		try {
			return bank(addr).readU8(addr);
		} catch(NullPointerException ex) {
			return error(addr);
		}
	}


	@Override
	public void write8(final int addr, final int data) {
		try {
			bank(addr).write8(addr, data);
		} catch(NullPointerException ex) {
			error(addr);
		}
	}


	@Override
	public int readS16(final int addr) {
		try {
			return bank(addr).readS16(addr);
		} catch(NullPointerException ex) {
			return error(addr);
		}
	}


	@Override
	public int readU16(final int addr) {
		try {
			return bank(addr).readU16(addr);
		} catch(NullPointerException ex) {
			return error(addr);
		}
	}


	@Override
	public void write16(final int addr, final int data) {
		try {
			bank(addr).write16(addr, data);
		} catch(NullPointerException ex) {
			error(addr);
		}
	}


	@Override
	public int getSize() { return 0x10000; }


	@Override
	public int getFirstAddress() { return 0x0000; }


	@Override
	public int getLastAddress() { return 0xFFFF; }


	@Override
	public void fill(byte data) {
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean isValidArea(final int addr, final int nbBytes) {
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean canWrite(int addr, int nbBytes) {
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean canExecute(int addr, int nbBytes) {
		IMemory mem = bank(addr);
		if(mem != null && mem.canExecute(addr, nbBytes)) return true;
		return false;
	}


	@Override
	public boolean canRead(int addr, int nbBytes) {
		IMemory mem = bank(addr);
		if(mem == null) return false;
		if(VIA == mem) return false;

		return mem.canRead(addr, nbBytes);
	}


	@Override
	public boolean dump(OutputStream out) {
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean save(OutputStream out, boolean raw) throws IOException {
		if(!raw) out.write(HEADER);
		if(!CARTRIDGE.save(out, raw)) return false;
		if(!RAM.save(out, raw)) return false;
		if(!ROM.save(out, raw)) return false;

		return true;
	}


	@Override
	public boolean load(InputStream in, boolean raw) throws IOException {
		if(!raw) {
			byte[] headerIn = new byte[HEADER.length];
			in.readNBytes(headerIn, 0, headerIn.length);
			for(int i = HEADER.length; i-- > 0; ) {
				if(headerIn[i] != HEADER[i]) return false;
			}
		}
		if(!CARTRIDGE.load(in, raw)) return false;
		if(!RAM.load(in, raw)) return false;
		if(!ROM.load(in, raw)) return false;

		return true;
	}


	@Override
	public boolean load(byte[] data, int dataOffset, int address, int len) {
		throw new UnsupportedOperationException();
	}


	/**
	 * Installs the specified memory in the bank table (one bank per 256 bytes).<br>
	 * Additional repetitions are installed right after the memory as shadow copies.
	 * @param mem the memory to install
	 * @param shadows number of times a memory window should be repeated
	 */
	private void install(final IMemory mem, int shadows) {
		IMemory bank = mem;
		int addr = mem.getFirstAddress();
		int size = mem.getSize();
		int firstSlot = addr >> 8;
		int nbrSlots = (size + 0xFE) >> 8;

		while(shadows-- > 0) {
			for(int i = nbrSlots; i-- > 0; ) BANKS[firstSlot + i] = bank;
			if(shadows > 0) {
				firstSlot += nbrSlots;
				addr += size;
				bank = new ShadowMemory(mem, addr);
			}
		}
	}


	private IMemory bank(final int addr) {
		return BANKS[addr >> 8 & 0xFF];
	}


	private final int error(final int addr) {
		throw new InvalidParameterException("Invalid address accessed : $" + Utils.hex(4, addr));
	}


	private static final byte[] HEADER = "".getBytes();

	private boolean cartridgeLoaded;

	// State
	private final IMemory[] BANKS = new IMemory[0x100];
	private final Via6522Mapping VIA;
	private final IMemory CARTRIDGE = new RawMemory("<CARTRIDGE>", 0x0000, 0x08000, false, true, true, true);
	private final IMemory RAM = new RawMemory("<RAM>", 0xC800, 0x00400, false, true, true, true);
	private final IMemory ROM = new RawMemory("", 0xE000, 0x02000, false, true, true, true);

}
