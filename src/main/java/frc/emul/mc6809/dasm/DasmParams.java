package frc.emul.mc6809.dasm;

import frc.emul.api.IAddressBinder;
import frc.emul.util.AddressBinder;

/** Disassembly parameters, as read from a properties file. */
public class DasmParams
{
  /** Address of the first byte of the binary */
  public int org;
  /** First address to disassemble */
  public int startAt;
  /** Address where disassembly stops (exclusive) */
  public int stopAt = 0x10000;
  /** Labels */
  public final IAddressBinder binder;
  /** Register values, null until a .REG line sets them */
  public IDasmRegs regs;
  /** One data type byte per address, plus one */
  public final byte[] types = new byte[0x10001];

  public DasmParams()
  {
    this(new AddressBinder());
  }

  public DasmParams(IAddressBinder binder)
  {
    this.binder = binder;
  }
}
