/*
 * Builds two read-only lookup tables once, at class load, that map image and video MIME types to a
 * file extension.
 */
package mylib;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * MIME type to file extension (without the dot). HashMap-backed, so containsKey(null) is false.
 */
public class MyMimeTypeUtils {

    // 画像
    public static final Map<String, String> IMAGE_MAP;
    // 動画
    public static final Map<String, String> VIDEO_MAP;

    static {
        HashMap<String, String> image = new HashMap<String, String>();
        image.put("image/jpeg", "jpg");
        // Several aliases share one extension: image/jpeg, image/jpg and image/pjpeg all give jpg.
        image.put("image/jpg", "jpg");
        image.put("image/pjpeg", "jpg");
        image.put("image/png", "png");
        image.put("image/gif", "gif");
        image.put("image/bmp", "bmp");
        image.put("image/webp", "webp");
        image.put("image/heic", "heic");
        image.put("image/heif", "heif");
        // Wrapped as unmodifiable, so a put on IMAGE_MAP or VIDEO_MAP throws
        // UnsupportedOperationException.
        IMAGE_MAP = Collections.unmodifiableMap(image);

        HashMap<String, String> video = new HashMap<String, String>();
        video.put("video/mp4", "mp4");
        video.put("video/quicktime", "mov");
        video.put("video/3gpp", "3gp");
        video.put("video/3gpp2", "3g2");
        video.put("video/x-msvideo", "avi");
        video.put("video/webm", "webm");
        video.put("video/x-matroska", "mkv");
        video.put("video/mpeg", "mpeg");
        VIDEO_MAP = Collections.unmodifiableMap(video);
    }
}
