package frc.emul.via6522;

/**
 * Listens to the VIA 6522 timers.
 */
public interface I6522TimerListener {

    /**
     * A timer is started.
     * @param timer Timer, 1 or 2
     * @param delay Counter
     */
    void timerStarting(int timer, int delay);

    /**
     * A timer has timed out.
     * @param timer Timer, 1 or 2
     */
    void timerTimeout(int timer);
}
