package frc.emul.api.engine;

import frc.emul.vectrex.Vectrex;

/**
 * A breakpoint, handed in by a debugger.
 */
public interface IEngineBreakpoint {

	/**
	 * @return The breakpoint address.
	 */
	int getAddress();

	/**
	 * @return True if the breakpoint is removed once reached.
	 */
	boolean isTemporary();

	/**
	 * Evaluates the breakpoint condition.
	 * @param vectrex The machine.
	 * @return True if execution must stop.
	 */
	boolean evaluate(Vectrex vectrex);
}
