package frc.emul.api;

/**
 * Outcome of one CPU step.
 */
public enum Execution {
	/** The instruction ran normally */
	NORMAL,
	/** The instruction failed; the simulator keeps the error */
	FATAL_ERR,
	/** No instruction matches the opcode */
	ILLEGAL,
	/** The CPU has been reset */
	RESET,
	/** Waiting for an interrupt after SYNC */
	SYNC,
	/** Waiting for an interrupt after CWAI */
	CWAI,
	/** A non maskable interrupt has been serviced */
	NMI,
	/** A fast interrupt has been serviced */
	FIRQ,
	/** An interrupt has been serviced */
	IRQ
}
