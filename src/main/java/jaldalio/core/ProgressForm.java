package jaldalio.core;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import unnamed.RecordCache;

/**
 * Shows the application startup progress.
 */
public final class ProgressForm extends Form {
    
    private Gauge progressGauge;
    private int maxValue;
    private int value = 0;
    private ImageItem splashImage = null;
    
    public ProgressForm(String title, String caption) {
        super(title);
        // At least 1 so the gauge has a valid nonzero maximum.
        this.maxValue = 1;
        
        // Determine max value as the number of cached tile images, which
        // indicates the likely startup time.
        try {
            // Opens the tile cache a second time just to count its records; on failure the maximum
            // stays 1.
            RecordCache cache = new RecordCache("tiles");
            cache.load();
            this.maxValue = cache.getRecordCount();
            // Closed again, or the store stays open and shutdown cannot delete it.
            cache.close();
            if (this.maxValue == 0)
                this.maxValue = 1;
        }
        catch (Exception e) {
        }
        
        // The splash image is skipped in low-memory mode; a missing image is ignored.
        if (!JaldalioMain.lowMemory) {
            // Insert image for the startup page.
            try {
                Image image = Image.createImage("/res/img/dw/splash.png");
                this.splashImage = new ImageItem("", image, ImageItem.LAYOUT_CENTER
                    | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER,
                    "");
                this.append(this.splashImage);
            }
            catch (Exception e) {
            }
        }
        
        progressGauge = new Gauge(caption, false, maxValue, value);
        append(progressGauge);
        JaldalioMain.display.setCurrent(this);
    }
    
    /**
     * The value can pass the maximum if more tiles are registered than counted; setValue is then
     * given a value beyond the gauge maximum.
     */
    public final void advance() {
        progressGauge.setValue(++value);
    }
}
