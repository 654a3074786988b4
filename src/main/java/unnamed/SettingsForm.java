package unnamed;

import Main.ColorSettings;
import Main.PPM;
import Main.Strings;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Settings editor. OK copies the fields into the shared settings and returns to the caller. Back
 * opens a new EditorScreen in mode 4 instead.
 */
public final class SettingsForm extends Form implements CommandListener {

    private Image image;
    private Displayable returnTo;
    /**
     * The labels are fixed line numbers of the loaded locale file, so every .loc file must keep
     * those lines in the same positions.
     */
    private Command backCommand = new Command(Strings.strings[4], Command.BACK, 3);

    private Command okCommand = new Command(Strings.strings[5], Command.OK, 1);
    /**
     * The magnifier size field opens with a third of the screen width rather than the current
     * size. Its 3-digit maximum caps the entry at 999.
     */
    private TextField magnifierSizeField = new TextField(Strings.strings[60] + ":", String.valueOf(LabelPainter.getScreenWidth() / 3), 3, TextField.NUMERIC);
    
    private TextField opacityField = new TextField(Strings.strings[61] + ":", String.valueOf(ColorSettings.magnifierOpacity), 2, TextField.NUMERIC);
    
    private TextField frameField = new TextField(Strings.strings[62] + ":", String.valueOf(ColorSettings.frameCount), 2, TextField.NUMERIC);
    
    private TextField colorField = new TextField(Strings.strings[63] + ":", "000000", 6, TextField.ANY);
    
    private TextField cleanupField = new TextField(Strings.strings[122], String.valueOf(ColorSettings.cleanupSeconds), 2, TextField.NUMERIC);
    
    private ChoiceGroup lineStyleGroup = new ChoiceGroup(Strings.strings[64], Choice.EXCLUSIVE);
    
    private ChoiceGroup optionsGroup = new ChoiceGroup("", Choice.MULTIPLE);

    public SettingsForm(Displayable returnTo, Image image) {

        super(Strings.strings[65]);
        this.image = image;
        this.returnTo = returnTo;
        
        lineStyleGroup.append(Strings.strings[95], null);
        lineStyleGroup.append(Strings.strings[96], null);

        optionsGroup.append(Strings.strings[97], null);
        optionsGroup.append(Strings.strings[98], null);
        optionsGroup.append(Strings.strings[99], null);
        optionsGroup.append(Strings.strings[100], null);
        optionsGroup.append(Strings.strings[101], null);
        optionsGroup.append(Strings.strings[120], null);
        optionsGroup.append(Strings.strings[123], null);

        // Checkbox indexes follow the append order above, and commandAction reads them back by the
        // same indexes, so all three lists must change together.
        optionsGroup.setSelectedIndex(0, ColorState.useAltColor);
        optionsGroup.setSelectedIndex(1, ColorSettings.showPreviews);
        optionsGroup.setSelectedIndex(2, ColorSettings.showLoadingScreen);
        optionsGroup.setSelectedIndex(3, ColorSettings.undoEnabled);
        optionsGroup.setSelectedIndex(4, ColorSettings.filterPreview);
        optionsGroup.setSelectedIndex(5, ColorSettings.flatStyle);
        optionsGroup.setSelectedIndex(6, ColorSettings.coordinatesFromOne);

        this.append(lineStyleGroup);

        this.append(magnifierSizeField);
        this.append(opacityField);
        this.append(colorField);
        this.append(cleanupField);
        this.append(optionsGroup);
        this.append(frameField);

        this.addCommand(okCommand);
        this.addCommand(backCommand);

        this.setCommandListener(this);
        // Building the form also displays it immediately.
        PPM.dsp.setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d) {

        if (c == backCommand && d == this) {
            PPM.dsp.setCurrent(new EditorScreen((byte) 4, this, image));
        }
        if ((c == okCommand || c == List.SELECT_COMMAND) && d == this) {
            switch (lineStyleGroup.getSelectedIndex()) {
                case 0:
                    // The radio index maps straight to ColorState.strokeStyle: 0 for the first choice, 1
                    // for the second.
                    ColorState.strokeStyle = 0;
                    break;
                case 1:
                    ColorState.strokeStyle = 1;
                    break;
                default:
                    break;
            }
            // The new magnifier size is written to both copies so they stay equal.
            ColorState.magnifierSize=ColorSettings.magnifierSize=number(magnifierSizeField, ColorState.magnifierSize, 1);

            ColorSettings.magnifierOpacity = number(opacityField, ColorSettings.magnifierOpacity, 0);

            String hex = colorField.getString();
            hex = hex.trim();
            // Six hex digits are packed as 0xRRGGBB, so "FF8000" becomes 0xFF8000. Eight digits
            // are read with the first pair in the top byte; any other length keeps the colour.
            try {
                if (hex.length() == 6) {
                    ColorSettings.cursorColor = Integer.parseInt(hex.substring(0, 2), 16) << 16 | Integer.parseInt(hex.substring(2, 4), 16) << 8 | Integer.parseInt(hex.substring(4, 6), 16);
                } else if (hex.length() == 8) {
                    ColorSettings.cursorColor = Integer.parseInt(hex.substring(0, 2), 16) << 24 | Integer.parseInt(hex.substring(2, 4), 16) << 16 | Integer.parseInt(hex.substring(4, 6), 16) << 8 | Integer.parseInt(hex.substring(6, 8), 16);
                }
            } catch (NumberFormatException e) {
                // A value that is not hex keeps the colour too.
            }
            ColorSettings.cleanupSeconds = number(cleanupField, ColorSettings.cleanupSeconds, 1);
            ColorState.useAltColor = optionsGroup.isSelected(0);
            ColorSettings.showPreviews = optionsGroup.isSelected(1);
            ColorSettings.showLoadingScreen = optionsGroup.isSelected(2);
            ColorSettings.undoEnabled = optionsGroup.isSelected(3);
            ColorSettings.filterPreview = optionsGroup.isSelected(4);
            ColorSettings.flatStyle = optionsGroup.isSelected(5);
            ColorSettings.coordinatesFromOne = optionsGroup.isSelected(6);
            ColorSettings.frameCount = number(frameField, ColorSettings.frameCount, 1);
            // Changing the frame count reallocates the frame array, which discards every existing
            // frame and restarts at index 0; an unchanged count keeps them.
            if (ColorState.undoImages == null || ColorState.undoImages.length != ColorSettings.frameCount) {
                ColorState.undoImages = new Image[ColorSettings.frameCount];
                ColorState.undoIndex = 0;
            }
            PPM.dsp.setCurrent(returnTo);
        }

    }

    /**
     * The number typed in a field. An emptied field, a lone minus sign or a value below min (a
     * magnifier of size 0, no undo frames, a cleanup that never sleeps) keeps the current value.
     */
    private static int number(TextField field, int current, int min) {
        try {
            int value = Integer.parseInt(field.getString());
            return value >= min ? value : current;
        } catch (NumberFormatException e) {
            return current;
        }
    }

}
