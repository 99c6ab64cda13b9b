package jaldalio.core;

import java.util.Vector;

import unnamed.RecordCache;
import unnamed.SessionFacade;
import unnamed.StopRecord;
import unnamed.TileSheet;

/**
 * This class manages the favourite positions set by the user and the
 * recently searched addresses.
 */
public final class Favourites {
    
    public static Vector favourites = new Vector();
    
    // Saves favourites to persistent storage 
    public static void saveFavourites() {
        RecordCache cache = new RecordCache("favourites");
        try {
            cache.load();
            // Both lists are written to one store: "f" for favourites, "s" for recent searches.
            cache.put2("f", StopRecord.serializeRecords(DataLists.lists[6]));
            cache.put2("s", StopRecord.serializeRecords(favourites));
            cache.close2();
        }
        catch (Exception ex) {
        }
    }
    
    // Loads favourites from storage
    public static void loadFavourites() {
        RecordCache cache = new RecordCache("favourites");
        try {
            cache.load();
            // Any read failure keeps the earlier in-memory lists.
            Vector newFlist = StopRecord.parseOptions(cache.get("f"), -1);
            DataLists.lists[6] = newFlist;
            favourites = StopRecord.parseOptions(cache.get("s"), -1);
            cache.close2();
            
            if (newFlist.size() > 0) {
                StopRecord addNew = (StopRecord)newFlist.firstElement();
                // The "+ Dodaj nowe" placeholder is removed so it is not shown as a real
                // favourite.
                if (addNew.name.equals("+ Dodaj nowe")) {
                    newFlist.removeElementAt(0);
                }
            }
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * Adds the current map position, named from the event cache, to the
     * list of favourites.
     */
    public static void addFavourite() {
        StopRecord stop = new StopRecord("", "");
        
        // minLevel and maxLevel hold map x and y here, rating holds the zoom level.
        stop.minLevel = MapCanvas.instance.mapPosition.getMapX();
        stop.maxLevel = MapCanvas.instance.mapPosition.getMapY();
        stop.rating = MapCanvas.instance.getLevel();
        
        stop.name = MapCanvas.eventCache.get("name");
        
        stop.icon = TileSheet.lookup("poi2:74");
        stop.address = SessionFacade.fetchItem(28).param("n", stop.name)
            .param("x", stop.minLevel).param("y", stop.maxLevel).toString();
        DataLists.lists[6].addElement(stop);
        
        // Refresh the display.
        ScriptRunner.showWindow2(new String[] {"favourites"});
        saveFavourites();
    }
    
}
