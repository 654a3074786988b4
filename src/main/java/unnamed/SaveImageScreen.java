/*
 * Shows a form asking for a frame delay and a file name, then builds an animated GIF from an image
 * sequence in a folder and writes it into that folder. The constructor fills in the form and
 * displays it. commandAction loads the frames, choosing FileLoader or FileUtil and FileConnection2
 * or FileConnection by DeviceConfig.platform, passes them with the delay to
 * GifEncoder.writeAnimation and returns to the given screen. loadImageStrip goes the other way,
 * decoding a GIF stream and placing its frames side by side in one image.
 */
package unnamed;

import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class SaveImageScreen implements CommandListener
{
    private Command cancelCommand = new Command(Strings.strings[4], Command.BACK, 3);
    private Command saveCommand = new Command(Strings.strings[5], Command.OK, 1);
    private String sourcePath, sourceName;
    private Displayable returnScreen;
    private Form form = new Form(Strings.strings[124]);
    private TextField delayField, nameField;

    /**
     * Puts the form on screen itself, so creating the object is enough to show it. The name field
     * starts with PPM.midlet.imgname.
     */
    public SaveImageScreen(Displayable returnScreen,String sourcePath,String sourceName)
    {
        this.sourcePath = sourcePath;
        this.sourceName = sourceName;
        this.returnScreen = returnScreen;
        // This value becomes the GIF frame delay. NUMERIC with six characters keeps parseInt
        // within int range; Save does nothing while the field is empty, as parseInt would throw.
        delayField = new TextField(Strings.strings[125],"1000",6,TextField.NUMERIC);
        nameField = new TextField(Strings.strings[58],PPM.midlet.imgname,60,TextField.ANY);
        form.append(delayField);
        form.append(nameField);
        form.addCommand(cancelCommand);
        form.addCommand(saveCommand);
        form.setCommandListener(this);
        PPM.dsp.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == cancelCommand)
        {
            PPM.dsp.setCurrent(returnScreen);
        }

        if (command == saveCommand || command == List.SELECT_COMMAND)
        {
            // Only this form's Save acts, and only when the delay field holds at least one
            // character.
            if (displayable == form && delayField.size() > 0)
            {
                int delay = Integer.parseInt(delayField.getString());

                Image[] frames;
                // The extension is taken from the last '.' (character 46) of sourceName, so
                // "frame01.png" gives ".png".
                if (DeviceConfig.platform.equals("Siemens"))
                    frames = FileLoader.loadImageSequence(sourcePath, sourceName.substring(sourceName.lastIndexOf(46)));
                else
                    frames = FileUtil.loadImageSequence(sourcePath, sourceName.substring(sourceName.lastIndexOf(46)));

                try
                {
                    if (DeviceConfig.platform.equals("Siemens"))
                    {
                        // This branch opens the file and writes to it without the exists, delete
                        // and create steps of the other branch.
                        FileConnection2 f = (FileConnection2)(Connector.open("file://" + sourcePath + this.nameField.getString() + ".gif"));

                        GifEncoder encoder = new GifEncoder();
                        encoder.writeAnimation(99, 0, delay, f.openOutputStream(), frames);
                        f.close();
                    }
                    else
                    {
                        FileConnection connection;
                        if ((connection = (FileConnection)Connector.open("file://" + sourcePath +
                                    this.nameField.getString() + ".gif")).exists()) {
                            connection.delete();
                        }

                        connection.create();
                        GifEncoder encoder;
                        (encoder = new GifEncoder()).writeAnimation(99, 0, delay, connection.openOutputStream(), frames);
                        connection.close();
                    }
                }
                catch (IOException e)
                {
                    // The form stays, its name label showing the message of line 59, as SaveForm
                    // does for a name it can't use.
                    nameField.setLabel(Strings.strings[59]);
                    return;
                }

                // Reached once the file was opened and created (GifStreamWriter keeps its own write
                // errors), and the form closes.
                sourcePath = null;
                // The form object still holds both fields; only this object's references are
                // cleared.
                delayField = null;
                nameField = null;
                PPM.dsp.setCurrent(returnScreen);
            }
        }
    }

    /**
     * Example: four 16 x 16 frames give a 64 x 16 strip with frame 2 at x 32. Width and height
     * come from the first frame. The strip is first filled with the key color 254, 0, 253, so
     * areas the frames leave uncovered keep it, and removeColorKey is given that same color. If
     * the strip image cannot be created, null is returned.
     */
    public static Image loadImageStrip(InputStream stream)
    {
        GifDecoder decoder;
        (decoder = new GifDecoder()).decode(stream);
        int frameCount = decoder.getFrameCount();
        Image firstFrame = decoder.getFrame(0);

        Image strip;
        try
        {
            strip = Image.createImage(firstFrame.getWidth() * frameCount, firstFrame.getHeight());
        }
        catch (Exception e)
        {
            return null;
        }

        Graphics graphics;
        (graphics = strip.getGraphics()).setColor(254, 0, 253);
        graphics.fillRect(0, 0, strip.getWidth(), strip.getHeight());

        for (int frame = 0; frame < frameCount; ++frame)
        {
            graphics.drawImage(decoder.getFrame(frame), frame * firstFrame.getWidth(), 0, 20);
        }

        return ImageFilters.removeColorKey(strip, 254, 0, 253, 0, 0, 0, 0);
    }
}
