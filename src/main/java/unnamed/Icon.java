package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One cell of a TileSheet strip: the sheet and the cell's index in it.
 */
public final class Icon {
	TileSheet owner;
	int id;

	/**
	 * Size and drawing all come from the owner sheet; the cell adds only its index.
	 */
	Icon(TileSheet owner, int id) {
		this.owner = owner;
		this.id = id;
	}

	public final int getWidth() {
		return owner.getTileWidth();
	}

	public final int getHeight() {
		return owner.getTileHeight();
	}

	public final void draw(Graphics g, int x, int y) {
		owner.drawTile(id, g, x, y);
	}
}
