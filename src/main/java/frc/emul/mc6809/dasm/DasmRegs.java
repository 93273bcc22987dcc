package frc.emul.mc6809.dasm;

import frc.emul.mc6809.Operand;
import frc.emul.mc6809.Regs;
import frc.emul.util.Utils;

import java.util.ArrayList;
import java.util.List;

/** A register implementation that stores values of registers for memory areas
 * It enables giving to a CPU emulator, or DasmCore,
 * Areas in which the register had a certain value.
 */
public class DasmRegs
   implements IDasmRegs
{

   /**
    * Each list is kept sorted by firstAddr with no overlapping areas. insertEntry keeps this true
    * and getEntry relies on it. The bounds stay mutable because later inserts truncate
    * neighbouring areas.
    */
   private class Entry
   {
      /** Address of the first byte in this area */
      int firstAddr;
      /** Address of the last byte in this area */
      int lastAddr;
      /** Unsigned value of the register */
      final int valueU;
      /** Signed value of the register */
      final int valueS;

      Entry(int from,  int to,
            int uVal,   int sVal)
      {
         firstAddr = from;
         lastAddr = to;
         valueU = uVal; valueS = sVal;
      }
   }


   /////////////////////////////// INTERNAL DATA

   /** All definitions for register A encountered: value areas of this register */
   private final List<Entry> listA = new ArrayList<>();

   /** All definitions for register B encountered: value areas of this register */
   private final List<Entry> listB = new ArrayList<>();

   /** All definitions for register CC encountered: value areas of this register */
   private final List<Entry> listCC = new ArrayList<>();

   /** All definitions for register DP encountered: value areas of this register */
   private final List<Entry> listDP = new ArrayList<>();

   /** All definitions for register X encountered: value areas of this register */
   private final List<Entry> listX = new ArrayList<>();

   /** All definitions for register Y encountered: value areas of this register */
   private final List<Entry> listY = new ArrayList<>();

   /** All definitions for register U encountered: value areas of this register */
   private final List<Entry> listU = new ArrayList<>();

   /** All definitions for register S encountered: value areas of this register */
   private final List<Entry> listS = new ArrayList<>();


   /////////////////////////////////// CONSTANTS

   /** Default registers, tells all registers and PC are not available */
   public static final IDasmRegs UNAVAILABLE_REGS = new IDasmRegs()
   {
      // Every availability test here answers false, PC included. The getters throw, so callers
      // must test availability first.
      @Override
      public boolean isDPAvailable(int at)
      {
         return false;
      }


      @Override
      public int getDP(int at)
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public boolean isAvailable(Operand r, int at)
      {
         return false;
      }

      @Override
      public int getRegS(Operand r, int at)
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public int getRegU(Operand r, int at)
      {
         throw new UnsupportedOperationException();
      }
   };





   ///////////////////////////////////// API



   /** Add a new register value constraint
    * @param reg The register to handle (<b>PC excluded</b>. D, CC, DP and others allowed).
    * @param fromAddr First constrained address (included)
    * @param toAddr Last constrained address (included)
    * @param value Value for this register. If register is an 8 bits one (reg.isReg8Bits()), the 8 LSBits of value are used. If register is D, the 8 MSBits go to A and the 8 LSBits to B.
    * For each address in interval, provided value prevails over values for the same register and previous intervals
    */
   public void addRegValue(Operand reg,  int fromAddr, int toAddr,  int value)
   {
      // Equal bounds are allowed and declare a single address.
      if (fromAddr > toAddr)
         throw new IllegalArgumentException("Invalid value area [$"+Utils.hex(4, fromAddr)+"..$"+Utils.hex(4, toAddr)+"] for "+reg);

      // D has no list of its own: its value is stored as separate A and B areas.
      if (reg == Operand.REG_D)
      {
         addRegValue(Operand.REG_A, fromAddr, toAddr, (value>>8) & 0xFF);
         addRegValue(Operand.REG_B, fromAddr, toAddr, value & 0xFF);
         return;
      }
      // Of the other registers, only those with a list in getValues are accepted; the rest throw
      // IllegalArgumentException there.
      if (reg == Operand.REG_PC)
         throw new IllegalArgumentException("PC cannot be defined");


      final List<Entry> list = getValues(reg);
      final int size = list.size();
      int i;

      // Finds the first area starting after fromAddr. A new area with an equal start goes after
      // the existing one, which insertEntry then removes or truncates.
      for (i = 0; i < size; i++)
      {
         final Entry entry = list.get(i);
         if (entry.firstAddr > fromAddr)
            break;
      }

      final int valU;
      final int valS;

      if (Regs.isReg8Bits(reg))
      {
         valU = value & 0xFF;
         // The (byte) cast sign-extends, so $FF gives -1.
         valS = (byte)valU;
      }
      else
      {
         valU = value & 0xFFFF;
         valS = Utils.extendWord(valU);
      }

      // Both forms are stored so getRegS and getRegU need no conversion.
      insertEntry(new Entry(fromAddr, toAddr, valU, valS), i, list);
   }

   @Override
   public boolean isAvailable(Operand r, int at)
   {
      // D counts as available only where both A and B are declared.
      if (r == Operand.REG_D)
         return isAvailable(Operand.REG_A, at) && isAvailable(Operand.REG_B, at);

      if (r == Operand.REG_PC)
         // PC is always available
         return true;

      // An undeclared address yields no Entry.
      return getEntry(getValues(r), at) != null;
   }

   @Override
   public boolean isDPAvailable(int at)
   {
      return getEntry(listDP, at) != null;
   }

   @Override
   public int getDP(int at)
   {
      // getEntry returns null for undeclared addresses, so this throws NullPointerException unless
      // availability was checked first; the same holds for getRegS and getRegU.
      return getEntry(listDP, at).valueU;
   }

   @Override
   public int getRegS(Operand r, int at)
   {
      if (r == Operand.REG_D)
         return Utils.extendWord(getRegU(r, at));
      return getEntry(getValues(r), at).valueS;
   }

   @Override
   public int getRegU(Operand r, int at)
   {
      // D is read from its A and B areas, A being the high byte.
      if (r == Operand.REG_D)
         return (getRegU(Operand.REG_A, at) << 8) | getRegU(Operand.REG_B, at);
      return getEntry(getValues(r), at).valueU;
   }


   /** Return the Entry that define the register value at given address.
    * May be several areas. Iterates backward to retrieve the First one.
    * @param list Value area to parse
    * @param at Address at which to get the value
    * @return !null Area that declare the wanted register at "at" address
    * @return null if value is undeclared for this address
    */
   private Entry getEntry(List<Entry> list,  int at)
   {
      // Scans backward over sorted, disjoint areas.
      for (int i = list.size(); i > 0;)
      {
         final Entry entry = list.get(--i);
         // Every earlier area ends even lower, so the search can stop. For example, with
         // [$1000-$10FF] and [$2000-$20FF], at=$1800 skips the second area and stops at the first.
         if (entry.lastAddr < at)
            // we iterate backward : it will decrease
            return null;

         if (entry.firstAddr <= at)
            return entry;
      }
      return null;
   }


   /** Insert given entry in the given position of the given list, honoring "last declaree prevails" rule
    * @param current !null new area to insert
    * @param idx Index in list where entry should be inserted. List is supposed ordered before call, and 'current' too
    */
   private void insertEntry(Entry current,  int idx,  List<Entry> list)
   {
      final int fromAddr = current.firstAddr;
      final int toAddr = current.lastAddr;
      final Entry prev = idx>0? list.get(idx-1) : null;

      //////// guarantee that current is not a sub-value of previous

      if (prev != null && prev.lastAddr >= fromAddr)
      {
         // There is a previous, and it conflict with current
         // Split previous if there is a continuation
         final boolean former = prev.firstAddr == fromAddr;
         // When prev extends past the new area, its tail is kept as a new Entry. A prev with the
         // same start is then deleted, and idx steps back to its slot; otherwise prev is cut just
         // before fromAddr. For example, [$1000-$1FFF] plus [$1400-$14FF] gives [$1000-$13FF],
         // [$1400-$14FF], [$1500-$1FFF].
         if (prev.lastAddr > toAddr)
            list.add(idx, new Entry(toAddr+1, prev.lastAddr, prev.valueU, prev.valueS));

         // prev is never sub-interval. Set lastAddr or delete it
         if (former)
            list.remove(--idx);
         else
            prev.lastAddr = fromAddr-1; // Truncate it
      }


      //////// guarantee that next is not a sub-value of current

      while (idx < list.size())
      {
         // Drops following areas that lie entirely inside the new one.
         final Entry next = list.get(idx);
         if (next.lastAddr > toAddr)
            break;
         list.remove(idx); // 'next' is sub-value of current
      }

      // The first area that extends past toAddr may still start inside the new area; its start is
      // moved to toAddr+1.
      if (idx < list.size())
      {
         final Entry next = list.get(idx);
         if (next.firstAddr <= toAddr)
            next.firstAddr = toAddr+1; // Truncate it
      }
      // idx now lies between areas that end before fromAddr and areas that start after toAddr, so
      // the sorted, disjoint order holds.
      list.add(idx, current);
   }


   /** Print to Sys.Out all 'entries' registered for given register. Not thread safe */
   final void dumpList(Operand op)
   {
      // Always prints two hex digits per value, including for 16-bit registers.
      final List<Entry> list = getValues(op);
      System.out.println("Register value areas defined for "+op+" ("+list.size()+" areas)");
      for (int i = 0; i < list.size(); i++)
      {
         Entry entry = list.get(i);
         System.out.println("  "+Utils.HEX(4, entry.firstAddr)+"-"+Utils.HEX(4, entry.lastAddr)+" -> "+Utils.HEX(2, entry.valueU));
      }
   }


   /** @return The values list for the given register
    * @throws IllegalArgumentException If no value list for it
    */
   private List<Entry> getValues(Operand r)
   {
      switch (r)
      {
         case REG_A: return listA;
         case REG_B: return listB;
         case REG_CC: return listCC;
         case REG_DP: return listDP;
         case REG_X: return listX;
         case REG_Y: return listY;
         case REG_U: return listU;
         case REG_S: return listS;
      }
      // D and PC land here, as does any other operand without a list.
      throw new IllegalArgumentException("No list for specified register : "+r);
   }


}
