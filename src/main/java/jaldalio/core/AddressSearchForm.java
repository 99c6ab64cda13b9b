/*
 * Shows a form where the user types a city and a street or picks one of the recent searches, and
 * on the search command queues a search download whose reply comes back in onDataReceived. The
 * constructor reloads the stored lists through Favourites, fills a multiple-choice group with the
 * recent entries and makes the form current. On search, the query is put at the head of
 * Favourites.recentSearches, saved, and sent as a URL to TileDownloader with this form as the
 * callback. itemStateChanged makes the check boxes act as a single pick that copies the chosen
 * entry back into the two fields, while text typed by the user is remembered so that unticking
 * every entry restores it.
 */
package jaldalio.core;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import unnamed.Action;
import unnamed.HtmlPage;
import unnamed.Overlay;
import unnamed.StopRecord;
import unnamed.TextUtil;
import unnamed.TileDownloader;

/**
 * Dialog for entering an address (street and city).
 */
public final class AddressSearchForm extends Form implements Action, CommandListener, ItemStateListener {
    
    /**
     * Selection state of recentGroup after the last change, used to tell which box was just
     * ticked; sized to the group's entries in the constructor.
     */
    private boolean[] selectedFlags;
    
    /**
     * Field contents as last typed by the user; put back when every recent entry is unticked.
     */
    private String savedCity = "";
    private String savedStreet = "";
    
    /**
     * Static, so each new form replaces the script stored by the previous one.
     */
    public static String pendingScript = null;
    
    private TextField cityField = new TextField("", "", 50, TextField.ANY);
    private TextField streetField = new TextField("", "", 50, TextField.ANY);
    /**
     * Index of the recent entry whose text fills the fields, or -1 when none is ticked.
     */
    private int selectedIndex = -1;
    
    /**
     * Static and recreated by each constructor; commandAction compares by identity, so these match
     * the commands added to the latest form.
     */
    private static Command backCommand;
    private static Command searchCommand;
    private ChoiceGroup recentGroup;
    
    public AddressSearchForm(String script) {
        super("");
        pendingScript = script;
        backCommand = new Command(AppSettings.getLocalizedString(48), Command.BACK, 1);
        searchCommand = new Command(AppSettings.getLocalizedString(18), Command.OK, 2);
        
        // City field
        append(AppSettings.getLocalizedString(46));
        append(cityField);
        // Prefills the city with the last searched city; focus then moves to the street field.
        if (LocationHelper.lastCity != null && LocationHelper.lastCity.length() > 0) {
            cityField.setString(LocationHelper.lastCity);
        }
        
        // Street field
        append(AppSettings.getLocalizedString(45));
        append(streetField);

        // Recent result check boxes.
        recentGroup = new ChoiceGroup(AppSettings.getLocalizedString(44), ChoiceGroup.MULTIPLE);
        
        // Reloads recentSearches from storage before listing it; null slots are skipped, so the
        // group can hold fewer entries than the Vector.
        Favourites.loadFavourites();
        int oldCount = Favourites.recentSearches.size();
        for (int i = 0; i < oldCount; i++) {
            if (Favourites.recentSearches.elementAt(i) != null) {
                recentGroup.append(((StopRecord)Favourites.recentSearches.elementAt(i)).text, null);
            }
        }
        // Sized after the loop, so it matches the appended entries rather than the Vector size.
        this.selectedFlags = new boolean[recentGroup.size()];
        append(recentGroup);
        
        addCommand(backCommand);
        addCommand(searchCommand);
        setCommandListener(this);
        setItemStateListener(this);
        
        JaldalioMain.display.setCurrent(this);
        if (cityField.getString().length() > 0) {
            JaldalioMain.display.setCurrentItem(streetField);
        }
        else {
            JaldalioMain.display.setCurrentItem(cityField);
        }
    }
    
    /**
     * A non-zero status shows an error page with the status and the reply text; a missing reply,
     * "0" or text starting with "!" shows a localized no-results message; anything else is shown
     * as the page's own HTML. The page is then shown, the map is put back in full-screen mode and
     * showToast is called with null.
     */
    public final void onDataReceived(int status, String url, int requestTag, byte[] data, String responseText) {
        String info;
        if (status != 0) {
            info = "<softbutton name='middle' title=''>![Error internal:" + status + ",data:" + responseText;
        }
        else {
            if (responseText == null || responseText.equals("0") || responseText.startsWith("!")) {
                info = "<softbutton name='middle' title=''><b>" + AppSettings.getLocalizedString(42)
                    + "</b><br><br>" + AppSettings.getLocalizedString(47);
            }
            else {
                info = responseText;
            }
        }
        (new HtmlPage(info, null, "Wybierz", "Zamknij", null, Overlay.linkActivatedEvent, Overlay.closeWindowEvent)).show();
        MapCanvas.instance.setFullScreenMode(true);
        MapCanvas.showToast(null, 5);
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        if (command == searchCommand) {
            // Cities shorter than three characters get a 1.5-second alert that returns to this
            // form; nothing is saved or sent.
            if (cityField.getString().length() < 3) {
                Alert alert = new Alert(AppSettings.getLocalizedString(42), AppSettings.getLocalizedString(43), null, AlertType.INFO);
                alert.setTimeout(1500);
                JaldalioMain.display.setCurrent(alert, this);
                return;
            }
            
            // The label is "street, city" when a street is given, else just the city;
            // itemStateChanged later splits on the same ", " separator. Example: street "Długa",
            // city "Gdańsk" gives "Długa, Gdańsk".
            String display = cityField.getString();
            
            if (!streetField.getString().equals(""))
                display = streetField.getString() + ", " + cityField.getString();
            
            StopRecord newRecord = new StopRecord(display, display);
            
            Vector newRecentSearches = new Vector();
            
            // The new list holds the query first, then older entries with different text, capped
            // at 10. Example: with 3 old entries of which one equals the query, the size is 4,
            // slots 1 and 2 get the other two, and slot 3 stays null, which the constructor skips.
            newRecentSearches.setSize(Math.min(Favourites.recentSearches.size() + 1, 10));
            newRecentSearches.setElementAt(newRecord, 0);
            int index = 1;
            int oldCount = Favourites.recentSearches.size();
            int newCount = newRecentSearches.size();
            
            for (int j = 0; j < oldCount && index < newCount; j++) {
                if (Favourites.recentSearches.elementAt(j) != null) {
                    if (!((StopRecord)Favourites.recentSearches.elementAt(j)).text.equals(display))
                        newRecentSearches.setElementAt(Favourites.recentSearches.elementAt(j), index++);
                }
            }
            
            Favourites.recentSearches = newRecentSearches;
            Favourites.saveFavourites();
            
            ItemRegistry.pendingItems.removeAllElements();
            
            StringBuffer request = AppSettings.buildRequestUrl("searchAddress");
            request.append("&c=").append(TextUtil.toAsciiSlug(cityField.getString()))
                .append("&s=").append(TextUtil.toAsciiSlug(streetField.getString())).append("&mode=html");
            String url = request.toString();
            
            MapCanvas.showToastId(36, 5);
            // This form is passed as the callback, so the reply reaches onDataReceived after the
            // map is already current.
            TileDownloader.queueFetch(url, this, 0, 2);
            MapCanvas.instance.setBanner("ładuję dane...");
            
            if (streetField.getString().length() < 3) {
                MapCanvas.showToastId(59, 5);
            }
            else {
                MapCanvas.showToastId(36, 5);
            }
            JaldalioMain.display.setCurrent(MapCanvas.instance);
            
        }
        else if (command == backCommand) {
            JaldalioMain.display.setCurrent(MapCanvas.instance);
        }
    }
    
    /**
     * Compares the new flags with selectedFlags: a box ticked in both is cleared so only the
     * newest stays ticked, a newly ticked box becomes selectedIndex, and an unticked one resets
     * it. Example: entry 0 ticked, user ticks entry 2; flags {true,false,true} against
     * {true,false,false} clear entry 0 and set selectedIndex to 2.
     */
    public final void itemStateChanged(Item item) {
        if (item instanceof ChoiceGroup) {
            ChoiceGroup cg = (ChoiceGroup)item;
            boolean[] flags = new boolean[cg.size()];
            cg.getSelectedFlags(flags);
            if (selectedFlags != flags) {
                for (int i = 0; i < cg.size(); i++) {
                    if (flags[i] && selectedFlags[i]) {
                        flags[i] = false;
                        if (selectedIndex == i)
                            selectedIndex = -1;
                    }
                    else if (flags[i] && !selectedFlags[i]) {
                        selectedIndex = i;
                    }
                    else if (!flags[i] && selectedFlags[i]) {
                        selectedIndex = -1;
                    }
                }
                
                cg.setSelectedFlags(flags);
                selectedFlags = flags;
            }
            
            if (selectedIndex != -1) {
                // Splits at the first ", ": text before it is the street and text after it the
                // city. Example: "Długa, Gdańsk" gives delim 5, street "Długa", city "Gdańsk"; an
                // entry without the separator is a city alone and clears the street.
                String result = cg.getString(selectedIndex);
                int delim = result.indexOf(", ");
                if (delim < 0) {
                    cityField.setString(result);
                    streetField.setString("");
                    JaldalioMain.display.setCurrentItem(cityField);
                }
                else {
                    streetField.setString(result.substring(0, delim));
                    cityField.setString(result.substring(delim + ", ".length()));
                    JaldalioMain.display.setCurrentItem(streetField);
                }
            }
            else {
                // Everything is deselected: restore previous values as
                // a convenience for the user.
                cityField.setString(savedCity);
                streetField.setString(savedStreet);
            }
        }
        else if (item instanceof TextField) {
            // In MIDP, setString by the application does not fire itemStateChanged, so only user
            // edits reach here and the entry copied in by a pick is not saved as typed text.
            savedCity = cityField.getString();
            savedStreet = streetField.getString();
        }
    }
}
