/*
 * Keeps a shared pool of reusable screen items: allocItem takes the last pooled instance under the
 * pool lock or builds a new one, the factories fill its fields, and freeItem or freeItems hand
 * instances back for reuse. Callers must not touch an item after freeing it, since the next
 * allocation may return and overwrite it.
 */
package frc.emul.vectrex.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents either a point or a line on the Vectrex screen.
 */
public class GfxItem {
	private GfxItem() {}
	
	/**
	 * 
	 * @return True if this item is a point, false if it is a line
	 */
	public boolean isPoint() {
		return pt;
	}

	
	public final static GfxItem clone(GfxItem pattern) {
		GfxItem i = allocItem();
		// For a point only x0, y0 and brightness are copied, so a recycled instance keeps whatever
		// x1 and y1 it had before.
		if (! (i.pt = pattern.isPoint())) {
			i.x1 = pattern.x1;
			i.y1 = pattern.y1;
		}
		i.x0 = pattern.x0;
		i.y0 = pattern.y0;
		i.brightness = pattern.brightness;
		return i;
	}
	
	public final static GfxItem newLine(float x0, float y0, float x1, float y1, int brightness) {
		GfxItem l = allocItem();
		l.x0 = x0; l.y0 = y0; l.x1 = x1; l.y1 = y1;
		l.pt = false;
		l.brightness = brightness;
		return l;
	}
	
	public final static GfxItem newPoint(float x, float y, int brightness) {
		GfxItem p = allocItem();
		p.x0 = x; p.y0 = y;
		p.pt = true;
		p.brightness = brightness;
		return p;
	}
	
	public static void freeItem(GfxItem l) {
		synchronized(pool) {
			pool.add(l);
		}
	}
	
	public final static GfxItem allocItem() {
		synchronized(pool) {
			if (pool.isEmpty())
				return new GfxItem();
			return pool.remove(pool.size()-1);
		}
	}
	
	public static void freeItems(List<GfxItem> items) {
		synchronized(pool) {
			pool.addAll(items);
		}
		items.clear();
	}
	
	public static void clearPool() {
		synchronized(pool) {
			pool = new ArrayList();
		}
	}
	
	
	public float x0,y0;
	public float x1,y1;
	public int brightness;
	private boolean pt;
	private static List<GfxItem> pool = new ArrayList();
}
