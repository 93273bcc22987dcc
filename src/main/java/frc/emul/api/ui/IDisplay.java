package frc.emul.api.ui;

/**
 * Collects the points and lines the beam draws, with brightness 0 meaning dark. tick is called by
 * the VM, not the UI, and must not touch the point or line lists because they are not thread safe.
 * Returning false holds back the next CPU tick.
 */
public interface IDisplay {

    /**
     * Adds a line to the list.
     * @param aX1 First pixel X.
     * @param aY1 First pixel Y.
     * @param aX2 Second pixel X.
     * @param aY2 Second pixel Y.
     * @param aBright 0-DARK, greater-brighter.
     */
    void addLine(float aX1, float aY1, float aX2, float aY2, int aBright);

    /**
	 * Adds a point to the list.
	 * @param aX Pixel X.
	 * @param aY Pixel Y.
	 * @param aBright 0-DARK, greater-brighter.
	 */
	void addPoint(float aX, float aY, int aBright);

	/**
	 * Removes last point from the list.
	 */
	void removeLastPoint();

	/**
	 * Do not use this method directly. It is called by the UI list view.
	 * Gets the number of points added for the beam.
	 * @return The number of points.
	 */
	int getPointsCount();

	/**
	 * Do not use this method directly. It is called by the UI list view.
	 * Gets the number of lines added for the beam.
	 * @return The number of lines.
	 */
	int getLinesCount();

	/**
	 * Do not use this method directly.
	 * Notifies the display that a frame is completed.
	 * Each implementation should synchronize this method with the drawing logic.
	 */
	void frameCompleted();

	/**
	 * Called by the VM so the display may have emulation timing logic.
	 * Do not use the List methods within this method as it is not thread safe.
	 * @param aCpuCyclesPassed How many CPU cycles passed since the previous call.
	 * @return True if the next CPU tick must be done.
	 */
	boolean tick(int aCpuCyclesPassed);
	
	/**
	 * Clears the content so nothing is displayed.
	 */
	void clearContent();
}
