package frc.emul.vectrex.ui.opengl;

import frc.emul.api.ui.IRenderer;
import frc.emul.vectrex.ui.GfxItem;

import java.util.List;

import net.java.games.jogl.GLEventListener;

public interface IJoglRenderer extends IRenderer, GLEventListener {
	/**
	 * Specifies which lines should be drawn on next rendering
	 */
	public void setLines(List<GfxItem> lines);
}
