// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable). The served library decodes
// in native code built for Android only, so this shows the GIF's first frame, decoded by
// BitmapFactory, without animating. Only the members the app calls.
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        super(null, firstFrame(assets, assetName));
    }

    private static Bitmap firstFrame(AssetManager assets, String assetName) throws IOException {
        InputStream in = assets.open(assetName);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Cannot decode " + assetName);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }

    /**
     * Ignored here; the real GifDrawable sets how many times the animation repeats.
     */
    public void setLoopCount(int loopCount) {
    }

    /** The first frame stays still. */
    public void start() {
    }

    public void recycle() {
        getBitmap().recycle();
    }
}
