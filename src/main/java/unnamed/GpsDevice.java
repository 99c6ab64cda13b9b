package unnamed;

/**
 * Plain value holder. The no-argument form starts at origin 0, 0 with an empty hint and label and
 * colorValue 7936. The setters accept any value, including null.
 */
public final class GpsDevice {
	private int originX = 0;
	private int originY = 0;
	private String hint = "";
	private String label = "";
	private int colorValue = 7936;

	public GpsDevice() {
	}

	public GpsDevice(int originX, int originY, String hint, String label, int colorValue) {
		this.originX = originX;
		this.originY = originY;
		this.hint = hint;
		this.label = label;
		this.colorValue = colorValue;
	}

	public final int getOriginX() {
		return this.originX;
	}

	public final void setOriginX(int originX) {
		this.originX = originX;
	}

	public final int getOriginY() {
		return this.originY;
	}

	public final void setOriginY(int originY) {
		this.originY = originY;
	}

	public final String getLabel() {
		return this.label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getHint() {
		return this.hint;
	}

	public final void setHint(String hint) {
		this.hint = hint;
	}

	public final int getColorValue() {
		return this.colorValue;
	}

	public final void setColorValue(int colorValue) {
		this.colorValue = colorValue;
	}
}
