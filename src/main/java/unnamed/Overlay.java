/*
 * A base window drawn over the map, with three softkey slots whose labels are painted at the
 * bottom and whose events are queued on MapCanvas.eventQueue when pressed. Only one overlay is
 * active at a time. show parks an overlay in MapCanvas.pendingOverlays while another is active.
 * showNow takes the active slot and hides the menu window, and hide restores the menu window's
 * default softkeys and frees the slot. onKeyPressed routes translated keys to softkeys or to the
 * onAction and navigation hooks. loadUrl builds a request URL and passes it through prepareRequest
 * to acceptResponse.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import jaldalio.core.AppSettings;
import jaldalio.core.MapCanvas;

public class Overlay {
	public static Feature linkActivatedEvent = new Feature(129, 4);
	private LabelItem[] softkeyLabels;
	Feature[] softkeyEvents;
	private boolean[] softkeyEnabled;
	private boolean softkeysVisible;
	protected boolean visible;
	boolean open;
	protected boolean modal;
	/**
	 * dispatchEvent compares by identity, so only this instance closes the active overlay instead
	 * of being queued.
	 */
	public static final Feature closeWindowEvent = new Feature(0, 4);
	int anchorX;
	int anchorY;
	int left;
	int top;
	int width;
	int height;
	int scrollX;
	int scrollY;
	int focusedIndex;
	int pageIndex;
	int itemCount;
	int maxItems;
	private String requestUrl;
	private String paramName;
	private String extraParams;
	private int loadAttempts;

	static {
		new Feature(0, 4);
	}

	public Overlay(String leftLabel, String middleLabel, String rightLabel, Feature leftEvent, Feature middleEvent, Feature rightEvent) {
		this.softkeyLabels = new LabelItem[3];
		this.softkeyEvents = new Feature[3];
		this.softkeyEnabled = new boolean[] { true, true, true };
		this.softkeysVisible = true;
		this.visible = true;
		this.open = false;
		this.modal = false;
		this.scrollX = 0;
		this.scrollY = 0;
		this.focusedIndex = 0;
		this.pageIndex = 0;
		this.loadAttempts = 0;
		this.setSoftkeys(leftLabel, middleLabel, rightLabel, leftEvent, middleEvent, rightEvent);
	}

	public final void setSoftkeys(String leftLabel, String middleLabel, String rightLabel, Feature leftEvent, Feature middleEvent, Feature rightEvent) {
		this.setSoftkey(0, leftLabel, leftEvent);
		this.setSoftkey(1, middleLabel, middleEvent);
		this.setSoftkey(2, rightLabel, rightEvent);
	}

	/**
	 * A null or unknown position leaves every softkey untouched. A null or empty action gives a
	 * key with no event, so pressing it does nothing.
	 */
	public final void setSoftkeyFromAction(String position, String label, String action) {
		int index = -1;
		Feature event = null;
		if (position != null) {
			if (position.equals("left")) {
				index = 0;
			} else if (position.equals("middle")) {
				index = 1;
			} else if (position.equals("right")) {
				index = 2;
			}

			if (action != null && action.length() != 0) {
				if (action.equals("CLOSE_WINDOW")) {
					event = closeWindowEvent;
				} else if (action.equals("LINK_ACTIVATED")) {
					event = linkActivatedEvent;
				} else {
					(event = new Feature(1028, 4)).label = action;
				}
			}

			this.setSoftkey(index, label, event);
		}
	}

	/**
	 * A non-empty label is aligned by slot (LEFT, HCENTER, RIGHT) and combined with BOTTOM. A
	 * null or empty label clears the slot and its event.
	 */
	private void setSoftkey(int index, String label, Feature event) {
		byte alignFlags = -1;
		if (label != null && label.length() != 0) {
			switch (index) {
				case 0:
					alignFlags = Graphics.LEFT;
					break;
				case 1:
					alignFlags = Graphics.HCENTER;
					break;
				case 2:
					alignFlags = Graphics.RIGHT;
			}

			if (alignFlags != -1) {
				this.softkeyLabels[index] = new LabelItem(0, 0, label, Graphics.BOTTOM | alignFlags);
				this.softkeyEvents[index] = event;
			}
		} else if (index != -1) {
			this.softkeyLabels[index] = null;
			this.softkeyEvents[index] = null;
		}

	}

	public void triggerLeftSoftkey() {
		this.dispatchEvent(this.softkeyEvents[0]);
	}

	/**
	 * Null events are ignored. The close event hides whichever overlay is active, not necessarily
	 * this one, and every other event is appended to MapCanvas.eventQueue.
	 */
	void dispatchEvent(Feature event) {
		if (event != null) {
			if (event == closeWindowEvent) {
				if (MapCanvas.activeOverlay != null) {
					MapCanvas.activeOverlay.hide();
				}

			} else {
				MapCanvas.eventQueue.addElement(event);
			}
		}
	}

	public void onAction(byte action) {
	}

	public void onNavigateLeft() {
	}

	public void onNavigateRight() {
	}

	/**
	 * Only events whose y is 3 count as key presses. Any nonzero keyRepeated attribute marks the
	 * press as repeated.
	 */
	public final void handleKeyEvent(Feature event) {
		if (event.y == 3) {
			this.onKeyPressed(event.getIntAttribute("keyCode"), event.getIntAttribute("keyRepeated") != 0);
		}

	}

	/**
	 * -201 and -202 fire the left and right softkeys, and 225 fires the middle one. 200 to 209
	 * become actions 0 to 9 (204 gives 4), 211 and 212 become actions 10 and 11, and 221 and 222
	 * call the navigation hooks. Every key, mapped or not, ends with a redraw using flag 16.
	 */
	public void onKeyPressed(int keyCode, boolean repeated) {
		int mapped;
		switch (mapped = MapCanvas.engine.translateKey(keyCode)) {
			case -202:
				this.dispatchEvent(this.softkeyEvents[2]);
				break;
			case -201:
				this.triggerLeftSoftkey();
				break;
			case 200:
			case 201:
			case 202:
			case 203:
			case 204:
			case 205:
			case 206:
			case 207:
			case 208:
			case 209:
				this.onAction((byte) (mapped - 200));
				break;
			case 211:
				this.onAction((byte) 10);
				break;
			case 212:
				this.onAction((byte) 11);
				break;
			case 221:
				this.onNavigateLeft();
				break;
			case 222:
				this.onNavigateRight();
				break;
			case 225:
				this.dispatchEvent(this.softkeyEvents[1]);
		}

		MapCanvas.instance.renderWith((byte) 16);
	}

	/**
	 * Hides this overlay and its softkeys and puts the default labels, with no events, back on the
	 * menu window. It then clears the active overlay and redraws with flags 19.
	 */
	public void hide() {
		this.softkeysVisible = false;
		this.visible = false;
		MapCanvas.menuWindow.visible = false;
		MapCanvas.menuWindow.setSoftkeys("Menu", "Przybliż", "Oddal", null, null, null);
		MapCanvas.menuWindow.setSoftkeysVisible(true);
		this.open = false;
		MapCanvas.activeOverlay = null;
		MapCanvas.instance.setRenderFlags((byte) 19);
	}

	/**
	 * When canShow allows it and another overlay is active, this one waits in
	 * MapCanvas.pendingOverlays. Otherwise it is shown at once.
	 */
	public final void show() {
		if (this.canShow()) {
			if (MapCanvas.activeOverlay != null) {
				MapCanvas.pendingOverlays.addElement(this);
				return;
			}

			this.showNow();
		}

	}

	public boolean canShow() {
		return true;
	}

	/**
	 * Clears the banner, takes the active slot and hides the menu window and its softkeys. It then
	 * marks this overlay visible and open and redraws with flags 19.
	 */
	public void showNow() {
		MapCanvas.instance.setBanner(null);
		MapCanvas.activeOverlay = this;
		MapCanvas.menuWindow.visible = false;
		MapCanvas.menuWindow.setSoftkeysVisible(false);
		this.visible = true;
		this.softkeysVisible = true;
		this.open = true;
		MapCanvas.activeOverlay = this;
		MapCanvas.instance.setRenderFlags((byte) 19);
	}

	public final boolean isOpen() {
		return this.open;
	}

	/**
	 * Modal overlays repaint the map background first unless MapCanvas is already drawing. Each
	 * set and enabled softkey label is painted even when the box itself is hidden.
	 */
	public void paint(Graphics graphics) {
		if (this.visible) {
			if (this.modal && !MapCanvas.instance.drawing) {
				MapCanvas.instance.paintBackground(graphics);
			}

			graphics.setColor(Palette.colorWhite);
			graphics.fillRect(this.left, this.top, this.width, this.height);
			graphics.setColor(Palette.colorDarkGray);
			graphics.drawRect(this.left, this.top, this.width, this.height);
		}

		if (this.softkeysVisible) {
			for (int i = 0; i < 3; ++i) {
				if (this.softkeyLabels[i] != null && this.softkeyEnabled[i]) {
					this.softkeyLabels[i].paint(graphics);
				}
			}
		}

	}

	public final void setSoftkeysVisible(boolean softkeysVisible) {
		this.softkeysVisible = softkeysVisible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final void setModal(boolean modal) {
		this.modal = modal;
	}

	public final void loadUrl(String request, String extra, String param) {
		this.requestUrl = request;
		this.extraParams = extra;
		this.paramName = param;
		// Stops the left label from being painted. Its event stays set, so triggerLeftSoftkey
		// still dispatches it.
		this.softkeyEnabled[0] = false;

		StringBuffer url = AppSettings.buildRequestUrl(this.requestUrl);
		if (this.extraParams != null) {
			url.append("&").append(this.extraParams);
		}

		if (this.paramName != null) {
			// Request "x", extra "a=1" and param "p" give the buildRequestUrl text for "x"
			// followed by "&a=1&p=0". The named parameter is always sent as 0.
			url.append("&").append(this.paramName).append("=").append(0);
		}

		// free part of the image cache when memory runs low
		if (Runtime.getRuntime().freeMemory() < 2 * AppSettings.memoryThreshold) {
			ImageLoader.evict();
		}

		this.acceptResponse(this.prepareRequest(url));
	}

	/**
	 * Returns null here, and loadUrl passes the result straight to acceptResponse.
	 */
	protected Object prepareRequest(StringBuffer url) {
		return null;
	}

	/**
	 * Accepts any response. loadUrl ignores the returned flag.
	 */
	protected boolean acceptResponse(Object response) {
		return true;
	}
}
