package Main;

/**
 * What the phone is and which key codes it sends. The platform is read once from
 * microedition.platform and reduced to "Siemens" on Siemens phones, the check the file screens
 * make to pick the Siemens file API. The left soft key confirms and the right one goes back; the
 * editor keys sit outside the keypad (digits, star, pound, arrows) on every platform.
 */
public final class DeviceConfig {

    public static final String platform;
    /** The MIDlet-Version attribute, shown in the main menu's top bar. */
    public static final String version = PPM.midlet.getAppProperty("MIDlet-Version");

    public static final int leftSoftKey;
    public static final int rightSoftKey;
    /** Shows the editor's title bar, then toggles its preview. */
    public static final int keyMenu;
    /** Shows the editor's title bar, then opens the editor menu. */
    public static final int keyEdit;
    /** The clear (C) key. */
    public static final int keyUndo = -8;
    /** The back key of Sony Ericsson phones. */
    public static final int keyCancel = -11;
    /** The volume keys. */
    public static final int keyZoomIn = -36;
    public static final int keyZoomOut = -37;

    static {
        // A missing property is treated as an empty name, which takes the default soft keys.
        String p = System.getProperty("microedition.platform");
        if (p == null) {
            p = "";
        }
        String upper = p.toUpperCase();
        // Upper-casing makes the match case-blind, so either a SIE prefix or SIEMENS anywhere in
        // the name marks a Siemens phone.
        if (upper.startsWith("SIE") || upper.indexOf("SIEMENS") >= 0) {
            platform = "Siemens";
            leftSoftKey = -1;
            rightSoftKey = -4;
        } else if (upper.indexOf("MOTO") >= 0) {
            // Apart from Siemens, the platform keeps the full property value.
            platform = p;
            leftSoftKey = -21;
            rightSoftKey = -22;
        } else {
            platform = p;
            leftSoftKey = -6;
            rightSoftKey = -7;
        }
        // The editor's menu and edit keys are the soft keys themselves, so they change with the
        // platform.
        keyMenu = leftSoftKey;
        keyEdit = rightSoftKey;
    }
}
