/*
 * Pooled line record using the same reuse scheme as GfxItem, but with no lock around its pool and
 * no point flag.
 */
package frc.emul.vectrex.ui;

import java.util.ArrayList;
import java.util.List;

public class Line {
	public void init(float x0, float y0, float x1, float y1, int color) {
		this.x0 = x0; this.y0 = y0;
		this.x1 = x1; this.y1 = y1;
		this.brightness = color;
	}
	
	public static Line newLine(float x0, float y0, float x1, float y1, int color) {
		Line l;
		int i = pool.size()-1;
		if (i>=0) {
			l = pool.remove(i);
		}else {
			l = new Line();
		}
		// init overwrites every field, so nothing from a recycled line carries into the new one.
		l.init(x0, y0, x1, y1, color);
		return l;
	}
	
	public static void freeLine(Line l) {
		pool.add(l);
	}
	
	public static void freeLines(List<Line> lines) {
		pool.addAll(lines);
		lines.clear();
	}
	
	public float x0,y0;
	public float x1,y1;
	public int brightness;
	private static List<Line> pool = new ArrayList();
}
