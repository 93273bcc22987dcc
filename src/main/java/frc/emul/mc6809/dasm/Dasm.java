/*
 * Disassembles Motorola 6809 code held in memory into assembly text, with labels, blank lines and
 * raw data lines. A type byte for each address says whether it may start an instruction or must be
 * shown as data, and its bit 7 asks for a blank line before it. The static file-to-file entry
 * parses an optional properties file into DasmParams (labels, register hints, data ranges,
 * org/start/stop), loads the binary into a RawMemory and runs the instance disassembler. The
 * instance keeps a buffer of pending data bytes and a last-line-empty flag that its helpers share,
 * so disassemble is synchronized. Pending data bytes are always flushed before a label, an
 * instruction or a blank line is printed.
 */
package frc.emul.mc6809.dasm;

import frc.emul.api.IAddressBinder;
import frc.emul.api.IMemory;
import frc.emul.mc6809.Instruction;
import frc.emul.mc6809.Instructions;
import frc.emul.mc6809.Regs;
import frc.emul.util.RawMemory;
import frc.emul.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

//TO-DO : remove all objects creation from "disassemble" methods

/** Motorola 6809 dissassembler. */
public class Dasm
{
  //===============
  // CONSTANTS
  //===============

  private static final boolean LOG_DASM_EXCEPTIONS = true;
  private static final boolean VERBOSE = true;

  private static final String LINE_HEADER = "  ";
  /**
   * Most raw bytes on one .data line; it sizes dataBytesData, so a run of 12 data bytes prints as
   * one line of 10 and then one line of 2.
   */
  private static final int DATALINE_MAX_LEN = 10;

  /**
   * The low six bits of a type byte (DATATYPE_MASK) hold the type and bit 7 holds the newline
   * flag; read as 0..255, a value AND -128 is non-zero exactly when bit 7 is set.
   */
  private static final byte DATATYPE_CODE    = 0;      //the byte can be considered as an instruction opcode
  private static final byte DATATYPE_ANYDATA = 1;      //the byte should never be interpreted as an instruction opcode
  private static final byte DATATYPE_MASK    = 63;
  private static final byte DATAFLAG_NEWLINE = -128;   //bit 7 : if set then an empty line should be added before this byte

  /**
   * Keys are matched against an upper-cased copy of each line, so keywords are case-insensitive
   * while values and labels keep their original case.
   */
  private static final String KEY_LABEL = ".LABEL ";  // .LABEL $1234 = START
  private static final String KEY_REG   = ".REG ";    // .REG B [$1234-$1240] = $C0
  private static final String KEY_DATA  = ".DATA ";   // .DATA [$1234-$1240]
  private static final String KEY_START = ".START ";  // .START $0001
  private static final String KEY_STOP  = ".STOP ";   // .STOP $0001
  private static final String KEY_ORG   = ".ORG ";    // .ORG $0001

  /**
   * A label value that starts with this marker also sets the newline flag at its address, so a
   * blank line comes before it.
   */
  private static final String MARKER_NEWLINE = "*";   // .LABEL $1234 = *START

  
  //===============
  // MEMBERS
  //===============

  private final IMemory mem;
  /**
   * Gives the label for an address both to this class and to DasmCore.
   */
  private final IAddressBinder binder;
  private final Instructions instrs;


  //===============
  // C-TOR
  //===============

  public Dasm(IAddressBinder binder, boolean undocumented, IMemory mem)
  {
    this.mem    = mem;
    this.binder = binder;
    this.instrs = new Instructions(undocumented);
  }

  public Dasm(IAddressBinder binder, boolean undocumented, byte[] data, int baseAddr)
  {
    // Memory sized to the data and based at baseAddr; the data is then copied in at its first
    // address.
    this.mem    = new RawMemory("DATA", baseAddr, data.length, false, true, true, false); 
    this.binder = binder;
    this.instrs = new Instructions(undocumented);
    
    //load provided data
    mem.load(data, 0, mem.getFirstAddress(), data.length);
  }


  //=================
  // DISASSEMBLE
  //=================


  /**
   * Disassemble instructions from given address to the specified output stream.
   */
  public synchronized void disassemble(int addr, int length, IDasmRegs regs, byte[] dataTypes, PrintStream out) throws IOException
  {
    // A new core for each call, so the register hints in regs apply to this run only.
    final DasmCore dasm = new DasmCore(mem, regs, binder);
    // Pending data is reset here but lastLineEmpty is not, so the leading blank line is skipped if
    // the previous run ended on one.
    dataBytesLen = 0;
    emptyLine(out);
    
    final int endAddr = addr + length;
    while (addr < endAddr)
    {
      try
      {
        // dataTypes is indexed by absolute address, so it must cover every address from addr up to
        // endAddr-1.
        final int dataType = dataTypes[addr] & 255;

        if ((dataType & DATAFLAG_NEWLINE) != 0)
          emptyLine(out);

        final String label = binder.getLabel(addr);  //a label ?
        if (label != null)
        {
          flushDataBytes(out);
          out.println(label+":");
          lastLineEmpty = false;
        }

        // Only bytes typed as code are tried as opcodes; a null fetch means the byte is shown as
        // data.
        final Instruction inst = (dataType & DATATYPE_MASK) == DATATYPE_CODE
          ? instrs.fetch(mem, addr) : null;

        if (inst == null)
        {
          processDataBytes(out, addr++);
        }  
        else
        {
          //read and display the instruction
          final StringBuffer sb = dasm.DASM(inst, addr+inst.getOpcodeLen());
          flushDataBytes(out);
          out.println(LINE_HEADER + sb);
          lastLineEmpty = false;
          
          //add an empty line for readability
          switch (inst.getOpcode())
          {
            case 0x0E : //JMP <
            case 0x16 : //LBRA
            case 0x20 : //BRA
            case 0x39 : //RTS
            case 0x3B : //RTI
            case 0x6E : //JMP [,R]
            case 0x7E : //JMP
              emptyLine(out);
            break;

            // The EXG postbyte holds two register codes, one per nibble, and code 5 is PC;
            // postbyte 0x15 (X with PC) gets a blank line, while 0x55 swaps PC with itself and
            // gets none.
            case 0x1E : //EXG ...
            {
              final int ctrl = mem.readS8(addr+1);
              if (ctrl != 0x55)
                if ((ctrl & 0xF) == 5 || (ctrl & 0xF0) == 0x50)
                  emptyLine(out);
            }
            break;
            
            // TFR into PC (low nibble 5) acts as a jump.
            case 0x1F : //TFR ...
            {
              final int ctrl = mem.readS8(addr+1);
              if ((ctrl & 0xF) == 5)
                emptyLine(out);
            }
            break;
            
            // Bit 7 of the pull postbyte pulls PC, which acts as a return; readS8 makes that byte
            // negative, so 0x80 gives -128.
            case 0x35 : //PULS
            case 0x37 : //PULU
            {
              final int ctrl = mem.readS8(addr+1);
              if (ctrl < 0)
                emptyLine(out);
            }
            break;
          }
          
          // Skips past the operand bytes the core consumed.
          addr = dasm.getNextFetchAddress();
        }
      }
      catch (Exception e)
      {
        // When logging is on, the error is printed and the byte is emitted as data, so the loop
        // still moves ahead by one address.
        if (!LOG_DASM_EXCEPTIONS) throw e;
        else System.err.println("Exception while disassembling instruction at $"+Utils.HEX(4, addr)+" :");
        e.printStackTrace(System.err);
        processDataBytes(out, addr++);
      }
    }
    // Emits any data bytes still pending at the end of the range.
    flushDataBytes(out);
  }
  
  
  //==================
  // DISASSEMBLE :
  // UTILITY METHODS
  //==================

  
  //---------------------------------------
  private final void processDataBytes(PrintStream out, int addr)
  {
    // The first byte of a run fixes the address shown on the data line.
    if (dataBytesLen == 0)
      dataBytesAddr = addr;
    dataBytesData[dataBytesLen++] = mem.readU8(addr);    
    if (dataBytesData.length == dataBytesLen)
      flushDataBytes(out);
  }
  
  //---------------------------------------  
  private final void emptyLine(PrintStream out)
  {
    // Consecutive blank lines collapse into one, and pending data is flushed first so it appears
    // before the blank line.
    if (!lastLineEmpty)
    {
      flushDataBytes(out);
      out.println();
      lastLineEmpty = true;
    }
  }
  
  //---------------------------------------  
  private final void flushDataBytes(PrintStream out)
  {
    if (dataBytesLen == 0)
      return;
    final StringBuffer sb = new StringBuffer(50);
    
    //bytes
    Utils.HEX(4, dataBytesAddr, sb).append(" .data");
    for (int i = 0; i < dataBytesLen; i++)
      Utils.HEX(2, dataBytesData[i], sb.append(" $"));
    Utils.pad(50, '-', sb.append(' '));
    
    //text
    Utils.pad(51, ' ', sb).append("; ascii \"");
    for (int i = 0; i < dataBytesLen; i++)
    {
      // Bytes below space or above '~' (126) show as '.', for example 0x0D and 0xA0.
      char c = (char)dataBytesData[i];
      if ((c < ' ') || (c > '~'))
        c = '.';
      sb.append(c);
    }
    sb.append('"');
    
    //display 'sb'
    out.println(LINE_HEADER + sb);
    lastLineEmpty = false;
    // Clearing the count makes the next data byte start a new line at its own address.
    dataBytesLen = 0;
  }

  
  //===========================
  // DISASSEMBLE :
  // FILE TO FILE OPERATIONS
  //===========================
  
  
  //------------------------------------------------
  public final static boolean disassemble(String binFile, String asmFile) throws IOException
  {
    // Without a properties file, the DasmParams defaults set org, the range, the types and the
    // binder.
    return disassemble(binFile, asmFile, null);  //no properties
  }
  
  
  //------------------------------------------------
  public final static boolean disassemble(String binFile, String asmFile, String propsFile) throws IOException
  {
    final DasmParams params = new DasmParams();
    
    //load properties file, if available
    if (propsFile != null)
    {
    // A named but missing properties file aborts before the binary is read.
    final File f = new File(propsFile);
    if (!f.isFile()) 
    {
        System.out.println("*** Cannot find properties file : "+propsFile);
        return false;
    }    
    System.out.println("Loading properties ["+propsFile+"]");
    final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
    try { parsePropertiesFile(br, params); }
    finally { br.close(); }
    }
    
    //get bytes to analyse
    File f = new File(binFile);
    if (!f.isFile()) 
    {
      System.out.println("*** Cannot find input file : "+binFile);
      return false;
    }
    System.out.println("Disassembling ["+binFile+"]");
    
    //load disassembly code
    InputStream in = new BufferedInputStream(new FileInputStream(f));
    {
      // The file is read once just to count its bytes, then reopened for the actual load.
      int size = 0;
      while (in.read() != -1) size++;
      in.close();
      in = new FileInputStream(f);
      
      //TO-DO : user should be able to specify the memory type
      final IMemory mem = new RawMemory(binFile, params.org, size+5, 
         false, true, false, false);
      try
      {
        // A failed load reports the error and returns false without writing any output.
        if (!mem.load(in, true))
        {
          System.out.println("*** Error while loading input file : "+binFile);
          return false;
        }
      }
      finally { in.close(); }
      
      //perform the destassembly
      final PrintStream out = new PrintStream(new FileOutputStream(asmFile));
      try
      {
        //TO-DO : disassemble at appropriate offset & resize the file content (used for user-select start/stop)
        final Dasm dasm = new Dasm(params.binder, /*undocumented?*/false, mem);
        // The length is clipped to both the end of the file and stopAt, so stopAt is exclusive;
        // with org $E000, a $2000-byte file, startAt $E100 and stopAt $F000, this gives min($1F00,
        // $F00) = $F00.
        size = Math.min(size-(params.startAt-params.org), params.stopAt-params.startAt);
        dasm.disassemble(params.startAt, size, params.regs, params.types, out);
      }
      finally { out.close(); }
    }
    return true;
  }

  
  //---------------------------------------  
  private static void parsePropertiesFile(BufferedReader br, DasmParams params) throws IOException
  {
    String line;
    // One DasmRegs collects every .REG line, and it is put into params only once such a line is
    // seen.
    final DasmRegs regs = new DasmRegs();
    final byte[] types = params.types;
    
    while ((line = br.readLine()) != null)
    {
      //format line (just to be sure...)
      int eol = line.indexOf('#');
      if (eol >= 0)
        line = line.substring(0, eol);
      line = line.replace('\t', ' ').trim();
      if (line.length() == 0)
        continue;
      final String LINE = line.toUpperCase();
      
      //parse line content
      try
      {
        //------------------------------------------
        //LABEL (aka "assembly-address-binding")
        //------------------------------------------
        if (LINE.startsWith(KEY_LABEL))
        {
          //TO-DO : auth only letters 0-9A-Z and '_' for labels
          int dollar = line.indexOf('$');
          // '=' is searched after '$'; ".LABEL $F000 = *START" gives address 0xF000, sets its
          // newline flag and binds START.
          int equals = line.indexOf('=', dollar);
          final int addr = Integer.parseInt(line.substring(dollar+1, equals).trim(), 16);
          String lbl = line.substring(equals+1).trim();
          if (lbl.startsWith(MARKER_NEWLINE))
          {
            lbl = lbl.substring(MARKER_NEWLINE.length());
            types[addr] |= DATAFLAG_NEWLINE;
          }
          // A bare "*" only sets the newline flag and binds no label.
          if (lbl.length() > 0)
            params.binder.bind(addr, lbl);
          continue;
        }

        //------------------------------------------
        //REGISTER
        //------------------------------------------
        else if (LINE.startsWith(KEY_REG))
        {
          // ".REG B [$1234-$1240] = $C0" gives register "B" (the text between the key and the
          // space before '['), range 0x1234 to 0x1240 and value 0xC0.
          int open  = line.indexOf("[$");
          int dash  = line.indexOf("-$", open);
          int close = line.indexOf(']', dash);
          int dollar = line.indexOf('$', close);
          final String r  = LINE.substring(KEY_REG.length(), open-1).trim();
          final int from = Integer.parseInt(line.substring(open+2, dash).trim(), 16);
          final int stop = Integer.parseInt(line.substring(dash+2, close).trim(), 16);
          final int val  = Integer.parseInt(line.substring(dollar+1).trim(), 16);
          params.regs = regs;
          regs.addRegValue(Regs.getOperand(r), from, stop, val);
          continue;
        }

        //------------------------------------------
        //DATA BLOCKS
        //------------------------------------------
        else if (LINE.startsWith(KEY_DATA))
        {
          int pos   = line.indexOf("[$");
          int dash  = line.indexOf("-$", pos);
          int close = line.indexOf(']', dash);
          final int from = Integer.parseInt(line.substring(pos+2, dash).trim(), 16);
          int stop = Integer.parseInt(line.substring(dash+2, close).trim(), 16);
          // A block with from greater than stop falls through to the invalid-line warning.
          if (from <= stop)  //otherwise invalid block
          {
            //mark all addr in the range as data + newline at block start/end
            types[from] |= DATAFLAG_NEWLINE;
            types[stop+1] |= DATAFLAG_NEWLINE;
            
            // Walks stop down to from and rewrites only the type bits, keeping any newline flag.
            for (; from <= stop; stop--)
            {
              int t = types[stop] & 255;
              t = (t & ~DATATYPE_MASK) | DATATYPE_ANYDATA;
              types[stop] = (byte)t;
            }
            
            //label for start of block
            pos = line.indexOf('=', close);
            // A '=' gives the block label with its marker stripped; otherwise the label is
            // ".data_" plus the 4-digit hex address.
            if (pos > 0)
            {
              String lbl = line.substring(pos+1).trim();
              if (lbl.startsWith(MARKER_NEWLINE))
                lbl = lbl.substring(MARKER_NEWLINE.length());
              if (lbl.length() > 0)
                params.binder.bind(from, lbl);
            }
            else  //default
                params.binder.bind(from, ".data_"+Utils.hex(4, from));
            continue;
          }
        }
        
        //------------------------------------------
        //DISASSEMBLY PARAMETERS
        //------------------------------------------
        else if (LINE.startsWith(KEY_ORG))
        {
          int pos = line.indexOf('$');
          params.org = Integer.parseInt(line.substring(pos+1), 16);
          continue;
        }
        else if (LINE.startsWith(KEY_START))
        {
          int pos = line.indexOf('$');
          params.startAt = Integer.parseInt(line.substring(pos+1), 16);
          continue;
        }
        else if (LINE.startsWith(KEY_STOP))
        {
          int pos = line.indexOf('$');
          params.stopAt = Integer.parseInt(line.substring(pos+1), 16);
          continue;
        }
        // Lines that match no key, or DATA lines with an inverted range, are reported and ignored.
        System.out.println("*** WARNING : Discarding invalid property line : {"+line+"}");
      }
      catch (Exception e)
      { 
        // Any parse failure, such as bad hex, a missing bracket or an index out of range, skips
        // only this line; parsing then goes on.
        System.out.println("*** ERROR while parsing property line ("+line+")");
      }
    }
  }
  
  
  //-----------------------
  public final static void gatherDasmLabels(String propsFile, IAddressBinder binder) throws IOException
  {
    //load properties file
    final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(propsFile)));
    // Only the labels reach the caller's binder; the parsed types, registers and range are
    // dropped.
    try { parsePropertiesFile(br, new DasmParams(binder)); }
    finally { br.close(); }
  }


  //=========================
  // DISASSEMBLY STATE
  //=========================

  
  private final int[] dataBytesData = new int[DATALINE_MAX_LEN];
  /**
   * Pending data-line state shared by processDataBytes and flushDataBytes within one disassemble
   * call.
   */
  private int dataBytesAddr, dataBytesLen;
  private boolean lastLineEmpty;
  

  //======================
  // MAIN EXEXUTABLE
  //======================

  public final static void main(String[] args) throws IOException
  {
    // Runs one file-to-file disassembly with fixed input, output and properties paths.
    String BIOSDIR = "F:/projects/vectrex/(data)/roms/";
    String DASMDIR = "F:/projects/Vectrex/Vectrex Emulation/bios/dasm/";
    String PROPDIR = "F:/projects/Vectrex/Vectrex Emulation/bios/dasm.properties/";
    disassemble(BIOSDIR+"clean_sweep.bin", DASMDIR+"clean_sweep.asm", PROPDIR+"clean_sweep.dasm.properties");
    
    System.out.println("DONE");
  }  
  
  
}
