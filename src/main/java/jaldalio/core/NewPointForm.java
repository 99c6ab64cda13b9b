package jaldalio.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * This class presents a form for entering the name of a point; the name is
 * stored in the add-favourite event, which is then queued.
 */
public final class NewPointForm extends Form implements CommandListener {
    
    private TextField nameField = new TextField("", "", 20, TextField.ANY);
    
    private Command cancelCommand = new Command(AppSettings.getLocalizedString(48), Command.BACK, 1);
    private Command saveCommand = new Command(AppSettings.getLocalizedString(73), Command.OK, 2);
    
    public NewPointForm() {
        super("");
        append("Nazwa punktu");
        append(nameField);
        
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        
        MapCanvas.showToast(null, 5);
        JaldalioMain.display.setCurrent(this);
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        // The canvas is shown again on both commands.
        JaldalioMain.display.setCurrent(MapCanvas.instance);
        
        if (command == saveCommand) {
            String result = nameField.getString();
            // Quotes and angle brackets become spaces because the name is later placed in HTML and
            // request text.
            result = result.replace('\"', ' ');
            result = result.replace('\'', ' ');
            result = result.replace('<', ' ');
            result = result.replace('>', ' ');
            MapCanvas.eventAddFavourite.setAttribute("name", result);
            
            // Queues the shared event object itself, not a copy, so later changes to it also show
            // in the queued event.
            MapCanvas.eventQueue.addElement(MapCanvas.eventAddFavourite);
        }
        
    }
    
}
