/*
 * Downloads an image on a background thread and shows it in an ImageView. Only the first URL
 * passed to execute is used. A bad URL, an I/O failure or undecodable data yields null, and
 * onPostExecute then leaves the view unchanged. The view is held through a weak reference, so a
 * pending download does not keep it alive.
 */
package mylib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageManager extends AsyncTask<String, Void, Bitmap> {

    private WeakReference<ImageView> image;

    public ImageManager(ImageView image) {
        this.image = new WeakReference<>(image);
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            URL imageUrl = new URL(urls[0]);
            InputStream in = imageUrl.openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (image != null) {
            // Null when the view was garbage-collected before the download finished.
            if (image.get() != null) {
                if (bitmap != null) {
                    image.get().setImageBitmap(bitmap);
                }
            }
        }
    }
}
