/*
 * A byte array mapped at a base address, with write and execute permissions, optional wrap-around
 * indexing and a chosen byte order for 16-bit access. Each accessor turns a machine address into
 * an array index with debase, then get and set apply the wrap if it is enabled. Writes that
 * canWrite refuses are dropped without error, while reads run no check. save puts a header of name
 * length, name, size and base before the bytes, and load compares against that header before
 * reading them back.
 */
package frc.emul.util;

import frc.emul.api.IMemory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Contiguous memory
 */
public class RawMemory implements IMemory
{
	private final byte[]  header;
	private final byte[]  buff;
	private final boolean canWrite;
	private final boolean canExec;
	private final boolean bigI;
	private final boolean wrapped;
	private final int     base;

	// name: memory name
	// base: Address in the machine where the bank is mapped
	// size: bytes length
	// bigIndian: byte order for multi-bytes data
	// canWrite: if false, the memory is read-only
	public RawMemory(String name, int base, int size,
	                 boolean wrapped, boolean bigIndian,
	                 boolean canWrite, boolean canExec)
	{
		byte[] tag = name.getBytes();
		int    len = tag.length;

		this.buff      = new byte[size];
		this.bigI      = bigIndian;
		// One length byte, the name bytes, then size and base as 4 big-endian bytes each; a
		// three-byte name gives 1+3+4+4 = 12 bytes.
		this.header    = new byte[len + 1 + 4 + 4];
		this.wrapped   = wrapped;
		this.canWrite  = canWrite;
		this.canExec   = canExec;
		this.base      = base;

		header[0] = (byte)len;
		System.arraycopy(tag, 0, header, 1, tag.length);
		Utils.write32_BI(size, header, len + 1);
		Utils.write32_BI(base, header, len + 5);
	}

	public int getSize()
	{
		return buff.length;
	}

	public int getFirstAddress()
	{
		return base;
	}

	public int getLastAddress()
	{
		return base + buff.length - 1;
	}

	/**
	 * In wrapped memory every area counts as valid, since get and set reduce each index modulo the
	 * buffer size.
	 */
	public boolean isValidArea(int addr, int len)
	{
		// Wrapped memory ?
		if (wrapped)
		{
			return true;
		}

		// Down to memory base
		addr -= base;

		// start and end inside memory ?
		if ((addr >= 0) && ((addr + len) <= buff.length))
		{
			// With base 0xE000 and size 0x2000, address 0xFFFE and len 2 give index 0x1FFE and end
			// 0x2000, which still fits.
			return true;
		}

		return false;
	}

	public boolean canRead(int addr, int len)
	{
		return isValidArea(addr, len);
	}

	public boolean canWrite(int addr, int len)
	{
		if ((canWrite) && (isValidArea(addr, len)))
		{
			return true;
		}
		return false;
	}

	public boolean canExecute(int addr, int len)
	{
		if ((canExec) && (isValidArea(addr, len)))
		{
			return true;
		}
		return false;
	}

	public int readS8(int at)
	{
		// No permission check here; in unwrapped memory an index outside the buffer makes the
		// array access throw.
		return get(debase(at));
	}

	public int readU8(int at)
	{
		// Masking turns the sign-extended byte back into 0..255, so stored 0xFF reads as 255
		// rather than -1.
		return 0x0FF & get(debase(at));
	}

	public void write8(int at, int data)
	{
		// Both the range and the write permission decide; a refused write leaves memory unchanged
		// and reports nothing.
		if (canWrite(at, 1))
		{
			set(debase(at), data);
		}
	}

	// Warning: cfr. byte order

	public int readS16(int at)
	{
		at = debase(at);
		if (bigI)
		{
			// The high byte keeps its sign: bytes 0xFF then 0x10 give -256 | 0x10 = -240.
			return (get(at) << 8) | (0x00FF & get(at + 1));
		}
		else
		{
			return (get(at + 1) << 8) | (0x00FF & get(at));
		}
	}

	public int readU16(int at)
	{
		at = debase(at);
		if (bigI)
		{
			return ((0x00FF & get(at)) << 8) | (0x00FF & get(at + 1));
		}
		else
		{
			return ((0x00FF & get(at + 1)) << 8) | (0x00FF & get(at));
		}
	}

	public void write16(int at, int data)
	{
		// Both bytes are checked as one area; set keeps only the low 8 bits of each shifted value.
		if (canWrite(at, 2))
		{
			at = debase(at);
			if (bigI)
			{
				set(at, data >> 8);
				set(at + 1, data);
			}
			else
			{
				set(at, data);
				set(at + 1, data >> 8);
			}
		}
	}

	public void fill(byte data)
	{
		Arrays.fill(buff, data);
	}

	public boolean save(OutputStream out, boolean raw) throws IOException
	{
		if (!raw)
		{
			out.write(header);
		}
		return dump(out);
	}

	public boolean dump(OutputStream out) throws IOException
	{
		out.write(buff);
		return true;
	}

	public boolean load(InputStream in, boolean raw)
			throws IOException
	{
		// A non-raw load must match this bank's own header, so an image saved with another name,
		// size or base is refused; readNBytes stops at end of stream, leaving the rest of the
		// buffer as it was.
		if ((raw) || (Utils.checkHeader(in, header)))
		{
			in.readNBytes(buff, 0, buff.length);
		}
		else
		{
			return false;
		}
		return true;
	}

	public boolean load(byte[] src, int srcPos, int at, int len)
	{
		if (canWrite(at, len))
		{
			at = debase(at);
			// set() wraps each byte, as the validity check accepts any area of wrapped memory
			for (int i = 0; i < len; i++) set(at + i, src[srcPos + i]);
			return true;
		}
		return false;
	}

	private final int debase(int at)
	{
		// Bit 31 is cleared before the base is taken off: 0x8000E010 with base 0xE000 gives index
		// 0x10.
		return (at & 0x7FFFFFFF) - base;
	}

	private final int get(int at)
	{
		// With wrapping, index 0x10005 in a 0x10000-byte buffer reaches byte 5.
		return (wrapped ? (int)(buff[at % buff.length]) : (int)(buff[at]));
	}

	private final void set(int at, int data8)
	{
		if (wrapped)
		{
			buff[at % buff.length] = (byte)data8;
		}
		else
		{
			buff[at] = (byte)data8;
		}
	}
}
