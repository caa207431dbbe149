/*
 * Loads LCDUI images by resource name and keeps them in one shared table. A cache hit returns at
 * once; otherwise it tries Image.createImage with the name, then reads the bytes through
 * getResourceAsStream and decodes them. Only successful loads are stored, so a failing name is
 * retried on every call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {

    /* GLOBALS */

    public static final ImageCache INSTANCE =
            new ImageCache();

    private final Hashtable cache =
                new Hashtable();


    /* LOAD */

    public final javax.microedition.lcdui.Image
            loadImage(final String resname) {

        // Null or empty names return null without touching the cache.
        if (resname == null || resname.length() == 0 )
            return null;

        if (cache.containsKey(resname)) {
            return (javax.microedition.lcdui.Image)cache.get(resname);
        }

        javax.microedition.lcdui.Image img = null;

        try {                                      //try loading it as a named resource
            img = javax.microedition.lcdui.Image.createImage(resname);
        } catch (final IOException ioErr) {}   //ignore errors

        try {
            InputStream rsStream;
            // This runs only when the first attempt left img null. The buffer is sized by
            // available(); if readFully gets fewer bytes, the swallowed exception leaves img null.
            if (img == null &&                     //fall back to jar resources
                    (rsStream = getClass().getResourceAsStream(
                            resname)) != null) {

                final byte[] imgData = new byte[rsStream.available()];
                new DataInputStream(rsStream).readFully(imgData);
                img = javax.microedition.lcdui.Image.createImage
                        (imgData, 0, imgData.length);
                rsStream.close();
            }
        } catch (final Throwable errImg) {}

        if (img != null) {
            cache.put(resname, img);
        } else {
            System.err.println("Error loading : " + resname);
        }

        return img;
    }
}
