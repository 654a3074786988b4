package unnamed;

import Main.PPM;

/**
 * The tool grid opened from the menu: the same BrushCanvas (mode 1) that the editor's left soft
 * key shows, so the chosen tool and its parameters go back to the editor. Building it also
 * displays it.
 */
public final class ToolsCanvas {

    public ToolsCanvas() {
        // The object keeps nothing; the display holds the new BrushCanvas.
        PPM.dsp.setCurrent(new BrushCanvas(PPM.midlet.ins, PPM.midlet.ed.toolNames, 1));
    }
}
