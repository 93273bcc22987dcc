package frc.emul.via6522;

/**
 * The VIA 6522 core, as seen by the peripherals.
 */
public interface I6522Core {

    /**
     * Add timer listener
     * @param listener Timer listener to add
     */
    void addTimerListener(I6522TimerListener listener);
}
