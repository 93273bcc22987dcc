package frc.emul.vectrex;

import frc.emul.api.engine.IEngineBreakpoint;

/**
 * A special exception which is meant to be thrown when a breakpoint is reached.
 */
public class BreakpointException extends Exception {

	/**
	 * Constructor.
	 * @param bp the breakpoint which has been reached
	 */
	public BreakpointException(IEngineBreakpoint bp) {
		this.bp = bp;
	}


	/**
	 * Gets the breakpoint which has been reached.
	 * @return the breakpoint which has been reached
	 */
	public IEngineBreakpoint getBreakpoint() { return bp; }


	/**
	 * Indicates if the breakpoint is temporary or not.
	 * @return see {@link IEngineBreakpoint#isTemporary()}
	 */
	public boolean isTemporaryBreakpoint() { return bp.isTemporary(); }


	/**
	 * Gets the breakpoint address.
	 * @return see {@link IEngineBreakpoint#getAddress()}
	 */
	public int getAddress() { return bp.getAddress(); }


	final public IEngineBreakpoint bp;

}
