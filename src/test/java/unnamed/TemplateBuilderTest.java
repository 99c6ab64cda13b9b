package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** Page templates: $(key) values, LOOP rows, and ${n} / $[n] strings from a %LNG file. */
public class TemplateBuilderTest {

    @Test
    public void fillsKeysAndRepeatsLoopOncePerRow() {
        // <!--#LOOP … --> marks the part repeated per row; the markers themselves do not appear in
        // the output.
        TemplateBuilder tb = new TemplateBuilder("<b>$(t)</b><!--#LOOP<a href='$(h)'>$(n)</a>-->$(x)");
        tb.put("t", "Menu");
        tb.begin().put("h", "a();").put("n", "One").addRow();
        tb.begin().put("h", "b();").putInt("n", 2).addRow();
        // an unknown key stays visible as written
        assertEquals("<b>Menu</b><a href='a();'>One</a><a href='b();'>2</a>$(x)", tb.toString());
        // after a render, begin() starts a fresh row set
        tb.begin().put("h", "c();").put("n", "Three").addRow();
        assertEquals("<b>Menu</b><a href='c();'>Three</a>$(x)", tb.toString());
    }

    @Test
    public void unclosedPlaceholderStaysLiteralAndEmptyValueLeavesOnlyTheTail() {
        assertEquals("x$[1", new TemplateBuilder("x$[1").toString());
        // An empty value gives empty text, not the literal $(a).
        assertEquals("x", new TemplateBuilder("$(a)x").put("a", "").toString());
    }

    @Test
    public void expandsStringsFromLanguageFileLoadedFromPackageUnnamed() throws Exception {
        // 4 entries, the last 2 public: public id 0 is entry 2, public id 1 is entry 3
        String[] entries = { "Zamknij", "Wybierz", "[$[1]|${1}|$(k)|${7}]", "Menu" };
        // The file is written into the test-classes folder so that it is found as a classpath
        // resource.
        File root = new File(TemplateBuilderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File file = new File(root, "lngtest/t.lng");
        file.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(lngFile(entries, 2));
        fos.close();

        // SessionFacade is reopened on the test file; ResourcesTest reopens /res/pl.lng in its own
        // setup.
        SessionFacade.open("/lngtest/t.lng");
        TemplateBuilder tb = SessionFacade.fetchItem(0);
        tb.put("k", "v");
        // $[1] is raw entry 1, ${1} is public id 1; a missing id stays literal
        assertEquals("[Wybierz|Menu|v|${7}]", tb.toString());
    }

    /** A resource stream may give fewer bytes than asked for in one read: each entry is still read whole. */
    @Test
    public void readsWholeEntriesFromAStreamGivingOneByteAtATime() throws Exception {
        File root = new File(TemplateBuilderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File file = new File(root, "lngtest/short.lng");
        file.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(lngFile(new String[] { "Zamknij", "Wybierz", "Menu" }, 1));
        fos.close();
        LanguageFile lng = new LanguageFile();
        lng.open("/lngtest/short.lng");
        // The private field stream is swapped by reflection, so renaming it breaks this test.
        Field f = LanguageFile.class.getDeclaredField("stream");
        f.setAccessible(true);
        f.set(lng, new DataInputStream(new FilterInputStream((InputStream) f.get(lng)) {
            public int read(byte[] b, int off, int len) throws IOException {
                // At most one byte per read, so a single read call per entry would return only
                // part of it.
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        assertEquals("Wybierz", lng.readString(1));
        // With 3 entries and a last header byte of 1, only the last entry is public: public id 0
        // is entry 2, "Menu".
        assertEquals("Menu", lng.getString(0));
    }

    /** The layout LanguageFile reads: header, index of offsets, then the UTF-8 entries back to back. */
    private static byte[] lngFile(String[] entries, int reserved) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeShort(1);
        d.writeUTF("%LNG");
        d.writeShort(1);
        d.writeUTF("pl");
        d.writeUTF("test");
        d.writeShort(0);
        d.writeShort(entries.length);
        // The count of public entries at the end: public id n is entry length - count + n (with 4
        // and 2, id 0 is entry 2).
        d.writeByte(reserved);
        // entry 0 is read one byte longer than the offset gap, so later offsets are one less
        int pos = 0;
        for (int i = 0; i < entries.length; i++) {
            // For "Zamknij", "Wybierz" and "Menu" (7 and 7 bytes) the offsets written are 0, 6 and
            // 13. Offsets are shorts, so they cannot exceed 65535.
            d.writeShort(i == 0 ? 0 : pos - 1);
            pos += entries[i].getBytes("UTF-8").length;
        }
        for (int i = 0; i < entries.length; i++) {
            // Entries are raw UTF-8 with no length prefix, so only the offsets mark where they
            // end.
            d.write(entries[i].getBytes("UTF-8"));
        }
        d.close();
        return out.toByteArray();
    }
}
