package frc.emul.via6522;

import frc.emul.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Via6522Lines implements 
  I6522ExternalLines, // to be used by the emulator
  I6522InternalLines  // to be used by the VIA emulator

{
  /** The one-and-only header to save state for this object */
  private final static byte[] HEADER = "".getBytes();
  
  /** internal listeners to "my" external interface, i.e., from VIA emulator */
  private final transient List<I6522InternalListener> intListeners = 
    new ArrayList<I6522InternalListener>();
  
  /** external listeners to "my" internal interface, i.e., from emulator */
  private final transient List<I6522ExternalListener> extListeners = 
    new ArrayList<I6522ExternalListener>();  

  // Access to VIA is based on who is mastering the interface.
  // When emulator reads from via, data flows from viaOutXXX to viaInXXX.
  // Otherwise, when writing, data flows the other way around.
  // One can imagine to have arrays rather than scalars to temporize
  // consecutive writes and reads arbitrarily, for now temporization is limited.
  private int viaInA;
  private int viaOutA;
  private int viaInB;
  private int viaOutB;

  private boolean viaOutIRQ;
  private boolean viaOutCA2;
  private boolean viaOutCB1;
  private boolean viaOutCB2;
  private boolean viaInCA1;
  private boolean viaInCA2;
  private boolean viaInCB1;
  private boolean viaInCB2;
    
  // ---------------------------------------------------------------------------
  // I6522ExternalLines
  
  /** This method is to be used by the emulator (external access) */
  @Override
  public int read_PA() {  return viaOutA; }
  
  /** This method is to be used by the emulator (external access) */
  @Override
  public int read_PB() {   return viaOutB; }

  /** This method is to be used by the emulator (external access) */
  @Override
  public boolean read_CA2() { return viaOutCA2; }

  /** This method is to be used by the emulator (external access) */
  @Override
  public boolean read_CB1() { return viaOutCB1; }

  /** This method is to be used by the emulator (external access) */
  @Override
  public boolean read_CB2() { return viaOutCB2; }

  /** This method is to be used by the emulator (external access) */
  @Override
  public boolean read_IRQ() { return viaOutIRQ; }
  
  /** This method is to be used by the emulator (external access) */
  @Override
  public void write_PA(int data8) { 
    if (data8 != viaInA) {
      viaInA = data8; 
      fireExt(0, data8); // idx=0 -> port A
    }
  }
  
  /** This method is to be used by the emulator (external access) */
  @Override
  public void write_PB(int data8) {
    if (data8 != viaInB) {
      viaInB = data8;
      fireExt(1, data8); // idx=1 -> port B
    }
  }

  /** This method is to be used by the emulator (external access) */
  @Override
  public void write_CA1(boolean asserted) {  
    if (asserted != viaInCA1) { 
      viaInCA1 = asserted; 
      fireExt(0, asserted); // idx=0 -> CA1
    }
  }

  /** This method is to be used by the emulator (external access) */
  @Override
  public void write_CA2(boolean asserted) { 
    if (asserted != viaInCA2) {
      viaInCA2 = asserted; 
      fireExt(1, asserted); // idx=1 -> CA2
    }
  }

  /** This method is to be used by the emulator (external access) */
  @Override
  public void write_CB1(boolean asserted) { 
    if (asserted != viaInCB1) {
      viaInCB1 = asserted; 
      fireExt(2, asserted); // idx=2 -> CB1
    }
  }

  /** This method is to be used by the emulator (external access) */
  @Override
  public void write_CB2(boolean asserted) { 
    if (asserted != viaInCB2) {
      viaInCB2 = asserted; 
      fireExt(3, asserted); // idx=3 -> CB2
    }
  }

  /** This method is to be used by the emulator (external access) */
  @Override
  public void add6522Listener(I6522ExternalListener listener) { 
    extListeners.add(listener); 
  }

  /** This method is to be used by the emulator (external access) */
  @Override
  public void remove6522Listener(I6522ExternalListener listener) { 
    extListeners.remove(listener); 
  }        
  
  // ---------------------------------------------------------------------------
  // I6522InternalLines
  
  /** This method is to be used by the VIA emulator (internal access) */
  @Override
  public int via_read_PA() { return viaInA; }
  
  /** This method is to be used by the VIA emulator (internal access) */
  @Override
  public int via_read_PB() {  return viaInB; }
  
  /** This method is to be used by the VIA emulator (internal access) */
  @Override
  public boolean via_read_CA1() { return viaInCA1; }

  /** This method is to be used by the VIA emulator (internal access) */
  @Override
  public boolean via_read_CA2() { return viaInCA2; }

  /** This method is to be used by the VIA emulator (internal access) */
  @Override
  public boolean via_read_CB1() { return viaInCB1; }

  /** This method is to be used by the VIA emulator (internal access) */
  @Override
  public boolean via_read_CB2() { return viaInCB2; }

  /** This method is to be used by the VIA emulator (internal access) */
  @Override
  public void via_write_PA(int data8) { 
    viaInA = data8; // via as 'input' can always update its own input
    if (data8 != viaOutA) {
      viaOutA = data8; 
      fireInt(0, data8); // idx=0 -> port A
    }
  }

  /** This method is to be used by the VIA emulator (internal access) */
  @Override
  public void via_write_PB(int data8) {
    if (data8 != viaOutB) {
      viaOutB = data8;
      fireInt(1, data8); // idx=1 -> port B
    }
  }

  /** This method is to be used by the VIA emulator (internal access) */
  @Override
  public void via_write_CB1(boolean asserted) { 
    if (asserted != viaOutCB1) {
      viaOutCB1 = asserted; 
      fireInt(2, asserted); // idx=2 -> CB1
    }
  }

  /** This method is to be used by the VIA emulator (internal access) */
  @Override
  public void via_write_CB2(boolean asserted) { 
    if (asserted != viaOutCB2) {
      viaOutCB2 = asserted; 
      fireInt(3, asserted); // idx=3 -> CB2
    }
  }

  /** This method is to be used by the VIA emulator (internal access) */
  @Override
  public void via_write_CA2(boolean asserted) { 
    if (asserted != viaOutCA2) {
      viaOutCA2 = asserted; 
      fireInt(1, asserted); // idx=1 -> CA2
    }
  }

  /** This method is to be used by the VIA emulator (internal access) */
  @Override
  public void via_write_IRQ(boolean asserted) { 
    if (asserted != viaOutIRQ) {
      viaOutIRQ = asserted;
      fireInt(4, asserted); // idx=4 -> IRQ
    }
  }
  
  /** This method is to be used by the VIA emulator (internal access) */
  @Override
  public void add6522Listener(I6522InternalListener listener) { 
    intListeners.add(listener); 
  }
  
  /** This method is to be used by the VIA emulator (internal access) */
  @Override
  public void remove6522Listener(I6522InternalListener listener) { 
    intListeners.remove(listener); 
  }    
  
  // ---------------------------------------------------------------------------
  // implementation (events forwarding to listeners, last registered first)
  
  private final void fireExt(int sourcePort, int data8) {
    int i = intListeners.size();
    while (i-- > 0) {
      intListeners.get(i).externalPortWritten(sourcePort, data8);
    }
  }  
  
  private final void fireExt(int sourceLine, boolean asserted) {
    int i = intListeners.size();
    while (i-- > 0) {
      intListeners.get(i).externalLineWritten(sourceLine, asserted);
    }
  }  

  private final void fireInt(int sourcePort, int data8) {
    int i = extListeners.size();
    while (i-- > 0) {
      extListeners.get(i).internalPortWritten(sourcePort, data8);
    }
  }  
  
  private final void fireInt(int sourceLine, boolean asserted) {
    int i = extListeners.size();
    while (i-- > 0) {
      extListeners.get(i).internalLineWritten(sourceLine, asserted);
    }
  }  
    
  // ---------------------------------------------------------------------------
  // Load & Save features
  
  /** Save state */
  public boolean save(DataOutputStream out, boolean raw) throws IOException {
    if (!raw) out.write(HEADER);
    out.writeInt(viaInA);
    out.writeInt(viaOutA);
    out.writeInt(viaInB);
    out.writeInt(viaOutB);
    out.writeBoolean(viaOutIRQ);
    out.writeBoolean(viaOutCA2);
    out.writeBoolean(viaOutCB1);
    out.writeBoolean(viaOutCB2);
    out.writeBoolean(viaInCA1);
    out.writeBoolean(viaInCA2);
    out.writeBoolean(viaInCB1);
    out.writeBoolean(viaInCB2);
    return true;
  }
  
  /** Load state */
  public boolean load(DataInputStream in, boolean raw) throws IOException {
    if (!raw && !Utils.checkHeader(in, HEADER)) return false;
    viaInA   = in.readInt();
    viaOutA  = in.readInt();
    viaInB   = in.readInt();
    viaOutB  = in.readInt();
    viaOutIRQ   = in.readBoolean();
    viaOutCA2   = in.readBoolean();
    viaOutCB1   = in.readBoolean();
    viaOutCB2   = in.readBoolean();
    viaInCA1    = in.readBoolean();
    viaInCA2    = in.readBoolean();
    viaInCB1    = in.readBoolean();
    viaInCB2    = in.readBoolean();
    return true;
  }

}
