package unnamed;

import Main.PPM;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A form that lets user specify the image export file name.
 */
public final class SaveForm extends Form implements CommandListener {
    /**
     * Screen to return to.
     */
    private Displayable previousScreen;
    /**
     * Save command.
     */
    private Command saveCommand;
    /**
     * Back command.
     */
    private Command backCommand;
    /**
     * Image file name.
     */
    private String fileName;
    /**
     * Text field where user can type the file name.
     */
    private TextField nameField;
    /**
     * Description of this input value.
     */
    private String message = Main.Strings.strings[58];

    public SaveForm(Displayable previousScreen) {
	// The title and the field label both use the same prompt text.
	super(Main.Strings.strings[58]);

	fileName = PPM.midlet.imgname;

	// Create form items and add them to this form.
	nameField = new TextField(message, fileName, 48, TextField.ANY);
	this.previousScreen = previousScreen;
	this.append(nameField);

	// Add soft keys.
	backCommand = new Command(Main.Strings.strings[4], Command.BACK, 3);
	saveCommand = new Command(Main.Strings.strings[5], Command.OK, 1);
	this.addCommand(backCommand);
	this.addCommand(saveCommand);
	setCommandListener(this);
    }

    /**
     * Handles the "Back" and "Save" commands.
     */
    public final void commandAction(Command command, Displayable displayable) {
	if (command == backCommand) {
	    PPM.dsp.setCurrent(previousScreen);
	}

	if (command == saveCommand) {
	    // Load all data.
	    fileName = nameField.getString();

	    // Make sure a name is specified.
	    if (fileName.length() > 0) {
		// Set file extension.
		String extension = null;
		// The extension only takes part in the check for an existing file; formats 3 and 4 both
		// give ".gif".
		switch (Main.ColorSettings.imageFormat) {
		case 0:
		    extension = ".jpg";
		    break;
		case 1:
		    extension = ".bmp";
		    break;
		case 2:
		    extension = ".png";
		    break;
		case 3:
		case 4:
		    extension = ".gif";
		    break;
		}

		// True if the file can be written.
		boolean open;

		// Check for Siemens phone.
		if (Main.DeviceConfig.platform.equals("Siemens")) {
		    open = !FileLoader.exists(Main.ColorSettings.lastPath
			    + fileName + extension);

		    // If the file cannot be written, set an error message.
		    if (!open) {
			// The field's label shows the message.
			message = Main.Strings.strings[59];
			nameField.setLabel(message);
		    } else {
			// A file that could not be written brings back this form with the message.
			if (new ImageExporter(this, fileName).failed) {
			    message = Main.Strings.strings[59];
			    nameField.setLabel(message);
			    PPM.dsp.setCurrent(this);
			}
		    }
		} else {
		    open = !FileUtil.fileExists(Main.ColorSettings.lastPath
			    + fileName + extension);

		    // If the file cannot be written, set an error message.
		    if (!open) {
			message  = Main.Strings.strings[59];
			nameField.setLabel(message);
		    } else {
			// An existing file is never overwritten; a new file is written only when the name is
			// free. A file that could not be written brings back this form with the message.
			if (new ImageSaver(this, fileName, (byte) 0).failed) {
			    message = Main.Strings.strings[59];
			    nameField.setLabel(message);
			    PPM.dsp.setCurrent(this);
			}
		    }
		}
	    }
	}
    }
}
