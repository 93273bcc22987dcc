/*
 * Declares per-address lookups for the DP, S and U register values, each paired with an
 * availability check.
 */
package frc.emul.mc6809.dasm;

import frc.emul.mc6809.Operand;

public interface IDasmRegs
{
  public boolean isDPAvailable(int addr);
  
  public int getDP(int addr);
  
  public boolean isAvailable(Operand target, int addr);
  
  public int getRegS(Operand target, int addr);
  
  public int getRegU(Operand target, int addr);
}
