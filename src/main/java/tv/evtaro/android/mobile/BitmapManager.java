/*
 * Thin static wrapper around Universal Image Loader. init must be called with a context before any
 * load, since it configures the shared ImageLoader with memory and disk caching and clears views
 * before loading. Each loader passes the URL through replaceURL, which returns it as given. It
 * then either hands the decoded bitmap to a LoadingListener or displays it straight into an
 * ImageView.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class BitmapManager {

    private static final String TAG = "BitmapManager";

    public interface LoadingListener {
        void onLoadBitmapComplete(Bitmap bmp);
    }

    private static Context context;

    public static void init(Context context) {
        BitmapManager.context = context;
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * The listener is called only on a completed load; only onLoadingComplete is overridden, so
     * failures and cancellations reach no callback.
     */
    public static void loadImageInto(String url, final LoadingListener listener) {
        String imageUrl = replaceURL(url);
        ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onLoadBitmapComplete(loadedImage);
            }
        });
    }

    /**
     * width and height are passed to the loader as an ImageSize target, and the listener is
     * likewise called only on success.
     */
    public static void loadImageInto(String url, int width, int height, final LoadingListener listener) {
        String imageUrl = replaceURL(url);
        ImageLoader.getInstance().loadImage(imageUrl, new ImageSize(width, height), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onLoadBitmapComplete(loadedImage);
            }
        });
    }

    public static void loadBitmap(String url, ImageView imageView) {
        String imageUrl = replaceURL(url);
        // displayImage binds the load to the view, so with resetViewBeforeLoading the view is
        // emptied before the new image arrives.
        ImageLoader.getInstance().displayImage(imageUrl, imageView);
    }

    private static String replaceURL(String url) {
        return url;
    }
}
