package frc.emul.util;

import frc.emul.api.IMemory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Allow to shadow a memory, if we suppose it read-only
 */
public class MultipleMemory implements IMemory
{
	/**
	 * Reads come from one bank while every write goes to all write banks. Callers use addresses
	 * starting at base, and each bank sees them shifted to its own first address.
	 */
	private final IMemory[] wBanks;
	private final IMemory   rBank;
	private final int[]     wOffsets;
	private final int       rOffset;
	private final int       base;

	/**
	 * Allow to shadow a memory, if we suppose it read-only
	 * The writes will be done on every readWriteBanks
	 * The read will be done on the first bank in readWriteBanks
	 */
	public MultipleMemory(int base, IMemory[] readWriteBanks)
	{
		// The first bank serves reads, so the array must not be empty.
		this(base, readWriteBanks, readWriteBanks[0]);
	}

	/**
	 * Allow to shadow a memory, if we suppose it read-only
	 * The writes will be done on every writeBanks
	 * The read will be done on readBank
	 */
	public MultipleMemory(int base, IMemory[] writeBanks, IMemory readBank)
	{
		int size = readBank.getSize();

		wBanks = writeBanks;
		rBank  = readBank;
		this.base = base;

		wOffsets = new int[writeBanks.length];

		for (int i = writeBanks.length; i-- > 0;)
		{
			// Example: base 0xE000 with a bank starting at 0x0000 gives offset -0xE000, so address
			// 0xE010 reaches bank address 0x0010.
			wOffsets[i] = writeBanks[i].getFirstAddress() - base;
			// Banks must all be the same size; this is checked only when assertions are enabled.
			assert(size == writeBanks[i].getSize());
		}
		rOffset = readBank.getFirstAddress() - base;
	}

	public int readS8(int addr)
	{
		return rBank.readS8(addr + rOffset);
	}

	public int readU8(int addr)
	{
		return rBank.readU8(addr + rOffset);
	}

	public void write8(int addr, int d)
	{
		for (int i = wBanks.length; i-- > 0;)
		{
			wBanks[i].write8(addr + wOffsets[i], d);
		}
	}

	public int readS16(int addr)
	{
		return rBank.readS16(addr + rOffset);
	}

	public int readU16(int addr)
	{
		return rBank.readU16(addr + rOffset);
	}

	public void write16(int addr, int d)
	{
		for (int i = wBanks.length; i-- > 0;)
		{
			wBanks[i].write16(addr + wOffsets[i], d);
		}
	}

	public boolean isValidArea(int addr, int len)
	{
		return rBank.isValidArea(addr + rOffset, len);
	}

	public boolean canRead(int addr, int len)
	{
		return rBank.canRead(addr + rOffset, len);
	}

	public boolean canWrite(int addr, int len)
	{
		// Write permission comes from the first write bank alone.
		return wBanks[0].canWrite(addr + wOffsets[0], len);
	}

	public boolean canExecute(int addr, int len)
	{
		return rBank.canExecute(addr + rOffset, len);
	}

	public int getSize()
	{
		return rBank.getSize();
	}

	public int getFirstAddress()
	{
		return base;
	}

	public int getLastAddress()
	{
		return base+rBank.getSize()-1;
	}

	public void fill(byte data)
	{
		for (int i = wBanks.length; i-- > 0;)
		{
			wBanks[i].fill(data);
		}
	}

	public boolean dump(OutputStream out) throws IOException 
	{
		return rBank.dump(out); 
	}

	public boolean save(OutputStream out, boolean raw) throws IOException 
	{
		return rBank.save(out, raw); 
	}

	/**
	 * Loading is refused because it could not reach every bank.
	 */
	public boolean load(InputStream in, boolean raw)
	{
		throw new UnsupportedOperationException();
	}

	public boolean load(byte[] data, int dataOffset, int address, int len)
	{
		throw new UnsupportedOperationException();
	}
}
