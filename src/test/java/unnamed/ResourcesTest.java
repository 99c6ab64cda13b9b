/*
 * Reads the packed language templates and the bitmap fonts back through the app's own readers.
 * setUp opens the language file once for all tests and installs a MicroEmulator device built from
 * a hand-made no-UI context, which fonts need for Image.createImage. The template tests fill
 * entries by number through TemplateBuilder's chained put calls and check the resulting markup.
 * The font tests check glyph coverage and that widths add up per character.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The app's resources read back through its own readers: the packed /res/pl.lng (src/main/lng/pl.txt, packed by
 * src/build/PackLng.java) through SessionFacade, and the fonts /res/fonts/*.bmf (src/build/MakeFonts.java)
 * through BitmapFont.
 */
public class ResourcesTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // Must come before any fetchItem; both template tests read through this one opened file.
        SessionFacade.open("/res/pl.lng");
        // Image.createImage needs a MicroEmulator device: the one Headless uses, without a MIDlet
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return ResourcesTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // Registering this device through DeviceFactory is what lets images be created later
        // without a running MIDlet.
        DeviceFactory.setDevice(DeviceImpl.create(context, ResourcesTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    @Test
    public void templatesComeBackWithParametersFilled() {
        // forward to 13, then back to 6 (the reader reopens the file), with $(key) and $[0] filled
        String details = SessionFacade.fetchItem(13).put("n", "Kino Atlantic").putInt("x", 638793)
                .putInt("y", 485673).put("i", "c12").toString();
        assertTrue(details, details.startsWith("<span bgcolor='#ddddee'><center><b>Kino Atlantic</b></center></span><br>"
                + "<span height='1' bgcolor='#23274c'></span><br>"));
        assertTrue(details, details.contains("href='hide();mapGoto(638793,485673)'"));
        assertTrue(details, details.contains("addToFavourites(\"c12\",\"Kino Atlantic\",638793,485673,poi2:74)"));
        String about = SessionFacade.fetchItem(6).put("ser", "KEY-123").toString();
        // No unfilled $( or $[ placeholder may remain once ser is put.
        assertTrue(about, about.contains("<b>KEY-123</b>") && about.indexOf("$(") < 0 && about.indexOf("$[") < 0);
    }

    @Test
    public void listTemplateRowsAndTheLastEntry() {
        // 27 feeds the rows of 24; 29 is the last entry, read up to the end of the file
        TemplateBuilder list = SessionFacade.fetchItem(24);
        // Entry 27 holds the row names joined by ~; each becomes one row of 24 with its index as
        // i, which shows up as the showWindow argument.
        String[] names = SessionFacade.fetchItem(27).toString().split("~");
        for (int i = 0; i < names.length; i++) {
            list.begin().putInt("i", i).put("prod", names[i]).addRow();
        }
        String html = list.toString();
        assertTrue(html, html.contains("<a href='hide();showWindow(setWapModel,0)' style='bar'> Plus</a><br>"
                + "<a href='hide();showWindow(setWapModel,1)' style='bar'> Orange</a><br>"));
        // Entry 29 runs to the end of the file and entry 30 does not exist, so fetchItem returns
        // null for it.
        assertTrue(SessionFacade.fetchItem(29).toString().endsWith("> Moje miejsca</a><br>"));
        assertNull(SessionFacade.fetchItem(30));
    }

    @Test
    public void fontLoadsAndMeasuresPolishText() {
        BitmapFont font = BitmapFont.getFont("/res/fonts/tahoma11.bmf");
        assertTrue(font.getHeight() > 10);
        String letters = "ąćęłńóśźżĄĆĘŁŃÓŚŹŻ";
        for (int i = 0; i < letters.length(); i++) {
            // A character outside the charset measures 0, so a positive width shows each Polish
            // letter is in the font.
            assertTrue("no glyph for " + letters.charAt(i), font.getCharWidth(letters.charAt(i)) > 0);
        }
        // widths are read per character in charset order: a wide letter measures more than a narrow one
        assertTrue(font.getStringWidth("WWW") > font.getStringWidth("iii"));
        // Nothing is added between characters: the string width is exactly the sum of the three
        // glyph widths.
        assertEquals(font.getCharWidth('S') + font.getCharWidth('z') + font.getCharWidth('ó'), font.getStringWidth("Szó"));
        BitmapFont bold = BitmapFont.getFont("/res/fonts/tahomabold11.bmf");
        // The bold face comes from its own file and must measure wider on the same text.
        assertTrue(bold.getStringWidth("Szukaj adresu") > font.getStringWidth("Szukaj adresu"));
    }
}
