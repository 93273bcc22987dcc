/*
 * Reads a file of tagged records into a memory, by default a wrapped, writable 64 KiB bank at base
 * 0, and can write a memory's dump to a file. In load_CMD, tag 0x16 carries a big-endian start
 * address, and tag 0x02 a big-endian load address, a length byte and that many data bytes for
 * mem.load.
 */
package frc.emul.util;

import frc.emul.api.IMemory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FlexLoader
{
	private final IMemory mem;

	public FlexLoader()
	{
		mem = new RawMemory("FLEX.MEM", 0, 65536, true, true, true, true);
	}

	public FlexLoader(IMemory mem)
	{
		this.mem = mem;
	}

	public IMemory getMemory()
	{
		return mem;
	}

	public int load_CMD(File cmdFile) throws IOException
	{
		DataInputStream in      = new DataInputStream(new FileInputStream(cmdFile));
		int             code;
		int             startAddr;

		// Stays -1 when no 0x16 record is read; a later 0x16 record replaces an earlier one.
		startAddr = -1;

		try
		{
			// read() gives -1 at end of stream, so both end of file and a zero tag byte end the
			// loop; any other unknown tag is skipped as a single byte.
			while((code = in.read()) > 0)
			{
				switch(code)
				{
					case 0x16:
					{
						startAddr = in.readUnsignedShort();
						break;
					}

					case 0x02:
					{
						int addr = in.readUnsignedShort();
						int len  = in.readUnsignedByte();
						byte[] data = new byte[len];
						in.readFully(data);
						mem.load(data, 0, addr, len);
						break;
					}
				}
			}
		}
		finally
		{
			in.close();
		}

		return startAddr;
	}

	/**
	 * The stream is closed even when dump throws, and nothing but the dump output is written.
	 */
	public static final void dumpMemory(IMemory mem, String filename) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new FileOutputStream(filename));

		try
		{
			mem.dump(out);
		}
		finally
		{
			out.close();
		}
	}
}
