package unnamed;

/**
 * Plain value holder. The no-argument form starts at index 0, type 0 with an empty address and name
 * and device class 7936. The setters accept any value, including null.
 * The index is the place in the list, the type 1 for Bluetooth and 2 for internal, the address the
 * Bluetooth address and the device class the major device class.
 */
public final class GpsDevice {
	private int index = 0;
	private int type = 0;
	private String address = "";
	private String name = "";
	private int deviceClass = 7936;

	public GpsDevice() {
	}

	public GpsDevice(int index, int type, String address, String name, int deviceClass) {
		this.index = index;
		this.type = type;
		this.address = address;
		this.name = name;
		this.deviceClass = deviceClass;
	}

	public final int getIndex() {
		return this.index;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final int getType() {
		return this.type;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getAddress() {
		return this.address;
	}

	public final void setAddress(String address) {
		this.address = address;
	}

	public final int getDeviceClass() {
		return this.deviceClass;
	}

	public final void setDeviceClass(int deviceClass) {
		this.deviceClass = deviceClass;
	}
}
