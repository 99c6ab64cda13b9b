package unnamed;

/**
 * Plain value holder. The no-argument form starts at origin 0, 0 with an empty hint and label and
 * colorValue 7936. The setters accept any value, including null.
 * originX is the list index, originY the type (1 Bluetooth, 2 internal), hint the Bluetooth
 * address, label the name and colorValue the major device class.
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

	public final int getIndex() {
		return this.originX;
	}

	public final void setIndex(int originX) {
		this.originX = originX;
	}

	public final int getType() {
		return this.originY;
	}

	public final void setType(int originY) {
		this.originY = originY;
	}

	public final String getName() {
		return this.label;
	}

	public final void setName(String label) {
		this.label = label;
	}

	public final String getAddress() {
		return this.hint;
	}

	public final void setAddress(String hint) {
		this.hint = hint;
	}

	public final int getDeviceClass() {
		return this.colorValue;
	}

	public final void setDeviceClass(int colorValue) {
		this.colorValue = colorValue;
	}
}
