/*
 * Shows a form with free heap as a percentage, total and free heap byte counts, and a text
 * resource whose placeholders are filled from the MIDlet's attributes. The constructor and the
 * reload command both call updateMemoryInfo and then append the same five items in the same order,
 * so both give the same layout. The mode passed in decides where Back and a failed link request
 * go: mode 1 returns to PPM.midlet.ed, mode 2 opens a new EditorScreen, and any other value leaves
 * this form showing.
 */
package unnamed;

import Main.PPM;
import Main.Strings;

import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class AboutForm extends Form implements CommandListener
{
    private int mode;
    /**
     * Rebuilt together by updateMemoryInfo; each ends in a newline so the three lines stack on the
     * form.
     */
    private String memoryText, totalMemoryText, freeMemoryText;
    private Command backCommand = new Command(Strings.strings[4], Command.BACK, 3);
    private Command reloadCommand = new Command(Strings.strings[49], Command.OK, 1);
    private StringItem aboutItem;
    private Command linkCommand = new Command(Strings.strings[121], Command.HELP, 2);
    private Runtime runtime = Runtime.getRuntime();

    public AboutForm(int mode)
    {
        super(Strings.strings[2]);
        // Runs before the appends below so the three memory strings are already filled in when
        // they are added.
        updateMemoryInfo();
        this.mode = mode;
        String text = readLocalizedText("/lang/about");
        aboutItem = new StringItem(null, text);
        append(memoryText);
        append(totalMemoryText);
        append(freeMemoryText);
        append("\n\n\n");
        append(aboutItem);
        addCommand(linkCommand);
        addCommand(reloadCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == backCommand && mode == 1)
        {
            PPM.dsp.setCurrent(PPM.midlet.ed);
        }

        if (command == backCommand && mode == 2)
        {
            PPM.dsp.setCurrent(new EditorScreen((byte)0));
        }

        if (command == reloadCommand)
        {
            // Collection is requested before measuring so the figures count memory freed since the
            // form was built. deleteAll drops the old items first; without it the new items would
            // follow the old ones and everything would show twice.
            System.gc();
            runtime.gc();
            updateMemoryInfo();
            deleteAll();
            String text = readLocalizedText("/lang/about");
            aboutItem = new StringItem(null, text);
            append(memoryText);
            append(totalMemoryText);
            append(freeMemoryText);
            append("\n\n\n");
            append(aboutItem);
        }

        if (command == linkCommand)
        {
            try
            {
                // Only ConnectionNotFoundException is caught; it sends the user to the same place
                // Back would for this mode.
                PPM.midlet.platformRequest("http://developer.example/");
            }
            catch (ConnectionNotFoundException e)
            {
                if (mode == 1)
                {
                    PPM.dsp.setCurrent(PPM.midlet.ed);
                }

                if (mode == 2)
                {
                    PPM.dsp.setCurrent(new EditorScreen((byte)0));
                }
            }
        }
    }

    private String readLocalizedText(String path)
    {
        // Each byte read becomes one character, apart from the placeholder pairs and the range
        // mapped below. Any exception ends the loop, and the text gathered so far is returned.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
        StringBuffer text = new StringBuffer();
        int read = 0;

        try
        {
            while ((read = stream.read()) != -1)
            {
                // "#0" and "#1" stand for the MIDlet name and vendor
                if (read == 35)
                {
                    if ((read = stream.read()) == 48)
                    {
                        text.append(PPM.midlet.getAppProperty("MIDlet-Name"));
                    }
                    else if (read == 49)
                    {
                        text.append(PPM.midlet.getAppProperty("MIDlet-Vendor"));
                    }
                    else
                    {
                        text.append('#');
                    }
                }
                else
                {
                    // Windows-1251 Cyrillic letters to Unicode
                    if ((char)read >= 192 && (char)read <= 255)
                    {
                        // Example: byte 192 becomes 192 + 848 = 1040 and byte 255 becomes 1103;
                        // bytes below 192 keep their own value.
                        read += 848;
                    }

                    text.append((char)read);
                }
            }

            stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return text.toString();
    }

    private void updateMemoryInfo()
    {
        // Long arithmetic, truncated: 512000 bytes free of 2048000 total gives 512000 * 100 /
        // 2048000 = 25, shown as "25%".
        memoryText = Strings.strings[50] + ": "
                + Long.toString((runtime.freeMemory() * 100) / runtime.totalMemory()) + "%\n";
        totalMemoryText = Strings.strings[51] + ": "
                + Long.toString(runtime.totalMemory()) + "\n";
        freeMemoryText = Strings.strings[52] + ": "
                + Long.toString(runtime.freeMemory()) + "\n";
    }
}
