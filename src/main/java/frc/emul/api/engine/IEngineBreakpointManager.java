package frc.emul.api.engine;

/**
 * The breakpoints of a debugger.
 */
public interface IEngineBreakpointManager {

	/**
	 * @return True if there is no breakpoint.
	 */
	boolean isEmpty();

	/**
	 * @return The breakpoint reached at the current state, or null.
	 */
	IEngineBreakpoint checkForHit();
}
