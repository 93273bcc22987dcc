/*
 * Static helpers for the emulator: sign tests and sign extension for 8- and 16-bit values, packing
 * and unpacking 16- and 32-bit integers in either byte order, zero-padded hex, decimal and binary
 * text, memory hex dumps, the stream header check used when loading memory images, and text dumps
 * of MC6809 registers, condition codes and stack for tracing. The StringBuffer overloads append to
 * the caller's buffer and return it, so calls chain, as the register dumps do.
 */
package frc.emul.util;

import frc.emul.api.IMemory;
import frc.emul.mc6809.MC6809;
import frc.emul.mc6809.Operand;
import frc.emul.mc6809.Regs;
import frc.emul.mc6809.dasm.IDasmRegs;

import java.io.IOException;
import java.io.InputStream;

public class Utils
{
	// cannot build
	private Utils()
	{
	}

	/**
	 * Only bit 7 is tested, so any int with that bit set counts as negative, whatever its higher
	 * bits.
	 */
	public static final boolean isNegativeByte(int byteData)
	{
		if ((byteData & 0x80) != 0)
		{
			return true;
		}
		return false;
	}

	public static final boolean isPositiveByte(int byteData)
	{
		if ((byteData & 0x80) == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Keeps the low 8 bits: -1 becomes 0xFF, and 0x1FF becomes 0xFF.
	 */
	public static final int clampByte(int byteData)
	{
		return (byteData & 0x0FF);
	}

	public static final int extendByte(int byteData)
	{
		// The cast to byte and back sign-extends bit 7: 0xF0 becomes -16, while 0x70 stays 112.
		return (int)(byte)byteData;
	}

	public static final int extendWord(int wordData)
	{
		// When bit 15 is set the upper 16 bits are filled: 0x8001 gives 0xFFFF8001, that is
		// -32767; bits above 15 are kept as given, so the input is expected in 0..0xFFFF.
		return ((wordData & 0x8000) != 0) ? (0xFFFF0000 | wordData) : wordData; 
	}

	//---------------------------- endian specific

	public static final void write16(int data, byte[] dest, int offset, boolean bigIndian)
	{
		// Only the low 16 bits are stored, as each byte cast drops the higher bits.
		if (bigIndian)
		{
			dest[offset++] = (byte)(data >> 8);
			dest[offset  ] = (byte)(data     );
		}
		else
		{
			dest[offset++] = (byte)(data     );
			dest[offset  ] = (byte)(data >> 8);
		}
	}

	public static final void write16_BI(int data, byte[] dest, int offset)
	{
			dest[offset++] = (byte)(data >> 8);
			dest[offset  ] = (byte)(data     );
	}

	public static final void write16_LI(int data, byte[] dest, int offset)
	{
			dest[offset++] = (byte)(data     );
			dest[offset  ] = (byte)(data >> 8);
	}

	public static final int read16(int data, byte[] src, int offset, boolean bigIndian)
	{
		if (bigIndian)
		{
			// Both bytes are masked, so the result always lies in 0..0xFFFF.
			return ((0x00FF & (int)src[offset]) << 8) | (0x00FF & (int)src[offset + 1]);
		}
		else
		{
			return (0x00FF & (int)src[offset]) | ((0x00FF & src[offset + 1]) << 8);
		}
	}

	public static final int read16_BI(byte[] src, int offset)
	{
		return ((0x00FF & (int)src[offset]) << 8) | (0x00FF & (int)src[offset + 1]);
	}

	public static final int read16_LI(byte[] src, int offset)
	{
		return (0x00FF & (int)src[offset]) | ((0x00FF & (int)src[offset + 1]) << 8);
	}

//---------------------------------------

	public static final void write32(int data, byte[] dest, int offset, boolean bigIndian)
	{
		if (bigIndian)
		{
			dest[offset++] = (byte)(data >> 24);
			dest[offset++] = (byte)(data >> 16);
			dest[offset++] = (byte)(data >> 8);
			dest[offset  ] = (byte)(data     );
		}
		else
		{
			dest[offset++] = (byte)(data);
			dest[offset++] = (byte)(data >> 8);
			dest[offset++] = (byte)(data >> 16);
			dest[offset  ] = (byte)(data >> 24);
		}
	}

	public static final void write32_BI(int data, byte[] dest, int offset)
	{
			dest[offset++] = (byte)(data >> 24);
			dest[offset++] = (byte)(data >> 16);
			dest[offset++] = (byte)(data >> 8);
			dest[offset  ] = (byte)(data     );
	}

	public static final void write32_LI(int data, byte[] dest, int offset)
	{
			dest[offset++] = (byte)(data);
			dest[offset++] = (byte)(data >> 8);
			dest[offset++] = (byte)(data >> 16);
			dest[offset  ] = (byte)(data >> 24);
	}


	public static final int read32(byte[] src, int offset, boolean bigIndian)
	{
		if (bigIndian)
		{
			// The top byte needs no mask: after << 24 its sign-extension bits fall off, leaving
			// exactly the byte in bits 24 to 31.
			return ( src[offset] << 24)
			     | ((0x00FF & (int)src[offset + 1]) << 16)
			     | ((0x00FF & (int)src[offset + 2]) << 8)
			     | ( 0x00FF & (int)src[offset + 3]);
		}
		else
		{
			return ( 0x00FF & (int)src[offset    ])
			     | ((0x00FF & (int)src[offset + 1]) << 8)
			     | ((0x00FF & (int)src[offset + 2]) << 16)
			     | ( src[offset + 3] << 24);
		}
	}

	public static final int read32_BI(byte[] src, int offset)
	{
		return ( src[offset] << 24)
		     | ((0x00FF & (int)src[offset + 1]) << 16)
		     | ((0x00FF & (int)src[offset + 2]) << 8)
		     | ( 0x00FF & (int)src[offset + 3]);
	}

	public static final int read32_LI(byte[] src, int offset)
	{
		return ( 0x00FF & (int)src[offset    ])
		     | ((0x00FF & (int)src[offset + 1]) << 8)
		     | ((0x00FF & (int)src[offset + 2]) << 16)
		     | ( src[offset + 3] << 24);
	}

	public static final String dump(IMemory mem, int addr, int len, boolean ascii)
	{
		if (! ascii)
		{
			return dump(mem, addr, len);
		}

		// A zero or negative length gives an empty string without reading memory.
		if (len <= 0) return "";

		int ch = mem.readU8(addr++);
		StringBuffer sb = HEX(2, ch, new StringBuffer(len * 4 + 4));        // --
		StringBuffer as = new StringBuffer(len + 4).append((char)ch);  // ABC

		for (int i = 1; i < len; i++)
		{
			ch = mem.readU8(addr++);
			HEX(2, ch, sb.append(' '));  // --
			as.append((char)ch);         // ABC
		}

		// Bytes 0x41 0x42 give "41 42  {AB}"; each byte is cast straight to a char, printable or
		// not.
		return sb.append("  {").append(as).append('}').toString();
	}

	public static final String dump(IMemory mem, int addr, int len)
	{
		if (len <= 0) return "";

		// The first byte is taken outside the loop so each later byte is preceded by one space,
		// leaving none at the start or end.
		StringBuffer sb = HEX(2, mem.readU8(addr++), new StringBuffer(len * 3));        // --

		for (int i = 1; i < len; i++)
		{
			HEX(2, mem.readU8(addr++), sb.append(' '));  // --
		}

		return sb.toString();
	}

	public static final String hex(int digits, int value)
	{
		String s = Integer.toHexString(value);
		int size = s.length();
		if (size < digits)
		{
			// For digits 4 and value 0xA, s is "a" and substring(8 - 4 + 1) gives "000", so the
			// result is "000a"; digits must be at most 8, a longer value is returned whole, and a
			// negative value gives 8 digits.
			s = "00000000".substring(8 - digits + size) + s;
		}
		return s;
	}

	public static final String HEX(int digits, int value)
	{
		String s = Integer.toHexString(value).toUpperCase();
		int size = s.length();
		if (size < digits)
		{
			s = "00000000".substring(8 - digits + size) + s;
		}
		return s;
	}

	public static final StringBuffer hex(int digits, int value, StringBuffer sb)
	{
		String s = Integer.toHexString(value);
		// Unlike the String form, any width works here; a value wider than digits is appended
		// untouched.
		digits  -= s.length();
		while (digits-- > 0) sb.append('0');
		return sb.append(s);
	}

	public static final StringBuffer HEX(int digits, int value, StringBuffer sb)
	{
		String s = Integer.toHexString(value).toUpperCase();
		digits  -= s.length();
		while (digits-- > 0) sb.append('0');
		return sb.append(s);
	}

	public static final String dec(int digits, int value)
	{
		String s = Integer.toString(value);
		int size = s.length();
		if (size < digits)
		{
			// Zeros go before any minus sign: dec(4, -5) turns "-5" into "00-5"; digits must be at
			// most 16.
			s = "0000000000000000".substring(16 - digits + size) + s;
		}
		return s;
	}

	public static final String dec(int digits, long value)
	{
		String s = Long.toString(value);
		int size = s.length();
		if (size < digits)
		{
			s = "0000000000000000".substring(16 - digits + size) + s;
		}
		return s;
	}

	public static final String bin(int bits, int value)
	{
		return bin(bits, value, new StringBuffer()).toString();
	}

	public static final StringBuffer bin(int bits, int value, StringBuffer sb)
	{
		// Walks from bit bits-1 down to bit 0, so the most significant bit comes first: bin(4, 5)
		// gives "0101".
		for (int bit = (1 << (bits - 1)); bit != 0; bit >>= 1)
		{
			sb.append((value & bit) == 0 ? '0' : '1');
		}
		return sb;
	}

	public static final StringBuffer appendPad(String s,
	                                           int            padWidth,
	                                           char           padChar,
	                                           StringBuffer   sb)
	{
		sb.append(s);
		// The string is always appended whole; padding is added only when it is shorter than
		// padWidth.
		for (int i = padWidth - s.length(); i-- > 0;) sb.append(padChar);
		return sb;
	}

	public static final StringBuffer pad(int padWidth, char padChar, StringBuffer sb)
	{
		// The width counts the buffer's whole current length, so it pads a line to a column rather
		// than padding just the last appended text.
		for (int i = padWidth - sb.length(); i-- > 0;) sb.append(padChar);
		return sb;
	}

	public static final StringBuffer fill(int nbr, char fillChar, StringBuffer sb)
	{
		while (nbr-- > 0) sb.append(fillChar);
		return sb;
	}

	public static boolean checkHeader(InputStream in, byte[] header)
			throws IOException
	{
		// The bytes read must match the header exactly; a stream that ends before them does not.
		byte[] headerIn = new byte[header.length];

		// readNBytes blocks until header.length bytes arrive or the stream ends, so a short count
		// means the stream ended early; the bytes read are consumed whether or not they match.
		if (in.readNBytes(headerIn, 0, headerIn.length) < headerIn.length)
		{
			return false;
		}

		for (int i = header.length; i-- > 0;)
		{
			if (headerIn[i] != header[i])
			{
				return false;
			}
		}
		return true;
	}

	//------------------- Shortcuts ---------------------

	public static final StringBuffer getRegCCFlags(int valueCC, StringBuffer s)
	{
		// Bits 7 down to 0 map to the letters E F H I N Z V C, with '-' for a clear bit: 0x84
		// gives "E----Z--".
		return s
				.append(((valueCC & 0x80) != 0) ? "E" : "-")
				.append(((valueCC & 0x40) != 0) ? "F" : "-")
				.append(((valueCC & 0x20) != 0) ? "H" : "-")
				.append(((valueCC & 0x10) != 0) ? "I" : "-")
				.append(((valueCC & 0x08) != 0) ? "N" : "-")
				.append(((valueCC & 0x04) != 0) ? "Z" : "-")
				.append(((valueCC & 0x02) != 0) ? "V" : "-")
				.append(((valueCC & 0x01) != 0) ? "C" : "-");
	}

	public static final String getRegCCFlags(int valueCC)
	{
		return getRegCCFlags(valueCC, new StringBuffer(8)).toString();
	}

	public static final void dumpProc(MC6809 proc, boolean condensed)
	{
		Regs r = proc.getRegisters();

		// condensed drops only the top border; the title line, the values and the bottom border
		// always print.
		if (! condensed)
		{
			System.out.println("+------------+------------------------+------+----CC----+");
		}

		System.out.println("| A   B   DP |  X     Y     U     S   |  PC  | EFHINZVC | Cycles");

		// Registers are in lowercase hex and CC in binary under the EFHINZVC title, followed by
		// the cycle count.
		System.out.println("| "
				+ (hex(2, r.A()))
				+ "  " + (hex(2, r.B()))
				+ "  " + (hex(2, r.DP())) + " | "
				+ (hex(4, r.X()))
				+ "  " + (hex(4, r.Y()))
				+ "  " + (hex(4, r.U()))
				+ "  " + (hex(4, r.S())) + " | "
				+ (hex(4, r.PC())) + " | "
				+ (bin(8, r.CC())) + " | "
				+ proc.getCycles()
		);

		System.out.println("+------------+------------------------+------+----------+");
	}

	public static final String dumpRegs(MC6809 proc)
	{
		StringBuffer s  = new StringBuffer(80);
		Regs         r  = proc.getRegisters();

		HEX(2, r.A(),  s.append("A="));
		HEX(2, r.B(),  s.append(" / B="));
		HEX(2, r.DP(), s.append(" / DP="));
		HEX(4, r.X(),  s.append(" / X="));
		HEX(4, r.Y(),  s.append(" / Y="));
		HEX(4, r.U(),  s.append(" / U="));
		HEX(4, r.S(),  s.append(" / S="));
		HEX(4, r.PC(), s.append(" / PC="));
		bin(8, r.CC(), s.append(" / CC="));
		// CC appears twice, as bits and as flag letters, for example "CC=10000100 (E----Z--)".
		getRegCCFlags(r.CC(), s.append(" (")).append(')');

		return s.toString();
	}

	public static final String shortRegs(IDasmRegs regs)
	{
		// Only a Regs instance has values to print; any other IDasmRegs gets a fixed line with the
		// same fields filled with question marks.
		if (regs instanceof Regs)
		{
			Regs r = (Regs)regs;
			StringBuffer s = new StringBuffer(64);
			HEX(2, r.CC(), s.append("CC="));
			HEX(2, r.A(),  s.append(" A="));
			HEX(2, r.B(),  s.append(" B="));
			HEX(2, r.DP(), s.append(" DP="));
			HEX(4, r.X(),  s.append(" X="));
			HEX(4, r.Y(),  s.append(" Y="));
			HEX(4, r.S(),  s.append(" S="));
			HEX(4, r.U(),  s.append(" U="));
			// The N field is always written as 00.
			HEX(2, 0,  s.append(" N="));
			HEX(4, r.PC(), s.append(" P="));
			return s.toString();
		}
		else
		{
			return "CC=?? A=?? B=?? DP=?? X=???? Y=???? S=???? U=???? N=?? P=????";
		}
	}

	public static final String stackContent(MC6809 proc, int nbBytes)
	{
		// The dump starts at the address in S and goes upward for nbBytes bytes.
		int at = proc.getRegisters().S();
		return dump(proc.getMemory(), at, nbBytes);
	}

	public static final void dumpStack(MC6809 proc, int nbBytes)
	{
		int    at  = proc.getRegisters().S();

		System.out.println("Stack ("+HEX(4, at)+") --> "+ dump(proc.getMemory(), at, nbBytes));
	}

	public static final void dumpPtr(MC6809 proc, Operand reg, int nbBytes)
	{
		// The register's current value is used as the address to dump from.
		int    at  = proc.getRegisters().getRegU(reg);

		System.out.println(reg.toString() + " ["+HEX(4, at)+"] --> "+ dump(proc.getMemory(), at, nbBytes));
	}

	public static final void dumpPtr(MC6809 proc, int at, int nbBytes)
	{
		System.out.println('['+HEX(4, at)+"] --> "+ dump(proc.getMemory(), at, nbBytes));
	}
}
