/*
 * Slices one image strip into fixed-size tiles laid side by side and keeps every sheet in a static
 * registry by key, so lookup can find an Icon from a "key:index" string. getCell creates icons on
 * first request and caches them per sheet, and drawTile paints one tile by clipping.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet
{
    public TileSheet(Image bitmap, String key, int tileWidth, int tileHeight)
    {
        init(bitmap, key, tileWidth, tileHeight);
    }

    public TileSheet(Image bitmap, String key)
    {
        // Uses the image height for both sides, which gives square tiles; a 64×16 strip yields 4
        // tiles.
        init(bitmap, key, bitmap.getHeight(), bitmap.getHeight());
    }

    private void init(Image bitmap, String key, int tileWidth, int tileHeight)
    {
        frames = new Image[1];
        frames[0] = bitmap;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // count is the number of whole tiles across the strip, and any leftover width narrower
        // than a tile is ignored.
        cells = new Icon[count = (byte)(frames[0].getWidth() / this.tileWidth)];
        // Registering under an existing key replaces the earlier sheet in the registry.
        registry.put(this.key = key, this);
    }

    public final void drawTile(int index, Graphics g, int x, int y)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the caller's clip, so the tile never draws outside it.
        g.clipRect(x, y, tileWidth, tileHeight);
        // Moves the strip left so that tile index sits under the clip rectangle, then restores
        // the caller's clip.
        g.drawImage(frames[0], x - index * tileWidth, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final Icon getCell(int id)
    {
        if(id >= count || id < 0)
            return null;
        if(cells[id] == null)
            cells[id] = new Icon(this, id);
        return cells[id];
    }

    public static Icon lookup(String ref)
    {
        // Splits at the first colon, so "icons:3" returns cell 3 of sheet icons; a missing colon,
        // a non-numeric index, an unknown key or an out-of-range index all give null.
        int colon = ref.indexOf(":");
        if(colon == -1)
            return null;
        String key = ref.substring(0, colon);
        int index = 0;
        try
        {
            index = Integer.parseInt(ref.substring(colon + 1, ref.length()));
        }
        catch(Exception e)
        {
            return null;
        }
        TileSheet sheet;
        if((sheet = (TileSheet)registry.get(key)) == null)
            return null;
        return sheet.getCell(index);
    }

    public final int getTileWidth()
    {
        return tileWidth;
    }

    public final int getTileHeight()
    {

        return tileHeight;
    }

    public final int getCount()
    {
        return count;
    }

    private byte count;
    private Image[] frames;
    private byte reserved = 0;
    private byte[] data = null;
    String key;
    private String effect = null;
    private int tileWidth;
    private int tileHeight;
    private Icon[] cells;
    private static Hashtable registry = new Hashtable();
}
