/*
 * Shows one typed character in its owner's search overlay with tick counts 0 through 10 on
 * successive runs, then marks itself inactive.
 */
package unnamed;

import java.util.TimerTask;

final class KeyTimerTask extends TimerTask {
	private String text;
	int tickCount;
	private int limit;
	public boolean active;
	private HtmlPage owner;

	KeyTimerTask(int keyCode, char ch, HtmlPage owner) {
		this.text = "";
		this.tickCount = 0;
		this.limit = 0;
		this.owner = owner;
		this.text = (new StringBuffer()).append(this.text).append(ch).toString();
		this.limit = 10;
		owner.searchOverlay.setMax(10);
	}

	public final void run() {
		if (this.tickCount <= this.limit) {
			this.owner.searchOverlay.show(this.tickCount, this.text);
			this.active = true;
			++this.tickCount;
		} else {
			this.active = false;
		}
	}
}
