package frc.emul.api;

/**
 * A decoded CPU instruction, as given to a simulator.
 */
public interface IInstruction {
}
