/*
 * Double-buffers the items drawn by the emulator: addPoint and addLine append to the work buffer,
 * and frameCompleted swaps the two lists, passes the new active list to the switchingBuffers hook,
 * then returns the old frame's items to the GfxItem pool and empties that list for the next frame.
 * lastPoint remembers the most recent point in the work buffer so removeLastPoint can take it
 * back.
 */
package frc.emul.vectrex.ui;

import frc.emul.api.ui.IDisplay;

import java.util.ArrayList;
import java.util.List;

public class HeadlessDisplay implements IDisplay {
	@SuppressWarnings("unchecked")
	public HeadlessDisplay() {
		clearContent();
	}
	
	public synchronized List<GfxItem> getActiveBuffer() {
		return activeBuffer;
	}

	public synchronized List<GfxItem> getWorkBuffer() {
		return workBuffer;
	}

	protected void switchingBuffers(List<GfxItem> newActiveBuffer) {}
	protected synchronized void setActiveBuffer(List<GfxItem> buffer) {
		this.activeBuffer = buffer;
	}
	protected synchronized void setWorkBuffer(List<GfxItem> buffer) {
		this.workBuffer = buffer;
	}
	
		
	@SuppressWarnings("unchecked")
	public synchronized void clearContent() {
		// Clear previous content
		activeBuffer = new ArrayList();
		workBuffer = new ArrayList();
		
		// Clear pool for this new emulation session
		GfxItem.clearPool();
	}

	public synchronized void frameCompleted() {
		// Swap buffers
		List<GfxItem> temp = activeBuffer;
		activeBuffer = workBuffer;
		workBuffer = temp;
		switchingBuffers(activeBuffer);
		
		// Re-init buffer for next iteration; the last point now belongs to the active buffer
		GfxItem.freeItems(workBuffer);
		lastPoint = null;
	}

	public void addLine(float x0, float y0, float x1, float y1, int brightness) {
		workBuffer.add(GfxItem.newLine(x0,y0,x1,y1,brightness));
	}

	public void addPoint(float x, float y, int brightness) {
		workBuffer.add(lastPoint = GfxItem.newPoint(x,y,brightness));
	}

	public void removeLastPoint() {
		try {
			if (lastPoint != null) {
				// GfxItem keeps Object equality, so this removes that exact instance rather than
				// an equal-looking one.
				workBuffer.remove(lastPoint);
				GfxItem.freeItem(lastPoint);
				lastPoint = null;
			}
		}catch(Exception ex) {}
	}
	
	public int getPointsCount() {
		int count = 0;
		int i, n = workBuffer.size();
		for (i=n; --i>=0; ) if (workBuffer.get(i).isPoint()) count++;
		return count;
	}
	
	public int getLinesCount() {
		int count = 0, i, n = workBuffer.size();
		for (i=n; --i>=0; ) if (!workBuffer.get(i).isPoint()) count++;
		return count;
	}


	
	// Display content
	private List<GfxItem> activeBuffer, workBuffer;
	
	GfxItem lastPoint;

	public boolean tick(int cpuCyles) {
	  return true;
  }
}
