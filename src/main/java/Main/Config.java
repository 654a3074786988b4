package Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ColorState;

/**
 * Persists settings as one serialized record in the "ProPaintMobile" record store.
 */
public final class Config {

    private static RecordStore store = null;
    public static boolean showIntro = true;
    public static String language = "en";

    /**
     * The write order here is the record format, and loadSettings must read the fields in exactly
     * the same order and with the same types. Add new fields only at the end so older records
     * still read their leading fields.
     */
    public static void saveSettings() {
        if (store != null) {
            ByteArrayOutputStream buffStream = null;
            DataOutputStream dataStream = null;
            byte[] data = null;
            try {
                buffStream = new ByteArrayOutputStream();
                dataStream = new DataOutputStream(buffStream);
                dataStream.writeBoolean(showIntro);
                dataStream.writeUTF(ColorSettings.rootPath);
                dataStream.writeInt(ColorSettings.colorValue);
                dataStream.writeInt(ColorSettings.gridSize);
                dataStream.writeBoolean(ColorSettings.smoothDrawing);
                dataStream.writeBoolean(ColorSettings.showLoadingScreen);
                dataStream.writeBoolean(ColorState.useAltColor);
                dataStream.writeInt(ColorSettings.cacheLimit);
                dataStream.writeInt(ColorSettings.frameCount);
                dataStream.writeBoolean(ColorSettings.showGrid);
                dataStream.writeBoolean(ColorSettings.snapToGrid);
                dataStream.writeUTF(language);
                dataStream.writeBoolean(ColorSettings.invertColors);
                dataStream.writeInt(ColorSettings.maxUndo);
                dataStream.writeBoolean(ColorSettings.fullScreen);
                dataStream.writeByte(ColorState.strokeStyle);
                dataStream.flush();
                data = buffStream.toByteArray();
                dataStream.close();
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                try {
                    store.addRecord(data, 0, data.length);
                } catch (RecordStoreException ex) {
                }
            } catch (Exception e) {
            }
        }

        // The store is closed after every save, so a later save does nothing until loadSettings
        // reopens it.
        if (store != null) {
            try {
                store.closeRecordStore();
                store = null;
            } catch (RecordStoreException ex) {
            }
        }
    }

    /**
     * Opens the store, creating it if needed, and leaves it open for the next save. A missing or
     * short record stops reading at the first failure: fields already read keep their stored
     * values and the rest keep their defaults.
     */
    public static void loadSettings() {
        try {
            store = RecordStore.openRecordStore("ProPaintMobile", true);
        } catch (RecordStoreException ex) {
            store = null;
        }
        if (store != null) {
            try {
                DataInputStream is = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                showIntro = is.readBoolean();
                ColorSettings.rootPath = is.readUTF();
                ColorSettings.colorValue = is.readInt();
                ColorSettings.gridSize = is.readInt();
                ColorSettings.smoothDrawing = is.readBoolean();
                ColorSettings.showLoadingScreen = is.readBoolean();
                ColorState.useAltColor = is.readBoolean();
                // The cache limit is mirrored into ColorState so both copies start out equal.
                ColorState.magnifierSize = ColorSettings.cacheLimit = is.readInt();
                ColorSettings.frameCount = is.readInt();
                ColorSettings.showGrid = is.readBoolean();
                ColorSettings.snapToGrid = is.readBoolean();
                language = is.readUTF();
                ColorSettings.invertColors = is.readBoolean();
                ColorSettings.maxUndo = is.readInt();
                ColorSettings.fullScreen = is.readBoolean();
                ColorState.strokeStyle = is.readByte();
                is.close();
            } catch (Exception e) {
            }
        }
    }
}
