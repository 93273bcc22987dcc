package frc.emul.mc6809.dasm;

import frc.emul.api.IAddressBinder;
import frc.emul.api.IMemory;
import frc.emul.mc6809.Instruction;
import frc.emul.mc6809.MC6809Sim;
import frc.emul.mc6809.Mode;
import frc.emul.mc6809.Operand;
import frc.emul.mc6809.Regs;
import frc.emul.util.Utils;

/** Core decoding tools for a scrolling MC6809 code disassembler */
public class DasmCore
{
   /////////////////////////////// CONSTANTS

   /** Column in a text line where a comment can start */
   public static final int COMMENTS_COLUMN = 51;

   /** Char used to separate the bytes of the hexa code field */
   private static final char HEX_SEP = '·';


   ///////////////////////////// INTERNAL DATA

   /** Address binder, optional/can be null */
   private IAddressBinder binder;

   /** Registers a decoding time */
   private IDasmRegs regs;

   /** Memory to decode */
   private IMemory mem;


   // -------------------------------------------------------------------------
   // Following fields are shared by prepare() and the line-building methods
   // -------------------------------------------------------------------------
   /** Hexadecimal dump of the Instruction */
   private StringBuffer hexa;

   /** Assembly line */
   private StringBuffer line;

   /** Comment on the assembly line, mnemonic and mode */
   private StringBuffer comment;

   /** Address of the Instruction being decoded */
   private int opcodeAddr;

   /** Fetch address */
   private int fetchAt;



   /////////////////////////////// CONSTRUCTOR

   /** Builds a default disassembler engine. Register invalid until setRegisters() is called */
   public DasmCore()
   {
      // Installs the always-unavailable register set so regs is never null; mem and binder stay
      // null until they are set.
      setRegisters(null);
   }

   /** Builds a disassembler engine
    * @param mem  Memory to read
    * @param regs (can be null) register value at decoding time. To use "Cross Registers annotations" feature, use DasmRegs class
    * @param binder (can be null) Object that both (optionally) provides a label for an address or an address for a label. It is used to produce Cross References annotations
    */
   public DasmCore(IMemory mem, IDasmRegs regs, IAddressBinder binder)
   {
      this.mem = mem;
      this.binder = binder;
      setRegisters(regs);
   }


   ////////////////////////////////////// API

   /** Change the memory to read */
   public synchronized void setMemory(IMemory mem)
   {
      this.mem = mem;
   }

   /** Setup (or remove, if null) the register fetcher (synchronized() with DASM calls)
    * @param regs register values at decoding time. To use "Cross References annotations" feature, use DasmRegs class
    */
   public synchronized void setRegisters(IDasmRegs regs)
   {
      // Substituting UNAVAILABLE_REGS lets decoding call regs methods without null checks: every
      // availability test answers false, so its throwing getters are never reached.
      this.regs = regs == null ? DasmRegs.UNAVAILABLE_REGS : regs;
   }

   /** Setup (or remove, if null) the address binder.
    * It is used for "Cross References annotations" feature
    */
   public synchronized void setAddrBinder(IAddressBinder binder)
   {
      this.binder = binder;
   }

   /** Decode the instruction at specified address.
    * @param inst Instruction to decode
    * @param fetchAddr address of the data to read just after the opcode at inst
    */
   public synchronized StringBuffer DASM(Instruction inst, int fetchAddr)
   {
      // prepare() overwrites the shared hexa/line/comment/opcodeAddr/fetchAt fields, which is why
      // DASM and DASM_regs are synchronized.
      prepare(inst, fetchAddr);
      final StringBuffer sb = new StringBuffer(70);
                  // The printed address is the opcode's own address. For example, fetchAddr $1002
                  // after a two-byte paged opcode prints $1000.
                  Utils.HEX(4, fetchAddr - inst.getOpcodeLen(), sb).
                        append("  [").
                        append(Utils.pad(14, '.', hexa)).
                        append("]  ").
                        append(line);
      // The comment field is added only when something was noted, after space padding to 50 and a
      // " ; " separator.
      if (comment.length() > 0)
         Utils.pad(50, ' ', sb).
               append(" ; ").
               append(comment);
      return sb;
   }

   /**
    * @param inst Instruction to decode
    * @param fetchAddr address of the data to read just after the opcode at inst
    */
   public synchronized String DASM_regs(Instruction inst, int fetchAddr)
   {
      prepare(inst, fetchAddr);
      final String regs = Utils.shortRegs(this.regs);
      return regs + "  " + line;
   }

   /** This address is to be passed on the next call, as 'address' param */
   public int getNextFetchAddress()
   {
      // Reflects the most recent decode: prepare() moves fetchAt past every operand byte it reads.
      return fetchAt;
   }

   /** Address of the decoded Instruction */
   public int getInstructionAddress()
   {
      return opcodeAddr;
   }





   /////////////////////////////////////// INSTRUCTIONS DECODING


   /** Update hexa, line, comment */
   private void prepare(Instruction inst, int fetchAddress)
   {
      opcodeAddr = fetchAddress - inst.getOpcodeLen();
      fetchAt = fetchAddress;

      hexa = new StringBuffer(16);
      line = new StringBuffer(inst.getName());
      // An empty buffer from the previous decode is reused; a non-empty one is replaced rather
      // than cleared.
      if (comment == null || comment.length() > 0)
         comment = new StringBuffer();

      final int opcode = inst.getOpcode();
      // Page-0 opcodes dump one byte. Paged opcodes dump the prefix byte, HEX_SEP, then the low
      // byte, e.g. $108E gives "10·8E".
      if (inst.isPage0())
         Utils.HEX(2, opcode, hexa);
      else
         Utils.HEX(2, opcode & 0xFF, Utils.HEX(2, opcode >> 8, hexa).append(HEX_SEP));

      if (!inst.isDocumented())
         comment.append("Undocumented opcode. ");
      // Pads the mnemonic plus a space to 6 characters so that operands line up.
      Utils.pad(6, ' ', line.append(' '));
      switch (inst.getMode())
      {
         case IMPLIED:        prepareImplied(inst); break;
         case IMMEDIATE:
            final boolean isByte = inst.isTargetReg8();
            final int data = isByte? readU8() : readU16();
            // Values below 10 are written in decimal without '$', since they read the same in both
            // bases. So 9 gives "#9" and 10 gives "#$A"-style hex.
            if (data < 10)
               line.append('#').append(data);
            else
            {
               Utils.HEX(1, data, line.append("#$"));
               final String label = binder==null? null : binder.getLabel(data);
               if (label != null)
               {
                  // The hex value is shown beside the label only for values below $1000; larger
                  // ones show the label alone.
                  if (data < 4096)
                     Utils.HEX(4, data, comment.append('$')).append(" = ");
                  comment.append(label);
               }
            }
            break;
         case EXTENDED:
            appendAddr(readU16(), false, true, line); break;
         case DIRECT:
            int addr = readU8();
            // A direct-mode operand holds only the low address byte; the full address needs DP at
            // this opcode. Without DP, only "<$XX" is printed.
            if (regs.isDPAvailable(opcodeAddr))
            {
               // Example: DP $20 and operand byte $10 give $2010.
               addr |= regs.getDP(opcodeAddr) << 8;
               appendAddr(addr, true, true, line.append('<'));
            }
            else
               Utils.HEX(2, addr, line.append("<$"));
            break;
         case INDEXED:        prepareIndexed(inst); break;
         case RELATIVE8:
            appendBxxComment(inst);
            final int offset8 = readS8();
            // The target is relative to fetchAt after the offset byte. For example, offset $FE
            // (-2) read at $1001 gives fetchAt $1002 and target $1000. appendAddr wraps the result
            // to 16 bits.
            appendAddr(fetchAt + offset8, false, true, line);
            break;
         case RELATIVE16:
            appendBxxComment(inst);
            final int offset16 = readS16();
            appendAddr(fetchAt + offset16, false, true, line);
            break;
         default:
            // Nothing;
      }
   }

   /** Append "AB,X,Y" or similar to line
    * (inst MUST be a REGISTER, REG_S or REG_U; output = nothing otherwise)
    * This method reads the postbyte
    */
   private void prepareImplied(Instruction inst)
   {
      final Operand[] stack;
      switch (inst.getOp())
      {
         case REG_U:
            stack = MC6809Sim.STACK_U_REGS;
            break;
         case REG_S:
            stack = MC6809Sim.STACK_S_REGS;
            break;
         case REGISTER:
         {
            // After the register pair is printed, this case falls through to return. The push/pull
            // list below therefore runs only for REG_U and REG_S.
            final int mask = readU8();
            Operand o1 = MC6809Sim.decodeEXG(mask, true);
            Operand o2 = MC6809Sim.decodeEXG(mask, false);
            appendRegName(o2, appendRegName(o1, line).append(','));
            // A CONSTANT operand and mixed 8/16-bit pairs are both decoded, and flagged in the
            // comment.
            if (o1 == Operand.CONSTANT || o2 == Operand.CONSTANT)
               comment.append("Undocumented feature : $FFFF operand");
            else if (Regs.isReg8Bits(o1) != Regs.isReg8Bits(o2))
               comment.append("Undocumented feature : 8/16 bits mixing");
         }
         // No break;
         default: return;
      }

      boolean first = true;
      final int ctrl = readU8();
      // Even opcodes list registers from bit 7 down; odd opcodes list them from bit 0 up. In both
      // loops stack[idx] is the register for bit 7-idx; only the listing order differs.
      if ((inst.getOpcode() & 1) == 0)
      {
         for (int idx = 0,  mask = 0x80; mask != 0; idx++,  mask >>= 1)
            if ((ctrl & mask) != 0)
            {
               if (first)
                  first = false;
               else
                  line.append(',');
               appendRegName(stack[idx], line);
            }
      }
      else
         for (int idx = 8,  mask = 0x01; --idx >= 0; mask <<= 1)
            if ((ctrl & mask) != 0)
            {
               if (first)
                  first = false;
               else
                  line.append(',');
               appendRegName(stack[idx], line);
            }
   }

   /** inst is !null; append std/ext address (to line); and operand value (to comment) */
   private void prepareIndexed(Instruction inst)
   {
      final int postbyte = readU8();
      // Indirect needs bit 7 and bit 4 set. The 5-bit offset forms (bit 7 clear) never are.
      final boolean indirect = postbyte > 0x80 && (postbyte & 0x10) != 0;
      if (indirect)
         line.append('[');

      int addr = prepareIndexed(inst, postbyte);
      if (indirect)
         line.append(']');
      // A negative address means a needed register value is unknown at this opcode, so no value
      // comment is made.
      if (addr < 0)
         return;

      // addr is available
      final boolean extended = postbyte == 0x9F;
      if (extended || indirect)
      {
         if (extended)
            Utils.HEX(4, addr, comment.append("[$")).append("] = ");
         else
            appendComment(addr, comment.append('[')).append("] = ");
         // For indirect forms addr is a pointer; the effective address is the 16-bit word it
         // points to. Any memory exception ends the comment with "Invalid address!" instead of
         // failing the line.
         try {addr = mem.readU16(addr);}
         catch (Exception e)
         {
            comment.append("Invalid address!");
            return;
         }
      }
      appendComment(addr, comment);
   }


   /** Provide the assembler line for an indexed operation and return the Operand Address
    * (param code === postbyte)
    * line is position after '['
    * <ul>
    *    <li>Read other bytes needed for this instruction if necessary (e.g. offsets), writing to hexa
    *    <li>Append the instruction format to line
    *    <li>Returns the operand address, <0 if unavailable
    * </ul>
    */
   private int prepareIndexed(Instruction inst, int code)
   {
      // $9F is the extended indirect form: a 16-bit pointer follows and no index register is
      // involved.
      if (code == 0x9F)
      {
         final int addr = readU16();
         // addComment is false because the caller writes the comment for this form.
         appendAddr(addr, false, false, line);
         return addr;
      }

      final IDasmRegs regs = this.regs;
      int offset = 0;

      // Matches $8C, $8D, $9C and $9D: PC-relative, direct or indirect. Bit 0 selects an 8-bit or
      // a 16-bit offset.
      if ((code & 0x8E) == 0x8C)
      {
         // PCR 8/16 bits
         if ((code & 1) == 0)
            offset = readS8();
         else
            offset = readS16();
         return appendIdxOffset(offset, Operand.REG_PC);
      }

      // Bits 5-6 choose the index register. All four values are mapped, so the null branch below
      // is never taken.
      final int rr = code & 0x60;
      final Operand reg = rr == 0x00? Operand.REG_X
                        : rr == 0x20? Operand.REG_Y
                        : rr == 0x40? Operand.REG_U
                        : rr == 0x60? Operand.REG_S //
                        : null;

      if (reg == null)
         throw new IllegalStateException("Dead Code");
      final String regName = Regs.getName(reg);
      // With bit 7 clear, the low 5 bits are a signed offset and no extra byte is read. For
      // example, $0F gives 15, $10 gives -16 and $1F gives -1.
      if (code < 0x80)
      {
         // 5 bits signed offset
         offset = code & 0x1F;
         if (offset >= 0x10)
            offset |= 0xFFFFFFF0;
         return appendIdxOffset(offset, reg);
      }
      switch (code & 0x8C)
      {
         case 0x80:   // ,X+ , ,X++ , ,-X , ,--X
            // Masking with $1F drops bit 7 and the register bits but keeps the indirect bit.
            // $00/$02 are accepted only without it, and $10/$12 print "??".
            switch(code & 0x1f)
            {
               case 0x00: line.append(',').append(regName).append('+'); break;
               case 0x01:
               case 0x11: line.append(',').append(regName).append("++"); break;
               // Pre-decrement forms address the register value minus 1 or 2; post-increment forms
               // use the unchanged value (offset 0).
               case 0x02: line.append(",-").append(regName);  offset = -1; break;
               case 0x03:
               case 0x13: line.append(",--").append(regName); offset = -2; break;
               default:
                  line.append(",??").append(regName).append("??");
                  return -1;
            }
            break;
         default:
            // Bit 4 (indirect) and the register bits are ignored here. Postbytes such as $87, $8A,
            // $8E and $8F print "??" and give no address.
            switch (code & 0x8F)
            {
               case 0x84:  line.append(',').append(regName); break;
               case 0x85:
                  line.append("B,").append(regName);
                  if (!regs.isAvailable(Operand.REG_B, opcodeAddr))
                     return -1;
                  // Accumulator offsets use the signed register value, so B=$FF subtracts 1.
                  offset = regs.getRegS(Operand.REG_B, opcodeAddr);
                  break;
               case 0x86:
                  line.append("A,").append(regName);
                  if (!regs.isAvailable(Operand.REG_A, opcodeAddr))
                     return -1;
                  offset = regs.getRegS(Operand.REG_A, opcodeAddr);
                  break;
               case 0x88:  return appendIdxOffset(readS8(), reg);
               case 0x89:  return appendIdxOffset(readS16(), reg);
               case 0x8b:
                  line.append("D,").append(regName);
                  if (!regs.isAvailable(Operand.REG_D, opcodeAddr))
                     return -1;
                  offset = regs.getRegS(Operand.REG_D, opcodeAddr);
                  break;
               default:
                  line.append("??,").append(regName);
                  return -1;
            }
      }
      return regs.isAvailable(reg, opcodeAddr)? (offset + regs.getRegU(reg, opcodeAddr)) & 0xFFFF : -1;
   }




   //////////////////////////////////// LINE-BUILDING SUBS

   /** Append name of op to sb. Given Operand can be any register or CONSTANT (always)
    * @return sb for pipelining
    */
   private StringBuffer appendRegName(Operand op, StringBuffer sb)
   {
      if (op == Operand.CONSTANT)
         return sb.append("#$FFFF");

      return sb.append(Regs.getName(op));
   }

   /** Append to sb the operand address, if binder provide a label, or hexa otherwise
    * <ul>
    *    <li>if addComment is true, $XXXX is added to this.comment (except in non-direct hexa form)
    *    <li>if direct and no label, $XX is written for addr
    *    <li>if !direct and no label, $XXXX is written for addr
    * </ul>
    * @param addr Address to pass to binder
    * @param direct if true, write only the low byte of addr. Ignored if a label is found
    * @return sb for pipelining
    */
   private StringBuffer appendAddr(int addr, boolean direct, boolean addComment, StringBuffer sb)
   {
      // Keeps labels and hex within the 16-bit address space. For example, $FFFE + 4 gives $0002.
      addr &= 0xFFFF; // Emulate the 16 bits bus

      String name;

      if (binder != null && (name = binder.getLabel(addr)) != null)
      {
         sb.append(name);
         if (addComment)
            Utils.HEX(4, addr, comment.append('$'));
      }
      else
      {
         sb.append('$');
         // With direct set and no label, the line shows only the low byte; the full address goes
         // to the comment when addComment is true.
         if (direct)
         {
            Utils.HEX(2, addr & 0xFF, sb);
            if (addComment)
               Utils.HEX(4, addr, comment.append('$'));
         }
         else
            Utils.HEX(4, addr, sb);
      }
      return sb;
   }

   /** Append name of reg and offset to line
    * @return Index value : regval + offset; <0 if regval is not available
    * An index value is the operand address in non-indirect mode, or a pointer to the operand otherwise
    */
   private int appendIdxOffset(int offset, Operand reg)
   {
      // The sign is written before the magnitude: -16 gives "-$10,X" and 5 gives "5,X".
      int nb = offset;
      if (offset < 0)
      {
         line.append('-');
         nb = -offset;
      }
      if (nb < 10)
         line.append(nb);
      else
         Utils.HEX(1, nb, line.append('$'));

      line.append(',').append(reg==Operand.REG_PC? "PCR" : Regs.getName(reg));

      // Register value at decoding time
      if (!regs.isAvailable(reg, opcodeAddr))
         return -1;

      // PC-relative indexing counts from fetchAt after all offset bytes were read. For example,
      // postbyte $8C with offset $10, read so that fetchAt ends at $1003, gives $1013.
      return reg == Operand.REG_PC? (offset + fetchAt) & 0xFFFF :
                                  (offset + regs.getRegU(reg, opcodeAddr)) & 0xFFFF;
   }

   /** Write $XXXX to <b>sb</b>, or Label ($XXXX) to comment, where XXXX is the address */
   private StringBuffer appendComment(int addr, StringBuffer sb)
   {
      String name;
      // A label goes to this.comment whatever sb is; without a label, hex goes to sb.
      if (binder != null && (name = binder.getLabel(addr)) != null)
         return Utils.HEX(4, addr, comment.append(name).append(" ($")).append(')');

      return Utils.HEX(4, addr, sb.append('$'));
   }


   /** Add +jump/-pass to comment if inst is a conditional Branch and CC is available */
   private void appendBxxComment(Instruction inst)
   {
      if (regs == null || !regs.isAvailable(Operand.REG_CC, opcodeAddr))
         return;

      final int opcode = inst.getOpcode() & 0xFF;

      // The 0xFF mask lets paged long branches match too. $20 and $21 fall outside the $22-$2F
      // range and get no annotation.
      if (opcode < 0x22  ||  opcode > 0x2F)
         return;

      if (comment.length() > 0)
         comment.append(' ');

      // Uses the CC value declared for the branch's own address.
      if (MC6809Sim.evalCondition(inst, regs.getRegU(Operand.REG_CC, opcodeAddr)))
         comment.append("+jump ");
      else
         comment.append("-pass ");
   }




   //////////////////////////////// EMULATED CYCLES


   /** Read signed 8 bits from memory and append to hexa. Increase fetchAt. */
   private int readS8()
   {
      // Every operand byte is also dumped to hexa after HEX_SEP, in fetch order.
      final int data = mem.readS8(fetchAt++);
      Utils.HEX(2,data & 0xFF, hexa.append(HEX_SEP));
      return data;
   }

   /** Read unsigned 8 bits from memory and append to hexa. Increase fetchAt. */
   private int readU8()
   {
      final int data = mem.readU8(fetchAt++);
      Utils.HEX(2,data, hexa.append(HEX_SEP));
      return data;
   }

   /** Read signed 16 bits from memory and append to hexa. */
   private int readS16()
   {
      // The high byte is read signed so the result is sign-extended. For example, $FF $FE gives
      // -2.
      final int data = readS8();
      return (data << 8) | readU8();
   }

   /** Read unsigned 16 bits from memory and append to hexa. */
   private int readU16()
   {
      // Big-endian: $12 then $34 gives $1234.
      final int data = readU8();
      return (data << 8) | readU8();
   }

}
