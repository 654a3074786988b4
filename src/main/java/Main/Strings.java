package Main;

import java.io.IOException;
import java.util.Vector;

import unnamed.Utf8Reader;

/**
 * Handles the localised strings.
 * <p>
 * Loads UTF-8 BOM text file named strings_XX.loc (where XX is the language
 * code), storing the strings (separated by LF character in the file).
 */
public final class Strings {

    /**
     * Shared table indexed by line number. Every construction replaces it, so the index meanings
     * depend on the line order of the .loc files.
     */
    public static String[] strings;

    /** Loads strings_XX.loc file using the given language code */
    public Strings(String lang) throws IOException {

        // Read the UTF-8 file with BOM

        Utf8Reader r = new Utf8Reader(2048,this.getClass().getResourceAsStream("/lang/strings_" + lang + ".loc"), false);

        // A missing BOM is reported as IOException so the caller can fall back to another
        // language.
        if (!r.hasBom()) {
            r.close();
            throw new IOException("/lang/strings_" + lang + ".loc is not in UTF-8 BOM");
        }

        int i = 0;

        String s;
        char c;

        Vector strs = new Vector(16, 16); 

        // Each LF ends one entry. A final line without a trailing LF is still kept, and an empty
        // file yields an empty table.
        while (r.available( ) > 0) {
            s = "";
            while (!((c = r.readChar()) == '\n')) {
                s += c;

                if (!(r.available() > 0)) {
                    break;
                }
            }
            strs.addElement(s);
        }

        strings = new String[strs.size()];
        strs.copyInto(strings);
        r.close();
    }
}
