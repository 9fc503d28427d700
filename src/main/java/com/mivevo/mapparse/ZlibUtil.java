/*
 * Inflates a zlib-compressed array by filling a 1024-byte buffer repeatedly and appending each
 * chunk to a growing output stream; the private constructor leaves only the static method.
 */
package com.mivevo.mapparse;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Utility methods for dealing with zlib compression. */
public final class ZlibUtil {
    private static final String TAG = ZlibUtil.class.getSimpleName();

    public static final boolean isJellyBeanMr2OrLater = Build.VERSION.SDK_INT >= 18;


    private ZlibUtil() {}

    /**
     * Decompresses the given input into a byte array.
     *
     * @param input The input to decompress.
     * @return The decompressed byte array, or the input itself if decompression fails.
     */
    public static byte[] inflate(byte[] input) {
        // Starts as the input, so that on any failure caught below the original array is returned
        // unchanged.
        byte[] bytes = input;
        Inflater inf = new Inflater();
        inf.reset();
        inf.setInput(input, 0, input.length);
        ByteArrayOutputStream baos = null;
        try {
            // The input length is only the initial capacity; the stream grows as output is
            // written.
            baos = new ByteArrayOutputStream(input.length);
            byte[] buf = new byte[1024];
            while (!inf.finished()) {
                int i = inf.inflate(buf);
                // truncated input, or input that needs a preset dictionary, fails like corrupt data
                if (i == 0 && (inf.needsInput() || inf.needsDictionary())) {
                    throw new DataFormatException("incomplete zlib data");
                }
                baos.write(buf, 0, i);
            }
            bytes = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Frees the inflater's native state; this runs after the finally block on both success and
        // caught failure.
        inf.end();
        return bytes;
    }

}
