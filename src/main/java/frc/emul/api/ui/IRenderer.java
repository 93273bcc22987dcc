package frc.emul.api.ui;

/**
 * Exposes a single rendering option: whether the grid is drawn.
 */
public interface IRenderer {

	/**
	 * Sets whether we draw the grid or not.
	 * @param aDrawGrid True or false.
	 */
	void setGridDrawn(boolean aDrawGrid);
}
