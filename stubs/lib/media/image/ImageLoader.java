// Stand-in for the media library's image loader: it hands on to Glide.
package lib.media.image;

import android.content.Context;

import com.bumptech.glide.Glide;

public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /** Creates Glide's instance with its caches. */
    public void init(Context context) {
        Glide.get(context);
    }
}
