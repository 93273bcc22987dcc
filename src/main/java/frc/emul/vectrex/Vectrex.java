package frc.emul.vectrex;

import frc.emul.api.Execution;
import frc.emul.api.IAddressBinder;
import frc.emul.api.ILogger;
import frc.emul.api.engine.IEngineBreakpoint;
import frc.emul.api.engine.IEngineBreakpointManager;
import frc.emul.api.ui.IVectrexUI;
import frc.emul.mc6809.Instruction;
import frc.emul.mc6809.Instructions;
import frc.emul.mc6809.MC6809;
import frc.emul.mc6809.dasm.DasmCore;
import frc.emul.util.Utils;
import frc.emul.via6522.I6522ExternalListener;
import frc.emul.via6522.Via6522;
import frc.emul.via6522.Via6522Lines;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Emulates the Vectrex.
 */
public class Vectrex implements
		I6522ExternalListener {


	/**
	 * Constructor.
	 * @param ui the user interface
	 */
	public Vectrex(IVectrexUI ui) {
		Vectrex.INSTANCE = this;

		// Init components
		this.ui = ui;
		this.binder = new VectrexAddrBinder();
		this.cpu = new MC6809(1.5f, true);
		this.mem = new VectrexMemory();
		this.lines = new Via6522Lines();
		this.logger = cpu.getLogger();
		this.via = new Via6522(logger, lines);
		this.periph = new Peripherals(logger, lines, via);
		this.periph.setUI(ui);

		// Link components
		mem.setVIA6522(via);
		cpu.setMemory(mem, binder);
		lines.add6522Listener(this);
	}


	/**
	 * Constructor.
	 * @param ui the user interface
	 * @param filenameROM path to the ROM to load
	 * @throws IOException if ROM can't be loaded
	 */
	public Vectrex(IVectrexUI ui, String filenameROM) throws IOException {
		this(ui);

		// Load ROM
		((VectrexAddrBinder)binder).loadVectrexBindings();
		if(!loadSystemROM(new File(filenameROM))) {
			throw new IOException("Failed to load ROM file [" + filenameROM + "]");
		}
	}


	@Override
	public void internalPortWritten(int port, int data) {
		// Ignore
	}


	@Override
	public void internalLineWritten(int line, boolean asserted) {
		if(asserted && line == 4) {
			// Forward the VIA interrupt to the CPU IRQ line
			cpu.getSimulator().setLineIRQ(true);
		}
	}


	/**
	 * Gets the memory.
	 * @return the memory
	 */
	public final VectrexMemory getMemory() { return mem; }


	/**
	 * Gets the CPU.
	 * @return the CPU
	 */
	public final MC6809 getCPU() { return cpu; }


	/**
	 * Gets the UI.
	 * @return the UI
	 */
	public final IVectrexUI getUI() { return ui; }


	/**
	 * Gets the address binder.
	 * @return the address binder
	 */
	public final IAddressBinder getAddrBinder(){ return binder; }


	/**
	 * Gets the VIA.
	 * @return the VIA
	 */
	public final Via6522 getVIA() { return via; }


	/**
	 * Loads the system ROM.
	 * @param file the ROM file to load into memory
	 * @return <code>true</code> if ROM has been properly loaded
	 * @throws IOException if a IO error has occured
	 */
	public final boolean loadSystemROM(File file) throws IOException {
		return getMemory().loadROM(file);
	}


	/**
	 * Loads the cartridge ROM.
	 * @param file the ROM file to load into memory
	 * @return <code>true</code> if ROM has been properly loaded
	 * @throws IOException if a IO error has occured
	 */
	public final boolean loadCartridgeROM(File file) throws IOException {
		if(file != null) {
			return getMemory().loadCartridge(file);
		} else {
			getMemory().removeCartidge();
			return true;
		}
	}


	/**
	 * Initialises the system to a starting state.<br>
	 */
	public final void initialise() {
		if(!init) {
			// Prepare emulation
			init = true;
			executeAllowed = true;

			// Initialise components
			cpu.initialise();
			via.initialise();
			periph.initialise();

			// Reset system
			reset();
		}
	}


	/**
	 * Resets the system.
	 */
	public final void reset() {
		cpu.reset();
		via.reset();
		periph.reset();
	}


	/**
	 * Terminates the emulation and unlocks exec/reset methods.
	 */
	public final void terminate() {
		executeAllowed = false;
	}


	/**
	 * Suspends execution of system at next instruction boundary.
	 */
	public final void suspend() {
		executeAllowed = false;
	}


	/**
	 * Resumes execution of system at next instruction boundary.
	 * @return <code>true</code> if system has been properly resumed <code>false</code> on FATAL_ERROR
	 * @throws BreakpointException if a breakpoint is reached
	 */
	public final boolean resume() throws BreakpointException {
		executeAllowed = true;
		remainingSteps = 0;
		return exec();
	}


	/**
	 * Executes instructions until <code>nbSteps</code> instructions have been processed or a CPU bug occured.
	 * @param nbSteps maximum number of instructions to execute
	 * @return <code>true</code> if system has been properly executed <code>false</code> on FATAL_ERROR
	 * @throws BreakpointException if a breakpoint is reached
	 */
	public final boolean step(int nbSteps) throws BreakpointException {
		executeAllowed = true;
		remainingSteps = nbSteps;
		return exec();
	}


	/**
	 * Gets the last exception which happened in the CPU.
	 * @return the last error
	 */
	public Exception getLastError() { return cpu.getLastError(); }


	/**
	 * Continuously executes instructions (blocking method).<br>
	 * Execution stops if<br>
	 * <ul>
	 * <li>{@link #suspend()} has been called,</li>
	 * <li>a CPU bug happened.</li>
	 * </ul>
	 * @return <code>true</code> if system has been properly executed <code>false</code> on FATAL_ERROR
	 * @throws BreakpointException if a breakpoint is reached
	 */
	public final boolean exec() throws BreakpointException {
		while(executeAllowed) {
			// Execute a CPU instruction
			long cpuCycles = cpu.getCycles();
			Execution cpuExe = cpu.step();
			int instCycles = (int)(cpu.getCycles() - cpuCycles);

			// Tick VIA & peripherials
			for(int i = instCycles; --i >= 0; ) {
				via.step();
				periph.step();
			}

			// Trace
			if(TRACE != null) trace(cpuExe);

			// Avoid endless loop
			if(!periph.tickDisplay(instCycles)) return true;

			// Handle cpu errors
			if(cpuExe == Execution.FATAL_ERR) return false;
			if(cpuExe == Execution.ILLEGAL) return true;

			// Handle breakpoints
			if(bkptMgr != null && !bkptMgr.isEmpty()) handleBreakpoints();

			// Check step
			if(remainingSteps > 0 && --remainingSteps == 0) return true;
		}

		return true;
	}


	/**
	 * Saves emulation state into a stream.
	 * @param out the stream to save state to
	 * @throws IOException if an IO error has occured
	 */
	public final void save(final DataOutputStream out) throws IOException {
		// Write file signature
		out.write(HEADER);

		// Ask components to save their internal state
		cpu.save(out, false);
		via.save(out, false);
		lines.save(out, false);
		mem.save(out, false);
	}


	/**
	 * Loads emulation state from a stream.<br>
	 * Does nothing if file format is icorrect.
	 * @param in input stream to load state from
	 * @throws IOException if an IO error has occured, or a component refused its state
	 */
	public final void load(final DataInputStream in) throws IOException {
		// Check file signature
		if(!Utils.checkHeader(in, HEADER)) {
			logger.trace("Invalid header in backup file.");
			return;
		}

		// Ask components to load their internal state
		if(!cpu.load(in, false)) {
			logger.trace("Error while loading CPU.");
			throw new IOException("Error while loading CPU.");
		}
		if(!via.load(in, false)) {
			logger.trace("Error while loading VIA.");
			throw new IOException("Error while loading VIA.");
		}
		if(!lines.load(in, false)) {
			logger.trace("Error while loading LINES.");
			throw new IOException("Error while loading LINES.");
		}
		if(!mem.load(in, false)) {
			logger.trace("Error while loading MEMORY.");
			throw new IOException("Error while loading MEMORY.");
		}
	}


	/**
	 * Enables the instruction trace.<br>
	 * Executed instructions will be appended to the {@link #TRACE} field.
	 */
	public void initTrace() {

		if(TRACE == null) {
			TRACE = new ArrayList();
			dasmCore = new DasmCore(mem, cpu.getRegisters(), binder);
			instrs = new Instructions(true);
		}
	}


	private void trace(Execution cpuExe) {
		if(TRACE == null) return;

		// Disassemble instruction
		int pc = cpu.getCurrentPC();
		Instruction inst = instrs.fetch(mem, pc);
		final String line = dasmCore.DASM_regs(inst, pc + inst.getOpcodeLen()) + " "
				+ Utils.stackContent(cpu, 16);
		TRACE.add(line);

		if(cpuExe == Execution.FATAL_ERR) {
			for(int i = 0; i < TRACE.size(); i++)
				System.out.println(TRACE.get(i));
			return;
		}
	}


	/**
	 * Adds a breakpoint manager to this VM.
	 * @param bkptMgr a breakpoint manager (null to remove)
	 */
	public void setBreakpointManager(IEngineBreakpointManager bkptMgr) { this.bkptMgr = bkptMgr; }


	private void handleBreakpoints() throws BreakpointException {
		IEngineBreakpoint bp = bkptMgr.checkForHit();
		if(bp != null) {
			if(bp.evaluate(this)) throw new BreakpointException(bp);
		}
	}

	private static int saveId = 0;
	public static synchronized void saveIncremental() {
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new FileOutputStream("F:/projects/vectrex/(data)/out/Save." + (saveId++)));
			INSTANCE.save(out);
		} catch(Exception ex) {
			System.err.println("Error while saving emulator state :");
			ex.printStackTrace(System.err);
		} finally {
			if(out != null) try { out.close(); } catch(Exception ex) { }
		}
	}


	private static final byte[] HEADER = "".getBytes();
	// Reference to this emulator instance / provides static access to execution methods
	public static Vectrex INSTANCE;


	private IEngineBreakpointManager bkptMgr;
	private IVectrexUI ui;
	private IAddressBinder binder;
	private ILogger logger;
	private Via6522Lines lines;
	private VectrexMemory mem;
	private MC6809 cpu;
	private Via6522 via;
	private Peripherals periph;

	// Execution
	private boolean init;
	private List TRACE;
	private DasmCore dasmCore;
	private Instructions instrs;
	private volatile boolean executeAllowed;
	private int remainingSteps;
}
