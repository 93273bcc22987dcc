package frc.emul.mc6809;

import frc.emul.api.Execution;
import frc.emul.api.IAddressBinder;
import frc.emul.api.IInstruction;
import frc.emul.api.IMemory;
import frc.emul.api.ISimulator;
import frc.emul.mc6809.dasm.DasmCore;
import frc.emul.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * <p>A basic 6809 processor (CPU) simulator.</p>
 */
public class MC6809Sim //
	implements ISimulator {

	/*
	 * HEADER IDs
	 */

	private static final boolean DEBUG= true;
	public static boolean DEBUG_TRACE_ENTER;
	public static boolean DEBUG_TRACE_CYCLES;
	private static final boolean DEBUG_TRACE_LEAVE= false;
	private static final boolean DEBUG_TRACE_STATES= false;
	public static boolean DEBUG_FLEXEMU_DASM= false;
	
	

	private static final byte[] HEADER= "".getBytes();

	public static final Operand[] STACK_S_REGS= new Operand[] { Operand.REG_PC, Operand.REG_U, Operand.REG_Y, Operand.REG_X, Operand.REG_DP, Operand.REG_B, Operand.REG_A, Operand.REG_CC };
	public static final Operand[] STACK_U_REGS= new Operand[] { Operand.REG_PC, Operand.REG_S, Operand.REG_Y, Operand.REG_X, Operand.REG_DP, Operand.REG_B, Operand.REG_A, Operand.REG_CC };

	private static final Object[] EXEC_ARGS= new Object[] {};

	
	private static final int	VECTOR_SWI3	= 0xFFF2;
	private static final int	VECTOR_SWI2	= 0xFFF4;
	private static final int	VECTOR_FIRQ	= 0xFFF6;
	private static final int	VECTOR_IRQ	= 0xFFF8;
	private static final int	VECTOR_SWI	= 0xFFFA;
	private static final int	VECTOR_NMI	= 0xFFFC;
	private static final int	VECTOR_RESET= 0xFFFE;


	/*
	 * SIM's INTERNALS
	 */

	/** Reference to the Processor */
	private final transient MC6809 proc;

	/** Disassembler used for tracing */
	private transient DasmCore dasm;
	private transient IMemory mem;

	/** Reference to the CPU's registers */
	private transient Regs regs;

	/** Instruction currently being executed */
	private transient Instruction inst;

	private transient int cycles;

	/** Outcome of the current instruction's execution */
	private transient Execution outcome;

	/** If some error has arised whilst executing some code */
	private transient Exception lastError;
	
	/** Wait states and pending input lines */
	private boolean sync, cwai, reset, nmi, firq, irq;


	// ========================================================================

	MC6809Sim(final MC6809 proc) {
		this.proc= proc;
	}

	@Override
	public void initialise(final IAddressBinder labels) {
		this.regs= proc.getRegisters();
		this.mem= proc.getMemory();
		this.dasm= (new DasmCore(mem, regs, labels));
	}

	@Override
	public void setLineNMI(final boolean active) {
		this.nmi= active;
	}
	@Override
	public void setLineFIRQ(final boolean active) {
		this.firq= active;
	}
	@Override
	public void setLineIRQ(final boolean active) {
		this.irq= active;
	}
	@Override
	public void setLineRESET(final boolean active) {
		this.reset= active;
	}


	@Override
	public synchronized void reset() {
		// might get overriden by sub-class implementation
		this._RESET();
	}


	@Override
	public void clearPendingStates() {
		firq= false;
		irq= false;
		nmi= false;
		sync= false;
		cwai= false;
		reset= false;
	}
	

	/**
	 * Execute one instruction.
	 * Has to be called even while waiting (SYNC/CWAI) so that the cycle count keeps increasing.
	 *
	 * @param instruction
	 * @return 
	 */
	@Override
	public synchronized Execution execute(final IInstruction instruction) {
		Execution result;

		if(reset) {
			reset();
			return Execution.RESET;
		} else
		if(nmi | irq | firq) {
			result= processPendingInterrupts();
			if (result != Execution.NORMAL) {
				proc.advanceCycles(cycles);
				return result;
			}
		}
		
		
		
		if(sync | cwai) {
			// Waiting for an interrupt : one cycle elapses
			proc.advanceCycles(1);
			return sync ? Execution.SYNC : Execution.CWAI;
		}
		if(instruction == null) {
			this.lastError= null;
			return Execution.ILLEGAL;
		}
		
		
		final Instruction inst= (Instruction) instruction;
		final int startAddr= regs.PC();

		this.inst= inst;
		this.cycles= inst.getBaseCycles();
		this.outcome= Execution.NORMAL;

		if (DEBUG_TRACE_ENTER) {
			TRACE_ENTER();
		}
		if (DEBUG_TRACE_STATES) {
			TRACE_STATES(null);
		}

		// Step over the opcode bytes
		regs.advancePC(inst.isPage0() ? 1 : 2);

		// ____________________________________________________________________
		// EXECUTION OF THE INSTRUCTION

		try {
			inst.execMethod.invoke(this, EXEC_ARGS);
		} catch (final Exception e) {
			this.lastError= new RuntimeException("Error while executing " + inst.getName() + " instruction at " //
					+ Utils.hex(4, startAddr), e);

			// Back to the faulty instruction
			regs.setPC(startAddr);

			return Execution.FATAL_ERR;
		}

        proc.advanceCycles(cycles);
        
		if (DEBUG_TRACE_LEAVE) {
			TRACE_LEAVE();
		}

		if (DEBUG_TRACE_CYCLES) {
			TRACE_CYCLES();
		}

		return outcome;
	}


	/**
	 * @return Will be holding a Stacktrace of a returned Execution.FATAL_ERR state
	 */
	public Exception getLastError() {
		return lastError;
	}

	// ========================================================================

	// ____________________________________________________________________
	// INTERRUPTIONS

	/**
	 * @return the serviced interrupt, or NORMAL if none was serviced
	 */
	private Execution processPendingInterrupts() {
		cycles= 0;

		// Priority : NMI, then FIRQ, then IRQ
		if (nmi) {
			processNMI();
			return Execution.NMI;
		}
		if (firq && processFIRQ()) {
			return Execution.FIRQ;
		}
		if (irq && processIRQ()) {
			return Execution.IRQ;
		}

		return Execution.NORMAL;
	}

	private void processNMI() {
		int cc= regs.CC();

		if (!cwai) {
			// CWAI has already stacked the registers
			cc |= 0x80;// E
			regs.setCC(cc);
			cycles += impl_PSH(Operand.REG_S, 0xff);
		}

		// Set the flags F=1 & I=1
		regs.setCC(cc | 0x50);

		regs.setPC(mem.readU16(VECTOR_NMI));

		sync= false;
		cwai= false;
		nmi= false;

		cycles += 7;
	}


	private boolean processFIRQ() {
		// An interrupt line releases SYNC, even when masked
		sync= false;

		int cc= regs.CC();

		// FIRQ is masked by the F flag
		if ((0x40 & cc) != 0) {
			return false;
		}
		if (!cwai) {
			// Only PC and CC get stacked
			cc &= ~0x80;// E cleared
			regs.setCC(cc);
			cycles += impl_PSH(Operand.REG_S, 0x81);
		}

		// Set the flags I=1 & F=1
		regs.setCC(cc | 0x50);

		regs.setPC(mem.readU16(VECTOR_FIRQ));

		cwai= false;
		firq= false;

		cycles += 7;

		return true;
	}


	private boolean processIRQ() {
		// An interrupt line releases SYNC, even when masked
		sync= false;

		int cc= regs.CC();

		// IRQ is masked by the I flag
		if ((0x10 & cc) != 0) {
			return false;
		}
		if (!cwai) {
			// CWAI has already stacked the registers
			cc |= 0x80;// E
			regs.setCC(cc);
			cycles += impl_PSH(Operand.REG_S, 0xff);
		}

		// Set the flag I=1
		regs.setCC(cc | 0x10);

		regs.setPC(mem.readU16(VECTOR_IRQ));

		cwai= false;
		irq= false;

		cycles += 7;

		return true;
	}


	// ========================================================================

	// ____________________________________________________________________
	// Mnemonics

	public void _ABX() {
		regs.setX(regs.X() + regs.B());
	}


	public void _ADC() {
		// Stored, with carry
		impl_ADD_SUB(true, true, true);
	}


	public void _ADD() {
		// Stored, without carry
		impl_ADD_SUB(true, true, false);
	}


	public void _AND() {
		impl_BITMASK(BitmaskOperation.AND);
	}


	public void _ASR() {
		impl_BITSHIFT(BitshiftOperation.ASR);
	}


	public void _BIT() {
		final int data;

		if (inst.getMode() == Mode.IMMEDIATE) {
			data= regs.getRegS(inst.getOp()) & fetchS8();
		} else {
			data= regs.getRegS(inst.getOp()) & mem.readS8(decodeEffectiveAddress());
		}

		regs.setCCZ((data & 0xff) == 0);
		regs.setCCN((data & 0x80) != 0);

		regs.setCCV(false);
	}


	public void _BSR() {
		final int offset= (inst.getMode() == Mode.RELATIVE8 ? fetchS8() : fetchS16());
		impl_JSR(regs.PC() + offset);
	}


	public void _Bxx() {
		final int offset= (inst.getMode() == Mode.RELATIVE8 ? fetchS8() : fetchS16());
		if (evalCondition(inst, regs.CC())) {
			if (inst.isPage1()) {
				cycles++;
			}
			regs.advancePC(offset);
		}
	}


	public void _CLR() {
		if (inst.getMode() == Mode.IMPLIED) {
			regs.setReg(inst.getOp(), 0);
		} else {
			mem.write8(decodeEffectiveAddress(), 0);
		}

		// N(0) V(0) C(0) Z(1)
		regs.setCC((0xf0 & regs.CC()) | 0x04);
	}


	public void _CMP() {
		// Flags only, the result is not stored
		impl_ADD_SUB(false, false, false);

	}


	public void _COM() {
		final int data;
		if (inst.getMode() == Mode.IMPLIED) {
			final Operand op= inst.getOp();
			data= ~regs.getRegS(op);
			regs.setReg(op, data);
		} else {
			final int addr= decodeEffectiveAddress();
			data= ~mem.readS8(addr);
			mem.write8(addr, data);
		}
		regs.setCCZ((data & 0xff) == 0);
		regs.setCCN((data & 0x80) != 0);

		regs.setCCV(false);
		regs.setCCC(true);
	}

	
	public void _CWAI() {
		this.cwai= true;
		
		final int mask= fetchU8();
		
		// CC is ANDed with the immediate mask
		regs.setCC(regs.CC() & mask);
		
		// then E set : the entire state gets stacked
		regs.setCC(regs.CC() | 0x80);
		impl_PSH(Operand.REG_S, 0xff);
	}

	
	public void _DAA() {
		int bcd= regs.A();

		if (regs.CCH() || (bcd & 0x0f) > 9) {
			bcd += 6;
		}
		if (regs.CCC() || (bcd & 0xf0) > 0x90) {
			bcd += 0x60;
		}
		regs.setA(bcd);
		regs.setCCC(regs.CCC() || bcd > 0xff);
		regs.setCCZ((bcd & 0xff) == 0);
		regs.setCCN((bcd & 0x80) != 0);
	}

	
	public void _DEC() {
		impl_DEC_INC(-1);
	}


	public void _EOR() {
		impl_BITMASK(BitmaskOperation.EOR);
	}


	public void _EXG() {
		final int control= fetchU8();
		final Operand src= decodeEXG(control, true);
		final Operand dst= decodeEXG(control, false);
		// Undefined register codes read as $FFFF and are not written
		final int srcVal= (src == Operand.CONSTANT ? 65535 : regs.getReg16(src, 0xff00));
		final int dstVal= (dst == Operand.CONSTANT ? 65535 : regs.getReg16(dst, 0xff00));
		if (src != Operand.CONSTANT) {
			regs.setReg(src, dstVal);
		}
		if (dst != Operand.CONSTANT) {
			regs.setReg(dst, srcVal);
		}
	}

	
	public void _INC() {
		impl_DEC_INC(1);
	}


	/** PC <= Effective Address */
	public void _JMP() {
		regs.setPC(decodeEffectiveAddress());
	}

	
	public void _JSR() {
		impl_JSR(decodeEffectiveAddress());
	}


	public void _LD() {
		final Operand reg= inst.getOp();

		final int data;
		if (inst.getMode() == Mode.IMMEDIATE) {
			data= fetchImmediateS();
		} else {
			final int addr= decodeEffectiveAddress();
			data= (inst.isTargetReg8() ? mem.readS8(addr) : mem.readS16(addr));
		}

		regs.setReg(reg, data);

		regs.setCCN(data < 0);
		regs.setCCZ(data == 0);

		regs.setCCV(false);
	}


	/**
	 * Loads the effective address into the register.
	 * Z is affected only by LEAX and LEAY.
	 */
	public void _LEA() {
		final Operand reg= inst.getOp();
		final int addr= decodeEffectiveAddress();
		regs.setReg(reg, addr);
		if (reg == Operand.REG_X || reg == Operand.REG_Y) {
			regs.setCCZ(addr == 0);
		}
	}

	
	public void _LSL() {
		impl_BITSHIFT(BitshiftOperation.LSL);
	}

	
	public void _LSR() {
		impl_BITSHIFT(BitshiftOperation.LSR);
	}

	
	public void _MUL() {
		final int data16= regs.A() * regs.B();
		regs.setD(data16);
		regs.setCCZ(data16 == 0);
		regs.setCCC((data16 & 0x80) != 0);
	}


	/**
	 * 0 minus the operand.
	 */
	public void _NEG() {
		if (inst.getMode() == Mode.IMPLIED) {
			final Operand reg= inst.getOp();
			regs.setReg(reg, impl_SUB8(0, regs.getRegU(reg), 0));
		} else {
			final int address= decodeEffectiveAddress();
			mem.write8(address, impl_SUB8(0, mem.readU8(address), 0));
		}
	}


	/**
	 * Acts as COM when C is set, as NEG otherwise.
	 */
	public void _NEGCOM() {
		if (regs.CCC()) {
			_COM();
		} else {
			_NEG();
		}
	}

	
	public void _NOP() { /* NOP */ }
	
	
	public void _OR() {
		impl_BITMASK(BitmaskOperation.OR);
	}

	
	public void _PSH() {
		final int ctrl= fetchU8();
		cycles += impl_PSH(inst.getOp(), ctrl);
	}

	
	public void _PUL() {
		final int ctrl= fetchU8();
		cycles += impl_PUL(inst.getOp(), ctrl);
	}
	
	
	
	public void _RESET() {
		// F and I set : interrupts masked
		regs.setCC(0b01010000);
		regs.setDP(0x00);
		
		regs.setPC(mem.readU16(VECTOR_RESET));
		
		clearPendingStates();
		
		this.outcome= Execution.RESET;
	}

	
	public void _ROL() {
		impl_BITSHIFT(BitshiftOperation.ROL);
	}

	
	public void _ROR() {
		impl_BITSHIFT(BitshiftOperation.ROR);
	}
	

	public void _RTI() {
		// CC is pulled first : E tells whether the entire state was stacked
		impl_PUL(Operand.REG_S, 1);

		if (regs.CCE()) {
			impl_PUL(Operand.REG_S, 0xfe);
			cycles= 15;
		} else {
			impl_RTS();
			cycles= 6;
		}
	}


	public void _RTS() {
		impl_RTS();
	}


	public void _SBC() {
		impl_ADD_SUB(false, true, true);
	}


	public void _SEX() {
		final int B= regs.B();
		final boolean neg= B > 0x7f;
		regs.setA(neg ? 0xff : 0);
		regs.setCCN(neg);
		regs.setCCZ(B == 0);
	}


	public void _ST() {
		final int addr= decodeEffectiveAddress();
		final int data= regs.getRegS(inst.getOp());
		if (inst.isTargetReg8()) {
			mem.write8(addr, data);
		} else {
			mem.write16(addr, data);
		}

		regs.setCCN(data < 0);
		regs.setCCZ(data == 0);
		regs.setCCV(false);
	}


	public void _SUB() {
		// The result is written
		impl_ADD_SUB(false, true, false);
	}


	/**
	 * Stacks the entire state, then masks IRQ and FIRQ.
	 */
	public void _SWI() {
		regs.setCCE(true);

		impl_PSH(Operand.REG_S, 0xff);

		regs.setCCI(true);
		regs.setCCF(true);
		regs.setPC(mem.readU16(VECTOR_SWI));
	}


	/**
	 * SWI2 (page 1) or SWI3 : stacks the entire state, interrupt masks are left unchanged.
	 */
	public void _SWIx() {
		regs.setCCE(true);

		impl_PSH(Operand.REG_S, 0xff);

		if (inst.isPage1()) {
			regs.setPC(mem.readU16(VECTOR_SWI2));
		} else {
			regs.setPC(mem.readU16(VECTOR_SWI3));
		}
	}


	/**
	 * Waits for an interrupt line.
	 */
	public void _SYNC() {
		sync= true;
	}


	/**
	 * No change to condition codes.
	 * The high nibble of the post byte is the source, the low one the destination.
	 */
	public void _TFR() {
		final int ctrl= fetchU8();
		final Operand dst= decodeEXG(ctrl, false);
		if (dst == Operand.CONSTANT) {
			return;
		}
		final Operand src= decodeEXG(ctrl, true);
		if (src == Operand.CONSTANT) {
			regs.setReg(dst, 65535);
		} else {
			regs.setReg(dst, regs.getReg16(src, 0xff00));
		}
	}


	public void _TST() {
		final int data8;
		if (inst.getMode() == Mode.IMPLIED) {
			data8= regs.getRegS(inst.getOp());
		} else {
			data8= mem.readS8(decodeEffectiveAddress());
		}
		regs.setCCN(data8 < 0);
		regs.setCCZ(data8 == 0);
		regs.setCCV(false);
	}

	
	// ========================================================================

	// ____________________________________________________________________
	// PSEUDO-INSTRUCTIONS
	
	/**
	 * PC pulled from the S stack.
	 */
	protected final void impl_RTS() {
		final int stk= regs.S();
		regs.setPC(mem.readU16(stk));
		regs.setS(stk + 2);
	}

	
	/**
	 * PC pushed onto the S stack, then jumps to newpc.
	 */
	protected final void impl_JSR(final int newpc) {
		final int stk= regs.S() - 2;
		mem.write16(stk, regs.PC());
		regs.setS(stk);
		regs.setPC(newpc);
	}

	
	/**
	 * Pushes the registers selected by ctrl, from PC down to CC.
	 *
	 * @param stack
	 * @param ctrl
	 * @return one cycle per pushed byte
	 */
	protected final int impl_PSH(final Operand stack, final int ctrl) {
		final Operand[] LIST= (stack == Operand.REG_U ? STACK_U_REGS : STACK_S_REGS);
		int addrs= regs.getRegU(stack);
		int idx= 0;
		int cycles= 0;

		int mask= 0b10000000;
		while (mask != 0) {
			if ((ctrl & mask) != 0) {
				final Operand R= LIST[idx];
				if (Regs.isReg8Bits(R)) {
					cycles += 1;
					mem.write8(--addrs, regs.getRegS(R));
				} else {
					cycles += 2;
					mem.write16(addrs-=2, regs.getRegS(R));
				}
			}
			idx++;
			mask= mask >> 1;
		}
		regs.setReg(stack, addrs);

		return cycles;
	}

	
	/**
	 * Pulls the registers selected by ctrl, from CC up to PC.
	 *
	 * @return one cycle per pulled byte
	 */
	protected final int impl_PUL(final Operand stack, final int ctrl) {
		final Operand[] LIST= (stack == Operand.REG_U ? STACK_U_REGS : STACK_S_REGS);
		int addrs= regs.getRegU(stack);
		int idx= 8;
		int cycles= 0;
		int mask= 0b00000001;
		while (--idx >= 0) {
			if ((ctrl & mask) != 0) {
				final Operand R= LIST[idx];
				if (Regs.isReg8Bits(R)) {
					cycles += 1;
					regs.setReg(R, mem.readS8(addrs++));
				} else {
					regs.setReg(R, mem.readS16(addrs));
					cycles += 2;
					addrs+=2;
				}
			}
			mask= mask << 1;
		}
		regs.setReg(stack, addrs);

		return cycles;
	}

	
	protected void impl_DEC_INC(final int i) {
		final int data;
		if (inst.getMode() == Mode.IMPLIED) {
			final Operand op= inst.getOp();
			data= regs.getRegS(op) + i;
			regs.setReg(op, data);
		} else {
			final int addr= decodeEffectiveAddress();
			data= mem.readS8(addr) + i;
			mem.write8(addr, data);
		}
		regs.setCCZ((data & 0xff) == 0);
		regs.setCCN((data & 0x80) != 0);

		regs.setCCV((0x80 & (data ^ (data >> 1))) != 0);
	}


	/**
	 * @param add addition if true, subtraction otherwise
	 * @param store whether the result is written back to the register
	 * @param useCCC whether the carry takes part in the operation
	 */
	protected void impl_ADD_SUB(//
			final boolean add,
			final boolean store,
			final boolean useCCC) {
		final Operand reg= inst.getOp();
		final boolean r16= Regs.isReg16Bits(reg);
		final int ccc= ((useCCC && regs.CCC()) ? 1 : 0);

		final int val;

		if (inst.getMode() == Mode.IMMEDIATE) {
			val= (r16 ? fetchU16() : fetchU8());
		} else {
			final int addr= decodeEffectiveAddress();
			val= (r16 ? mem.readU16(addr) : mem.readU8(addr));
		}

		final int data= regs.getRegU(reg);

		final int res;
		if (add) {
			res= (r16 ? impl_ADD16(data, val) : impl_ADD8(data, val, ccc));
		} else {
			res= (r16 ? impl_SUB16(data, val) : impl_SUB8(data, val, ccc));
		}

		if (store) {
			regs.setReg(reg, res);
		}
	}


	protected final int impl_SUB8(int data, int sub, final int borrow) {
		int res= data - sub - borrow;
		regs.setCCZ((0xff & res) == 0);
		regs.setCCC((0xff00 & res) != 0);
		regs.setCCN((0x80 & res) != 0);
		regs.setCCV((0x80 & (data ^ sub ^ res ^ (res >> 1))) != 0);
		return res;
	}


	protected final int impl_SUB16(int data, int sub) {
		int res= data - sub;
		regs.setCCZ((0xffff & res) == 0);
		regs.setCCC((~0xffff & res) != 0);
		regs.setCCN((0x8000 & res) != 0);
		regs.setCCV((0x8000 & (data ^ sub ^ res ^ (res >> 1))) != 0);
		return res;
	}

	
	protected final int impl_ADD8(int v1, int v2, int ccc) {
		int flg= regs.CC() & 0b11010000;
		final int res= (v1 + v2 + ccc);
		if ((v1 & 0x0f) + (v2 & 0x0f) + ccc >= 16) {
			flg |= 0b00100000;
		}
		if ((v1 & 0x7f) + (v2 & 0x7f) + ccc >= 128) {
			flg |= 0b00000010;
		}
		if ((res & 0x80) != 0) {
			flg |= 0b00001000;
		}
		if ((res & 0xff) == 0) {
			flg |= 0b00000100;
		}
		// Carry out : C set, V = carry into bit 7 xor carry out
		if (res > 255) {
			flg ^= 0b00000011;
		}
		regs.setCC(flg);
		return res;
	}

	protected final int impl_ADD16(int v1, int v2) {
		int flg= regs.CC() & ~0x0f;
		final int res= (v1 + v2);
		if ((v1 & 0x7fff) + (v2 & 0x7fff) >= 32768) {
			flg |= 0b00000010;
		}
		if ((res & 0x8000) != 0) {
			flg |= 0b00001000;
		}
		if ((res & 0xffff) == 0) {
			flg |= 0b00000100;
		}
		if (res > 65535) {
			flg ^= 0b00000011;
		}
		regs.setCC(flg);
		return res;
	}

	
	protected final void impl_BITMASK(final BitmaskOperation oper) {
		final Operand reg= inst.getOp();
		int data;

		if (inst.getMode() == Mode.IMMEDIATE) {
			data= fetchS8();
		} else {
			final int addr= decodeEffectiveAddress();
			data= mem.readS8(addr);
		}

		switch (oper) {
			case AND:
				data &= regs.getRegS(reg);
				break;
			case OR:
				data |= regs.getRegS(reg);
				break;
			case EOR:
				data ^= regs.getRegS(reg);
				break;
			default: {
				throw new UnsupportedOperationException(oper.toString());
			}
		}

		regs.setReg(reg, data);

		// ANDCC/ORCC set the flags themselves
		if (reg != Operand.REG_CC) {
			regs.setCCN((data & 0x80) != 0);
			regs.setCCZ((data & 0xff) == 0);
			regs.setCCV(false);
		}
	}

	
	protected final void impl_BITSHIFT(final BitshiftOperation oper) {
		final int data;
		final int addr;
		final int res;

		if (inst.getMode() == Mode.IMPLIED) {
			addr= -1;
			data= regs.getRegS(inst.getOp());
		} else {
			addr= decodeEffectiveAddress();
			data= mem.readS8(addr);
		}

		switch (oper) {
			case ASR: {
				res= data >> 1;// extend sign
				break;
			}
			case LSR: {
				res= (data >> 1) & 0x7f;// bit 7 set to 0
				break;
			}
			case LSL: {
				res= data << 1;
				break;
			}
			case ROR: {
				res= ((data >> 1) & 0x7f) | (regs.CCC() ? 0b10000000 : 0);
				break;
			}
			case ROL: {
				res= (data << 1) | (regs.CCC() ? 0b00000001 : 0);
				break;
			}
			default: {
				throw new UnsupportedOperationException(oper.toString());
			}
		}

		if (addr >= 0) {
			mem.write8(addr, res);
		} else
		{
			regs.setReg(inst.getOp(), res);
		}

		switch (oper) {
			case ASR:
			case LSR:
			case ROR:
				regs.setCCC((data & 0x01) != 0);
				break;
			case LSL:
			case ROL:
				regs.setCCC(data < 0);
				regs.setCCV(((data ^ res) & 0b10000000) != 0);
				break;
			default: {
				// Nothing to do here..
			}
		}

		regs.setCCN((res & 0b10000000) != 0);
		regs.setCCZ((res & 0xff) == 0);
	}
	
	
	
	// ========================================================================

	// ____________________________________________________________________
	// ADDRESSING

	private int decodeEffectiveAddress() {
		final Mode m= inst.getMode();

		if (m == Mode.EXTENDED) {
			return fetchU16();
		}

		if (m == Mode.DIRECT) {
			return (regs.DP() << 8) | fetchU8();
		}

		if (m == Mode.INDEXED) {
			final int code= fetchU8();
			if (code == 0b10011111) {// [extended] indirect
				cycles += 5;
				return mem.readU16(fetchU16());
			}

			boolean indirect= (code & 0b00010000) != 0;
			int ticks= (indirect ? 3 : 0);

			if ((code & 0b10001110) == 0b10001100) {
				// PC relative addressing
				final int addr;
				if ((code & 0b00000001) == 0) {// 8 bit offset
					addr= fetchS8();
					ticks++;
				} else {// 16 bit offset
					addr= fetchS16();
					ticks += 5;
				}
				cycles+=ticks;
				// PC already points past the offset bytes
				int PC= regs.PC() + addr;

				return indirect ? mem.readU16(PC) : (PC & 0xffff);
			}

			// Index register selection
			final Operand reg;
			switch (code & 0b01100000) {
				case 0: {
					reg= Operand.REG_X;
					break;
				}
				case 0b00100000: {
					reg= Operand.REG_Y;
					break;
				}
				case 0b01000000: {
					reg= Operand.REG_U;
					break;
				}
				case 0b01100000: {
					reg= Operand.REG_S;
					break;
				}
				default: {// dead code
					throw new IllegalStateException("Dead Code");
				}
			}

			// Auto increment/decrement : ,R+ ,R++ ,-R ,--R
			if ((code & 0b10001100) == 0b10000000) {
				final int pre;
				final int post;
				switch (code & 0b00011111) {
					case 0b00000: {// ,R+
						ticks += 2;
						pre= 0;
						post= 1;
						break;
					}
					case 0b00001:
					case 0b10001: {// ,R++
						ticks += 3;
						pre= 0;
						post= 2;
						break;
					}
					case 0b00010: {// ,-R
						ticks += 2;
						pre= -1;
						post= 0;
						break;
					}
					case 0b00011:
					case 0b10011: {// ,--R
						ticks += 3;
						pre= -2;
						post= 0;
						break;
					}
					default: {
						throw new InvalidParameterException("Invalid addressing mode %" + Utils.bin(8, code) //
								+ " : indirection not allowed for ,R+ or ,-R");
					}
				}
				final int addr= regs.getRegU(reg) + pre;
				regs.setReg(reg, addr + post);
				cycles+=ticks;
				return indirect ? mem.readU16(addr) : (addr & 0xffff);
			}

			int offset= regs.getRegS(reg);

			// 5 bit signed offset
			if (code < 0x80) {
				int offset5bits= code & 0b00011111;
				if (offset5bits >= 0b00010000) {
					offset5bits |= 0xffff_fff0;
				}
				cycles++;
				return (offset + offset5bits) & 0xffff;
			}

			switch (code & 0b10001111) {
				case 0b10000100: {// ,R
					break;
				}
				case 0b10000101: {// B,R
					ticks++;
					offset += Utils.extendByte(regs.B());
					break;
				}
				case 0b10000110: {// A,R
					ticks++;
					offset += Utils.extendByte(regs.A());
					break;
				}
				case 0b10001000: {// 8 bit signed offset
					ticks++;
					offset= offset + fetchS8();
					break;
				}
				case 0b10001001: {// 16 bit signed offset
					ticks += 4;
					offset= offset + fetchS16();
					break;
				}
				case 0b10001011: {// D,R
					ticks += 4;
					offset += Utils.extendWord(regs.D());
					break;
				}
				default: {
					throw new RuntimeException("Unsupported indexed addressing mode : %" + Utils.bin(8, code));
				}
			}

			cycles+=ticks;
			return (indirect ? mem.readU16(offset & 0xffff) : (offset & 0xffff));
		}

		throw new RuntimeException("Cannot compute effective address for " + inst);
	}


	// ========================================================================

	// ____________________________________________________________________
	// RESOURCES

	public static final boolean evalCondition(final Instruction inst, final int CC) {
		switch (inst.getOpcode() & 0xff) {
			case 0x16:// LBRA
			case 0x20: {// BRA
				return true;
			}
			case 0x21: {// BRN
				return false;
			}
			case 0x22: {// BHI : C and Z clear
				if ((CC & 5) == 0) {
					return true;
				}
				return false;
			}
			case 0x23: {// BLS : C or Z set
				if ((CC & 5) != 0) {
					return true;
				}
				return false;
			}
			case 0x24: {// BCC
				if ((CC & 1) == 0) {
					return true;
				}
				return false;
			}
			case 0x25: {// BCS
				if ((CC & 1) != 0) {
					return true;
				}
				return false;
			}
			case 0x26: {// BNE
				if ((CC & 4) == 0) {
					return true;
				}
				return false;
			}
			case 0x27: {// BEQ
				if ((CC & 4) != 0) {
					return true;
				}
				return false;
			}
			case 0x28: {// BVC
				if ((CC & 2) == 0) {
					return true;
				}
				return false;
			}
			case 0x29: {// BVS
				if ((CC & 2) != 0) {
					return true;
				}
				return false;
			}
			case 0x2A: {// BPL
				if ((CC & 8) == 0) {
					return true;
				}
				return false;
			}
			case 0x2B: {// BMI
				if ((CC & 8) != 0) {
					return true;
				}
				return false;
			}
			case 0x2C: {// BGE : N = V
				break;
			}
			case 0x2F: {// BLE : Z set, or else same as BLT
				if ((CC & 4) != 0) {
					return true;
				}
			}
			case 0x2D: {// BLT : N <> V
				int nv= (CC & 0b1010);
				if (nv != 0 && nv != 0b1010) {
					return true;
				}
				return false;
			}
			case 0x2E: {// BGT : Z clear and N = V
				if ((CC & 4) != 0) {
					return false;
				}
				break;
			}
			default: {
				throw new RuntimeException("Unsupported branch condition : %" + Utils.hex(2, inst.getOpcode()));
			}
		}
		// BGE, BGT : N = V
		int nv= (CC & 0b1010);
		if (nv != 0 && nv != 0b1010) {
			return false;
		}
		return true;
	}

	
	/**
	 * Decodes one register of an EXG/TFR post byte.
	 *
	 * @param source high nibble if true, low nibble otherwise
	 * @return the register, or CONSTANT for an undefined code
	 */
	public static final Operand decodeEXG(int mask, final boolean source) {
		if (source) {
			mask= mask >> 4;
		}
		switch (mask & 0xf) {
			case 0: {
				return Operand.REG_D;
			}
			case 1: {
				return Operand.REG_X;
			}
			case 2: {
				return Operand.REG_Y;
			}
			case 3: {
				return Operand.REG_U;
			}
			case 4: {
				return Operand.REG_S;
			}
			case 5: {
				return Operand.REG_PC;
			}
			case 8: {
				return Operand.REG_A;
			}
			case 9: {
				return Operand.REG_B;
			}
			case 10: {
				return Operand.REG_CC;
			}
			case 11: {
				return Operand.REG_DP;
			}
			default: {
				return Operand.CONSTANT;
			}
		}
	}

	
	/**
	 * @param endOfData
	 */
	private final void TRACE_STATES(final Execution endOfData) {
		if (DEBUG_TRACE_STATES) {
			if (this.outcome != null) {
				System.out.print(outcome);
			}
		}
	}

	
	private final void TRACE_ENTER() {
		if (DEBUG_TRACE_ENTER) {
			if (DEBUG_FLEXEMU_DASM) {
				System.out.print(dasm.DASM_regs(inst, regs.PC() + inst.getOpcodeLen()));
			} else
			{
				final StringBuffer sb= dasm.DASM(inst, regs.PC() + inst.getOpcodeLen());
				System.out.print(Utils.pad(80, ' ', sb));
			}

			if (!DEBUG_TRACE_CYCLES) {
				System.out.println();
			}
		}
	}

	
	private final void TRACE_CYCLES() {
		if (DEBUG_TRACE_CYCLES) {
			System.out.println(" // " + cycles + " cycles");
		}
	}

	
	private final void TRACE_LEAVE() {
		if (DEBUG_TRACE_LEAVE) {
			System.out.print(" // " + regs.asStringHuman());
		}
	}

	
	private int fetchU8() {
        final int addr= regs.PC();
        regs.setPC(addr + 1);
        return mem.readU8(addr);
    }

	
	private int fetchS8() {
        final int addr= regs.PC();
        regs.setPC(addr + 1);
        return mem.readS8(addr);
    }

	
	private int fetchU16() {
        final int addr= regs.PC();
        regs.setPC(addr + 2);
        return mem.readU16(addr);
    }

	
	private int fetchS16() {
        final int addr= regs.PC();
        regs.setPC(addr + 2);
        return mem.readS16(addr);
    }

	
	private int fetchImmediateS() {
		return inst.isTargetReg8() ? fetchS8() : fetchS16();
	}

	// ========================================================================

	// ____________________________________________________________________
	// LOAD/SAVE

	/**
	 * @throws IOException
	 */
	@Override
	public boolean save(final DataOutputStream out, final boolean raw) //
			throws IOException {

		if (!raw) {
			out.write(HEADER);
		}

		out.writeBoolean(sync);
		out.writeBoolean(cwai);
		out.writeBoolean(reset);
		out.writeBoolean(nmi);
		out.writeBoolean(firq);
		out.writeBoolean(irq);

		return true;
	}


	/**
	 * @throws IOException
	 */
	@Override
	public boolean load(final DataInputStream in, final boolean raw) //
			throws IOException {

		if (!raw && !Utils.checkHeader(in, HEADER)) {
			return false;
		}
		
		sync= in.readBoolean();
		cwai= in.readBoolean();
		reset= in.readBoolean();
		nmi= in.readBoolean();
		firq= in.readBoolean();
		irq= in.readBoolean();

		return true;
	}


	// ========================================================================

	// ____________________________________________________________________
	// SNIPPETS

	private static enum BitshiftOperation {
		ASR,
		LSR,
		LSL,
		ROR,
		ROL
	}

	private static enum BitmaskOperation {
		AND,
		OR,
		EOR;
	}
}
