/*
 * Keeps the favourite list in ItemRegistry.menuLists[6] and the recent address searches in
 * recentSearches, and stores both in one "favourites" RecordCache under keys "f" and "s". Saving
 * and loading swallow every exception; because menuLists[6] is replaced before recentSearches is
 * parsed, a failure partway through can leave only the first list replaced. addFavourite builds a
 * record from the current map view and the name NewPointForm put into the add-favourite event,
 * appends it, refreshes the favourites window and saves.
 */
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
    
    /**
     * Newest first; AddressSearchForm writes at most 10 entries and may leave null slots at the
     * end.
     */
    public static Vector recentSearches = new Vector();
    
    // Saves favourites to persistent storage 
    public static void saveFavourites() {
        RecordCache cache = new RecordCache("favourites");
        try {
            cache.load();
            cache.put("f", StopRecord.serializeRecords(ItemRegistry.menuLists[6]));
            cache.put("s", StopRecord.serializeRecords(recentSearches));
            cache.close();
        }
        catch (Exception ex) {
        }
    }
    
    // Loads favourites from storage
    public static void loadFavourites() {
        RecordCache cache = new RecordCache("favourites");
        try {
            cache.load();
            Vector favouriteList = StopRecord.parseOptions(cache.get("f"), -1);
            ItemRegistry.menuLists[6] = favouriteList;
            recentSearches = StopRecord.parseOptions(cache.get("s"), -1);
            cache.close();
            
            // A leading "+ Dodaj nowe" entry is removed from the list now held in menuLists[6], so
            // it is never kept even if it was stored.
            if (favouriteList.size() > 0) {
                StopRecord addNew = (StopRecord)favouriteList.firstElement();
                if (addNew.text.equals("+ Dodaj nowe")) {
                    favouriteList.removeElementAt(0);
                }
            }
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * Adds the current map position, named from the add-favourite event, to the
     * list of favourites.
     */
    public static void addFavourite() {
        StopRecord stop = new StopRecord("", "");
        
        stop.x = MapCanvas.instance.mapPosition.getMapX();
        stop.y = MapCanvas.instance.mapPosition.getMapY();
        stop.zoom = MapCanvas.instance.getLevel();
        
        stop.text = MapCanvas.eventAddFavourite.getAttribute("name");
        
        stop.icon = TileSheet.lookup("poi2:74");
        stop.address = SessionFacade.fetchItem(28).put("n", stop.text)
            .putInt("x", stop.x).putInt("y", stop.y).toString();
        ItemRegistry.menuLists[6].addElement(stop);
        
        // Refresh the display.
        ScriptRunner.showWindow(new String[] {"favourites"});
        // Saved after the window refresh; a failed save leaves the new favourite only in memory,
        // with no message.
        saveFavourites();
    }
    
}
