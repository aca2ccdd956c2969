/*
 * Stores bitmaps and strings as files in one directory, keyed by a string such as a URL. Every
 * load and save first passes the key through convertURL, which percent-encodes characters that
 * can't appear in a file name, so a given key always maps to the same file. Loads scan the
 * directory listing for an exact name match and return null when nothing matches. Saves overwrite
 * any file of that name. I/O errors are printed and swallowed, so callers get null or a silent
 * no-op instead of an exception.
 */
package com.ey.apps.android.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class FileCache {
    /**
     * Maps each character that must be escaped in a key to its percent-encoded replacement; filled
     * once in the constructor and read only by convertURL.
     */
    private final HashMap<Character, String> chars = new HashMap<Character, String>();
    private final File cacheDir;

    public FileCache(File cacheDir) {
        chars.put('|', "%7C");
        chars.put(':', "%3A");
        chars.put('\\', "%5C");
        chars.put('/', "%2F");
        chars.put('?', "%3F");
        chars.put('+', "%2B");

        this.cacheDir = cacheDir;
    }

    public Bitmap loadBitmap(final String key) {
        final String convKey = convertURL(key);
        Log.e("loadBitmap", "called");

        File file = null;

        // Linear scan of the listing; the key's encoded form must equal the file name exactly.
        for (File fl : cacheDir.listFiles()) {
            if (fl.getName().equals(convKey)) {
                file = fl;
                break;
            }
        }

        if (file != null) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // Returns null when the bytes can't be decoded as an image, the same result a
                // caller gets for a missing file.
                return BitmapFactory.decodeStream(fis);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if (null != fis) {
                    try {
                        fis.close();
                    }
                    catch (Exception ex) {
                    }
                }
            }
        }

        return null;
    }

    public void saveBitmap(String key, Bitmap b) {
        String convKey = convertURL(key);

        try {
            File file = new File(cacheDir.getAbsolutePath() + "/" + convKey);
            FileOutputStream fos = new FileOutputStream(file.getPath());
            try {
                // Always re-encodes as JPEG at quality 100, whatever the source format was;
                // loadBitmap decodes it back.
                b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            finally {
                fos.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String loadString(String key) {
        String convKey = convertURL(key);

        File file = null;

        for (File fl : cacheDir.listFiles()) {
            if (fl.getName().equals(convKey)) {
                file = fl;
                break;
            }
        }

        if (file != null) {
            FileInputStream s;
            try {
                s = new FileInputStream(file);
                StringBuffer sb = new StringBuffer();

                // Reads in 4 KB chunks until end of stream; if a read fails partway, the text
                // gathered so far is still returned.
                try {
                    byte[] data = new byte[1024 * 4];
                    while (true) {
                        int len = s.read(data);
                        if (len == -1)
                            break;

                        sb.append(new String(data, 0, len));
                    }

                }
                catch (IOException ex) {

                }
                finally {
                    try {
                        s.close();
                    }
                    catch (IOException ex) {

                    }
                }

                return sb.toString();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void saveString(String key, String str) {
        String convKey = convertURL(key);

        try {
            File file = new File(cacheDir.getAbsolutePath() + "/" + convKey);
            FileOutputStream fos = new FileOutputStream(file.getPath());
            try {
                // Encodes with the platform default charset, the same default that loadString uses
                // to decode.
                fos.write(str.getBytes());
            }
            finally {
                fos.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces each mapped character in place and grows length by the extra characters, so the
     * loop reaches the end of the widened buffer. The inserted '%', digits and letters are not map
     * keys, so they are never re-encoded. Example: "a/b" has length 3; the '/' at index 1 becomes
     * "%2F", length rises to 5, and the result is "a%2Fb".
     */
    private String convertURL(String s) {
        StringBuffer out = new StringBuffer(s);

        int length = out.length();
        for (int i = 0; i < length; i++) {
            Character c = out.charAt(i);
            if (chars.containsKey(c)) {
                out.deleteCharAt(i);
                out.insert(i, chars.get(c));
                length += chars.get(c).length() - 1;
            }
        }

        return out.toString();
    }

}
