package frc.emul.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A CPU with its memory, address binder, simulator and logger.
 */
public interface IRawCPU {

	ILogger getLogger();

	/**
	 * Attaches the memory and the address binder.
	 * @param memory The memory.
	 * @param binder The address binder.
	 */
	void setMemory(IMemory memory, IAddressBinder binder);

	IMemory getMemory();

	IAddressBinder getBinder();

	ISimulator getSimulator();

	/**
	 * @return The instruction at PC.
	 */
	IInstruction getCurrentInstruction();

	/**
	 * Resets the CPU.
	 */
	void reset();

	int getCurrentPC();

	boolean save(DataOutputStream out, boolean raw) throws IOException;

	boolean load(DataInputStream in, boolean raw) throws IOException;
}
