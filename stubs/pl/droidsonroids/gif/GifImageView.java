// Stand-in for pl.droidsonroids.gif.GifImageView (android-gif-drawable): a plain ImageView that
// can be inflated from XML and shows the drawable it is given.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    /**
     * A GIF named as src in the layout gets plain ImageView handling here, not a GifDrawable as in
     * the real view.
     */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
