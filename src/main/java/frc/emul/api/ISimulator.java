package frc.emul.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Executes the instructions of a CPU and handles its input lines.
 */
public interface ISimulator {

	/**
	 * Initialises the simulator.
	 * @param labels The address binder (can be null).
	 */
	void initialise(IAddressBinder labels);

	void setLineNMI(boolean active);

	void setLineFIRQ(boolean active);

	void setLineIRQ(boolean active);

	void setLineRESET(boolean active);

	/**
	 * Resets the CPU.
	 */
	void reset();

	/**
	 * Clears the wait states and pending input lines.
	 */
	void clearPendingStates();

	/**
	 * Executes one instruction.
	 * @param instruction The instruction (null if the opcode is unknown).
	 * @return The execution status.
	 */
	Execution execute(IInstruction instruction);

	/**
	 * @return The error behind the last FATAL_ERR.
	 */
	Exception getLastError();

	boolean save(DataOutputStream out, boolean raw) throws IOException;

	boolean load(DataInputStream in, boolean raw) throws IOException;
}
