/*
 * Keeps a list of GpsDevice entries and a selected index in static fields and persists them as one
 * "settings" byte record in a RecordCache. loadSettings and saveSettings read and write the fields
 * in the same order, each calling load on the store first and closing it afterwards. Every
 * exception is caught and dropped, so a failed read leaves whatever fields were already read.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * This class contains various application settings, e.g. GPS device addresses.
 */
public final class SettingsStore {

    private static boolean dirty;
    private static String storeName = "gpssettings";
    /**
     * getSelected indexes entries with this, so it must stay below entries.length.
     */
    private static int selectedIndex = -1; //-1 means none
    private static int count = 0;
    private static GpsDevice[] entries;
    private static RecordCache store;

    public static void loadSettings(boolean noBT) {
        dirty = false;

        try {
            if (store == null) {
                store = new RecordCache(storeName);
            }

            // The stored layout is count, selectedIndex, then for each entry: index, type, name,
            // address, device class.
            store.load();

            byte[] data = store.getBytes("settings");
            if (data != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream input = new DataInputStream(bis);
                // The count and selected index are replaced before entries are read, so they
                // change even if reading an entry fails.
                count = input.readInt();
                selectedIndex = input.readInt();

                // With a count of 0 or less, entries keeps its previous array.
                if (count > 0) {
                    entries = new GpsDevice[count];
                    for (int i = 0; i < count; ++i) {
                        GpsDevice item = new GpsDevice();
                        item.setIndex(input.readInt());
                        item.setType(input.readInt());
                        item.setName(input.readUTF());
                        item.setAddress(input.readUTF());
                        item.setDeviceClass(input.readInt());
                        entries[i] = item;
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            // The store is closed whether or not a "settings" record exists or could be read.
            store.close();
        }
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bos);
            if (entries != null) {
                // The count is taken from the array length so it matches the number of entries
                // written after it.
                count = entries.length;
                output.writeInt(count);
                output.writeInt(selectedIndex);
                for (int i = 0; i < count; ++i) {
                    output.writeInt(entries[i].getIndex());
                    output.writeInt(entries[i].getType());
                    output.writeUTF(entries[i].getName());
                    output.writeUTF(entries[i].getAddress());
                    output.writeInt(entries[i].getDeviceClass());
                }
            } else {
                output.writeInt(0);
            }

            if (store == null) {
                store = new RecordCache(storeName);
            }

            store.load();
            store.putBytes("settings", bos.toByteArray());
            store.close();
        } catch (Exception ex) {
        }
    }

    public static void setSelectedIndex(int selIndex) {
        selectedIndex = selIndex;
    }

    public static GpsDevice getSelected() {
        return ((entries != null) && (selectedIndex >= 0)
                ? entries[selectedIndex]
                : null);
    }

    public static GpsDevice[] getEntries() {
        return entries;
    }

    public static void setEntries(GpsDevice[] devices) {
        entries = devices;
        // Saves at once only when dirty is set; loadSettings clears it.
        if (dirty) {
            saveSettings();
        }
    }
}
