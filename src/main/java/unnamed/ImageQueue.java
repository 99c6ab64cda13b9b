/*
 * Loads tile images on a low-priority background thread so map tiles can be filled in without
 * blocking the caller. Callers pass a tile position and an image reference to request(), which
 * records them in an ordered queue plus a position lookup and returns a shared placeholder. The
 * worker thread in run() takes the oldest entry and loads it through ImageLoader. It stores the
 * image in MapCanvas.instance.tileCache only if that slot still holds the placeholder, and then
 * raises the static dirty flag. clear() empties both collections and marks any load already in
 * flight as cancelled.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import jaldalio.core.MapCanvas;

/**
 * Loads queued tile images on a background thread, handing out a placeholder until each one is ready.
 */
public final class ImageQueue implements Runnable
{
    /**
     * Set by the constructor to the newest queue; run() locks on this object around every change
     * to queue, pending and tileCache.
     */
    public static ImageQueue    instance    =    null;
    
    /**
     * Raised by the worker each time an image lands in tileCache; nothing here lowers it again.
     */
    public static boolean        dirty        =    false;
    
    private Thread                 worker        =    null;            
    
    /**
     * Holds Long[]{pos, ref} entries, oldest first; the worker always takes the first element.
     */
    private Vector                queue        =  new Vector();
    /**
     * Maps each position to the very array held in queue, so request() can locate and replace that
     * entry through queue.indexOf.
     */
    private Hashtable            pending        =  new Hashtable();
    
    /**
     * run() compares tileCache slots against this exact object by reference, so a slot counts as
     * waiting only while it holds this instance.
     */
    private static Image        placeholder;
    
    private boolean                cancelled    =  false;

    public ImageQueue(){
        if (MapCanvas.hourglassImage != null){
            placeholder = MapCanvas.hourglassImage;
        }else{
            // A 1x1 image still gives request() and run() a distinct object to compare against
            // when no hourglass image is loaded.
            placeholder = Image.createImage(1, 1);
        }
        instance = this;
        worker = new Thread(this);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }
    
    /**
     * A position already queued keeps its queue slot, with the new reference in it. A fresh
     * placeholder is returned either way.
     */
    public final Image request(Long pos,Long ref){
        if (!ImageLoader.contains(ref)){
            MapCanvas.instance.tilesDirty = true;
        }
        Long[] entry    =    new Long[]{pos,ref};
        Long[] old    =    (Long[])pending.put(pos,entry);
        if (old==null){
            queue.addElement(entry);
        }else{
            // Example: request(5, 10) followed by request(5, 11) before the worker reaches
            // position 5 leaves one queue entry, {5, 11}, in the first entry's place.
            queue.setElementAt(entry,queue.indexOf(old));
        }
        return placeholder;
    }
    
    public final void clear()
    {
        queue.removeAllElements();
        
        pending.clear();
        
        // The flag drops the load that was in flight when the queue was cleared; taking the next
        // entry resets it.
        cancelled    =    true;
    }

    public final void run(){
        for(;;){
            try{
                Long[] next;
                int    idx;
                synchronized(instance)
                {    
                    next    =    (this.queue.size()<=0)?null:(Long[])this.queue.firstElement();
                    if (next!=null){
                        cancelled    =    false;
                        this.queue.removeElement(next);
                        this.pending.remove(next[0]);
                    }
                }
                if(next==null){
                  Thread.sleep(100);
                  continue;
                }
                // The position is narrowed to an int and used as the tileCache index.
                idx = (int)next[0].longValue();
                if ( idx >= MapCanvas.instance.tileCache.length ){continue;}
                // A slot already replaced since the request was made is left alone and the load is
                // skipped.
                if ( MapCanvas.instance.tileCache[idx] != placeholder){continue;}
                Image image = ImageLoader.getImage(next[1]);
                if (image == null){
                    MapCanvas.instance.tilesDirty=true;
                    continue;
                }
                synchronized(instance)
                {    
                    if (cancelled) {cancelled=false; continue;}
                    // The slot is checked again under the lock because getImage ran outside it and
                    // the slot may have changed meanwhile.
                    if (MapCanvas.instance.tileCache[idx] == placeholder){
                        MapCanvas.instance.tileCache[idx] = image;
                        dirty = true;
                    }
                }
            }
            catch(Exception e){}
        }
    
    }
}
