package app.collections;

import android.graphics.Typeface;
import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The font families that the system has, by name, and their typefaces.
 */
public class FontRepository {

    /**
     * The family and alias names of the system's font configuration (etc/fonts.xml), or, where it
     * cannot be read, the generic families that every Android system has.
     */
    public static ArrayList<String> getFontNames() {
        ArrayList<String> names = new ArrayList<>();
        try (InputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "etc/fonts.xml"))) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = event == XmlPullParser.START_TAG ? parser.getAttributeValue(null, "name") : null;
                if (name != null && !names.contains(name)
                        && ("family".equals(parser.getName()) || "alias".equals(parser.getName()))) {
                    names.add(name);
                }
            }
        } catch (IOException | XmlPullParserException e) {
            names.clear();
        }
        if (names.isEmpty()) {
            Collections.addAll(names, "sans-serif", "serif", "monospace");
        }
        return names;
    }

    /** The typeface of the named family, in its normal style. */
    public static Typeface getTypeface(String name) {
        return Typeface.create(name, Typeface.NORMAL);
    }
}
