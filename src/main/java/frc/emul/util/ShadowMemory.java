/*
 * Presents another memory under a different base address: each access adds a fixed offset to the
 * address and forwards the call to the wrapped memory, so both address ranges reach the same
 * bytes. Size, permissions and fill come from the wrapped memory, while dump, save and both load
 * methods throw UnsupportedOperationException.
 */
package frc.emul.util;

import frc.emul.api.IMemory;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Allow to shadow a memory, if we suppose it read-only
 */
public class ShadowMemory implements IMemory
{
	private final IMemory mem;
	private final int     base;
	private final int     offset;

	/**
	 * Allow to shadow a memory, if we suppose it read-only
	 */
	public ShadowMemory(IMemory mem, int base)
	{
		this.mem = mem;
		this.base = base;
		// getFirstAddress reads base, so base must be set before this line; a bank at 0xE000 shown
		// at base 0x6000 gives offset 0x8000, and 0x6010 reaches 0xE010.
		offset = mem.getFirstAddress() - getFirstAddress();
	}

	public int readS8(int addr)
	{
		return mem.readS8(addr + offset);
	}

	public int readU8(int addr)
	{
		return mem.readU8(addr + offset);
	}

	public void write8(int addr, int data8)
	{
		// The write reaches the wrapped memory itself, so it is visible through that memory's own
		// addresses too.
		mem.write8(addr + offset, data8);
	}

	public int readS16(int addr)
	{
		return mem.readS16(addr + offset);
	}

	public int readU16(int addr)
	{
		return mem.readU16(addr + offset);
	}

	public void write16(int addr, int data16)
	{
		mem.write16(addr + offset, data16);
	}

	public boolean isValidArea(int addr, int nbBytes)
	{
		return mem.isValidArea(addr + offset, nbBytes);
	}

	public boolean canRead(int addr, int nbBytes)
	{
		return mem.canRead(addr + offset, nbBytes);
	}

	public boolean canWrite(int addr, int nbBytes)
	{
		return mem.canWrite(addr + offset, nbBytes);
	}

	public boolean canExecute(int addr, int nbBytes)
	{
		return mem.canExecute(addr + offset, nbBytes);
	}

	public int getSize()
	{
		return mem.getSize();
	}

	public int getFirstAddress()
	{
		return base;
	}

	public int getLastAddress()
	{
		// The range keeps the wrapped memory's size but starts at the new base.
		return base + mem.getSize() -1;
	}

	public void fill(byte data)
	{
		mem.fill(data);
	}

	public boolean dump(OutputStream out)
	{
		throw new UnsupportedOperationException();
	}

	public boolean save(OutputStream out, boolean raw)
	{
		throw new UnsupportedOperationException();
	}

	public boolean load(InputStream in, boolean raw)
	{
		throw new UnsupportedOperationException();	
	}

	public boolean load(byte[] data, int dataOffset, int address, int len)
	{
		throw new UnsupportedOperationException();		
	}
}
