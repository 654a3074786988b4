package unnamed;

import Main.ColorSettings;
import Main.PPM;
import Main.Strings;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Text of the text tool. OK stores the text in ColorSettings.text and the font the editor's
 * text tool reads: the system font in a chosen size and style (useSystemFont with systemFont), or
 * one of the loaded .fnt slots (loadedFont). Back cancels the text. Building the form also
 * displays it.
 */
public final class TextInputScreen extends Form implements CommandListener {

    /** System font sizes in the order of the first three font choices. */
    private static final int[] SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

    private Command backCommand = new Command(Strings.strings[4], Command.BACK, 3);
    private Command okCommand = new Command(Strings.strings[5], Command.OK, 1);
    private TextField textField = new TextField(Strings.strings[25], ColorSettings.text, 100, TextField.ANY);
    private ChoiceGroup fontGroup = new ChoiceGroup(Strings.strings[33], Choice.EXCLUSIVE);
    private ChoiceGroup styleGroup = new ChoiceGroup("", Choice.MULTIPLE);
    /** The loaded font behind each choice after the three system sizes. */
    private Layer[] fonts = new Layer[3];

    public TextInputScreen() {
        super(Strings.strings[25]);
        fontGroup.append(Strings.strings[34], null);
        fontGroup.append(Strings.strings[35], null);
        fontGroup.append(Strings.strings[36], null);
        // Medium stays selected unless a loaded font or a saved system size overrides it below.
        fontGroup.setSelectedIndex(1, true);
        Layer[] slots = {ColorSettings.fontSlot1, ColorSettings.fontSlot2, ColorSettings.fontSlot3};
        String[] names = {ColorSettings.fontName1, ColorSettings.fontName2, ColorSettings.fontName3};
        // Empty slots are not offered. The previous choice is shown again.
        for (int i = 0; i < 3; i++) {
            if (slots[i] != null) {
                // Loaded fonts are packed in the order of their non-empty slots, so choice index
                // minus 3 finds the right one even when a slot is empty.
                fonts[fontGroup.size() - 3] = slots[i];
                fontGroup.append(names[i], null);
                // In an EXCLUSIVE group a false selection is ignored, so this only moves the
                // selection onto the slot in use.
                fontGroup.setSelectedIndex(fontGroup.size() - 1, !ColorSettings.useSystemFont && slots[i] == ColorSettings.loadedFont);
            }
        }
        styleGroup.append(Strings.strings[37], null);
        styleGroup.append(Strings.strings[38], null);
        // The previous size and style are shown only while the system font is in use. If no size
        // matches, the selection stays as set above.
        if (ColorSettings.useSystemFont && ColorSettings.systemFont != null) {
            for (int i = 0; i < 3; i++) {
                fontGroup.setSelectedIndex(i, SIZES[i] == ColorSettings.systemFont.getSize());
            }
            styleGroup.setSelectedIndex(0, ColorSettings.systemFont.isBold());
            styleGroup.setSelectedIndex(1, ColorSettings.systemFont.isItalic());
        }

        append(textField);
        append(fontGroup);
        append(styleGroup);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
        PPM.dsp.setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            ColorSettings.text = textField.getString();
            int font = fontGroup.getSelectedIndex();
            ColorSettings.useSystemFont = font < 3;
            if (font < 3) {
                // Neither box ticked gives style 0, the plain style.
                int style = (styleGroup.isSelected(0) ? Font.STYLE_BOLD : 0) | (styleGroup.isSelected(1) ? Font.STYLE_ITALIC : 0);
                ColorSettings.systemFont = Font.getFont(Font.FACE_SYSTEM, style, SIZES[font]);
            } else {
                // systemFont keeps its last value for when a system size is chosen again.
                ColorSettings.loadedFont = fonts[font - 3];
            }
        } else {
            // The editor has already started the text; Back drops it, as keyCancel does.
            PPM.midlet.ed.drawing = false;
        }
        // Both commands return to the editor.
        PPM.dsp.setCurrent(PPM.midlet.ed);
    }
}
