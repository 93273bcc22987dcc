/*
 * Accepts every drawing call and discards it, so both counts stay at zero; one shared instance
 * serves every caller.
 */
package frc.emul.api.ui;

public class NullDisplay implements IDisplay {

	private NullDisplay() {
	}

	@Override
	public void addLine(float aX1, float aY1, float aX2, float aY2, int aBright) {
	}
	
    @Override
    public void addPoint(float aX, float aY, int aBright) {
    }

    @Override
    public void removeLastPoint() {
    }

	@Override
	public int getPointsCount() {
		return 0;
	}
	
	@Override
	public int getLinesCount() {
		return 0;
	}

	@Override
	public void frameCompleted() {
	}
	
	@Override
	public void clearContent() {
	}

	@Override
	public boolean tick(int aCpuCyclesPassed) {
		// Always true, so the next CPU tick always goes ahead and this display adds no timing of
		// its own.
		return true;
	}

	public static final NullDisplay SHARED = new NullDisplay();
}
