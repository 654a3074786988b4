/*
 * Persists settings as record ID 1 of the "ProPaintMobile" record store, as a fixed sequence of
 * DataOutputStream fields, so both methods must list the fields in the same order and type.
 * loadSettings opens the store and leaves it open. saveSettings writes the record, then closes the
 * store and nulls it, so a save only takes effect after a load, and a second save with no load in
 * between writes nothing. Failures are caught without reporting; a failed read keeps whatever
 * fields were read before it.
 */
package Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ColorState;

public final class Config {

    /**
     * Open between loadSettings and the next saveSettings; null otherwise.
     */
    private static RecordStore store = null;
    /**
     * PPM.destroyApp sets this false before saving, and a false value makes startApp skip the
     * language screen.
     */
    public static boolean showIntro = true;
    public static String language = "en";

    public static void saveSettings() {
        if (store != null) {
            ByteArrayOutputStream buffStream = null;
            DataOutputStream dataStream = null;
            byte[] data = null;
            try {
                buffStream = new ByteArrayOutputStream();
                dataStream = new DataOutputStream(buffStream);
                dataStream.writeBoolean(showIntro);
                dataStream.writeUTF(ColorSettings.lastPath);
                dataStream.writeInt(ColorSettings.cursorColor);
                dataStream.writeInt(ColorSettings.magnifierOpacity);
                dataStream.writeBoolean(ColorSettings.showPreviews);
                dataStream.writeBoolean(ColorSettings.showLoadingScreen);
                dataStream.writeBoolean(ColorState.useAltColor);
                dataStream.writeInt(ColorSettings.magnifierSize);
                dataStream.writeInt(ColorSettings.frameCount);
                dataStream.writeBoolean(ColorSettings.undoEnabled);
                dataStream.writeBoolean(ColorSettings.filterPreview);
                dataStream.writeUTF(language);
                dataStream.writeBoolean(ColorSettings.flatStyle);
                dataStream.writeInt(ColorSettings.cleanupSeconds);
                dataStream.writeBoolean(ColorSettings.coordinatesFromOne);
                dataStream.writeByte(ColorState.strokeStyle);
                dataStream.flush();
                data = buffStream.toByteArray();
                dataStream.close();
                // Replaces record 1; on a store with no record yet this throws
                // InvalidRecordIDException and the add below runs instead.
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                try {
                    // The first record added to a store gets ID 1, so this creates the record that
                    // setRecord and getRecord(1) use from then on.
                    store.addRecord(data, 0, data.length);
                } catch (RecordStoreException ex) {
                }
            } catch (Exception e) {
            }
        }

        // Runs whether or not the write worked; after this, loadSettings has to reopen the store
        // before another save can write.
        if (store != null) {
            try {
                store.closeRecordStore();
                store = null;
            } catch (RecordStoreException ex) {
            }
        }
    }

    public static void loadSettings() {
        try {
            // The true flag creates the store when it does not exist yet.
            store = RecordStore.openRecordStore("ProPaintMobile", true);
        } catch (RecordStoreException ex) {
            store = null;
        }
        if (store != null) {
            try {
                // On first run there is no record 1, so this throws and every field keeps its
                // default; a shorter record stops at the first failed read and keeps the fields
                // read so far.
                DataInputStream is = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                showIntro = is.readBoolean();
                ColorSettings.lastPath = is.readUTF();
                ColorSettings.cursorColor = is.readInt();
                ColorSettings.magnifierOpacity = is.readInt();
                ColorSettings.showPreviews = is.readBoolean();
                ColorSettings.showLoadingScreen = is.readBoolean();
                ColorState.useAltColor = is.readBoolean();
                // The magnifier size is mirrored into ColorState so both copies start out equal.
                ColorState.magnifierSize = ColorSettings.magnifierSize = is.readInt();
                ColorSettings.frameCount = is.readInt();
                ColorSettings.undoEnabled = is.readBoolean();
                ColorSettings.filterPreview = is.readBoolean();
                language = is.readUTF();
                ColorSettings.flatStyle = is.readBoolean();
                ColorSettings.cleanupSeconds = is.readInt();
                ColorSettings.coordinatesFromOne = is.readBoolean();
                ColorState.strokeStyle = is.readByte();
                is.close();
            } catch (Exception e) {
            }
        }
    }
}
