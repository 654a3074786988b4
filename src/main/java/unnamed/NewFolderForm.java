/*
 * Builds a one-field form, shows it at once, and then handles its commands. Back restores the
 * previous screen. The create command makes the folder and, on success, drops the path and field
 * references and returns to the previous screen. Failures return early and leave the form on
 * display.
 */
package unnamed;

import Main.PPM;
import Main.ColorSettings;
import Main.DeviceConfig;
import Main.Strings;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Form that asks for a folder name, creates the folder under parentPath and appends the name to
 * ColorSettings.lastPath.
 */
public final class NewFolderForm
  implements CommandListener
{
  private Displayable previousScreen;
  private String parentPath;
  private TextField nameField;
  /**
   * Command type 2 is Command.BACK and type 4 is Command.OK; create has the lower priority number,
   * so it ranks first.
   */
  private Command backCommand = new Command(Strings.strings[4], 2, 3);
  private Command createCommand = new Command(Strings.strings[5], 4, 1);

  private Form form;

  public NewFolderForm(String title, Displayable previous, String path) {
    this.form = new Form(title);
    this.parentPath = path;
    this.previousScreen = previous;

    // The field is prefilled with "NewFolder", takes at most 60 characters, and constraint 0
    // allows any text.
    this.nameField = new TextField("", "NewFolder", 60, 0);
    this.form.append(this.nameField);

    this.form.addCommand(this.backCommand);
    this.form.addCommand(this.createCommand);

    this.form.setCommandListener(this);
    // The constructor shows the form itself, so callers do not need to call setCurrent.
    PPM.dsp.setCurrent(this.form);
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == this.backCommand) {
      PPM.dsp.setCurrent(this.previousScreen);
    }

    // Creation also requires the form title to equal Strings.strings[126], so a form built with
    // any other title responds only to Back.
    if (((c == this.createCommand) || (c == List.SELECT_COMMAND))
      && (d == this.form)
      && (this.form.getTitle().equals(
      Strings.strings[126]))) {
      if (DeviceConfig.platform.equals("Siemens")) {
        String fPath = "file://" + this.parentPath + this.nameField.getString();
        try {
          // This branch opens the path as a FileConnection2 and makes no mkdir call before
          // recording the name.
          FileConnection2 file = (FileConnection2)Connector.open(fPath);
          // lastPath grows only after open (and mkdir) succeed. An IOException skips it and
          // keeps the form up, so the name can be changed or the form left with Back.
          ColorSettings.lastPath += this.nameField.getString() + "/";
          file.close();
        }
        catch (IOException e) {
          return;
        }
      } else {
        String fPath = "file://" + this.parentPath + this.nameField.getString();
        FileConnection file = null;
        try {
          file = (FileConnection)Connector.open(fPath);
          file.mkdir();
          ColorSettings.lastPath += this.nameField.getString() + "/";
          file.close();
        } catch (IOException e) {
          try {
            file.close();
          } catch (Exception e2) {
          }
          return;
        }
      }
      this.parentPath = null;
      this.nameField = null;
      PPM.dsp.setCurrent(this.previousScreen);
    }
  }
}
