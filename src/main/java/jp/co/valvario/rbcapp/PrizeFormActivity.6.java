package jp.co.valvario.rbcapp;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import mylib.MyMimeTypeUtils;

/**
 * Form screen with up to five photo slots, numbered 1 to 5, or one video, each shown as a
 * thumbnail. It also handles the return from the ad screen (request code 10).
 */
public class PrizeFormActivity extends BaseAppCompatActivity {
    private LinearLayout mInputLayout;
    private LinearLayout mConfirmLayout;
    private ImageView mMovieImg;
    private LinearLayout mMovieLayout;
    private ImageView mPhotoImg;
    private ImageView mPhotoImg2;
    private ImageView mPhotoImg3;
    private ImageView mPhotoImg4;
    private ImageView mPhotoImg5;
    private LinearLayout mThumbLayout;
    private LinearLayout mThumbLayout2;
    private LinearLayout mThumbLayout3;
    private LinearLayout mThumbLayout4;
    private LinearLayout mThumbLayout5;

    /**
     * The field name suffix is the slot number, and no suffix means slot 1. Temp fields hold the
     * path of the cache copy made by saveTempPhoto.
     */
    private String mPhotoFilePath, mPhotoFilePath2, mPhotoFilePath3, mPhotoFilePath4, mPhotoFilePath5;
    private Uri mPhotoFileUri, mPhotoFileUri2, mPhotoFileUri3, mPhotoFileUri4, mPhotoFileUri5;
    private String mPhotoFilePathTemp, mPhotoFilePathTemp2, mPhotoFilePathTemp3, mPhotoFilePathTemp4, mPhotoFilePathTemp5;

    private int mWidth;
    private float mDensity;
    /**
     * The slot (1 to 5) that the next picker result fills. Values outside that range leave every
     * slot unchanged.
     */
    int selectedPhotoButtonNo;
    /**
     * True when the last selection was a video. It decides which view onActivityResult updates.
     */
    private boolean mIsMovie;
    private boolean hasKoukokuFinished;

    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage;

    ActivityResultLauncher<String> mGetPhotoContent;

    ActivityResultLauncher<String> mGetMovieContent;

    /**
     * Copies the file for slot pKind (1 to 5) into the cache directory and records the copy's path
     * in the matching Temp field. Any other pKind returns false and changes nothing. The Temp path
     * is set before the copy, so it stays set even when the copy fails.
     */
    private boolean saveTempPhoto(String strFileName, int pKind) {
        String outputFilePath;
        String inputFilePath;
        if (pKind == 1) {
            // The letter prefix a to e keeps each slot's cache copy apart when the same
            // strFileName is used. The extension comes from the slot's stored name.
            outputFilePath = new StringBuilder().append(getCacheDir().getAbsolutePath()).append("/").append("a").append(strFileName).append(".").append(getExtension(mPhotoFilePath)).toString();
            mPhotoFilePathTemp = outputFilePath;
            inputFilePath = mPhotoFilePath;
        } else if (pKind == 2) {
            outputFilePath = new StringBuilder().append(getCacheDir().getAbsolutePath()).append("/").append("b").append(strFileName).append(".").append(getExtension(mPhotoFilePath2)).toString();
            mPhotoFilePathTemp2 = outputFilePath;
            inputFilePath = mPhotoFilePath2;
        } else if (pKind == 3) {
            outputFilePath = new StringBuilder().append(getCacheDir().getAbsolutePath()).append("/").append("c").append(strFileName).append(".").append(getExtension(mPhotoFilePath3)).toString();
            mPhotoFilePathTemp3 = outputFilePath;
            inputFilePath = mPhotoFilePath3;
        } else if (pKind == 4) {
            outputFilePath = new StringBuilder().append(getCacheDir().getAbsolutePath()).append("/").append("d").append(strFileName).append(".").append(getExtension(mPhotoFilePath4)).toString();
            mPhotoFilePathTemp4 = outputFilePath;
            inputFilePath = mPhotoFilePath4;
        } else if (pKind == 5) {
            outputFilePath = new StringBuilder().append(getCacheDir().getAbsolutePath()).append("/").append("e").append(strFileName).append(".").append(getExtension(mPhotoFilePath5)).toString();
            mPhotoFilePathTemp5 = outputFilePath;
            inputFilePath = mPhotoFilePath5;
        } else {
            return false;
        }

        boolean result = true;
        InputStream in = null;
        ReadableByteChannel srcChannel = null;
        FileOutputStream out = null;
        FileChannel destChannel = null;
        try {
            in = new FileInputStream(inputFilePath);
            srcChannel = Channels.newChannel(in);
            out = new FileOutputStream(outputFilePath);
            destChannel = out.getChannel();

            // flip() limits the write to the bytes just read, and clear() lets the next read fill
            // the buffer from the start.
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            while (srcChannel.read(buffer) != -1) {
                buffer.flip();
                destChannel.write(buffer);
                buffer.clear();
            }
        } catch (FileNotFoundException e) {
            // The finally block still runs and closes whatever was opened before this return.
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            // Every close is tried, even after an earlier one fails. Any close failure turns the
            // result to false.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (srcChannel != null) {
                try {
                    srcChannel.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (destChannel != null) {
                try {
                    destChannel.close();
                } catch (IOException e) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Stores the picked image URI and a name for the slot in selectedPhotoButtonNo, then shows a
     * downscaled thumbnail. A null URI returns after mIsMovie has already been cleared.
     */
    private void selectPhoto(Uri selectImage) {
        mIsMovie = false;
        if (selectImage == null)
            return;

        String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
        Cursor cursor = getContentResolver().query(selectImage, columns, null, null, null);
        cursor.moveToFirst();
        int column_index = cursor.getColumnIndex(columns[0]);
        int column_index_type = cursor.getColumnIndex(columns[1]);
        String mimeType = cursor.getString(column_index_type);
        if (selectedPhotoButtonNo == 1) {
            mPhotoFileUri = selectImage;
            // Known MIME types get the name "default.<ext>", so the extension follows the MIME
            // type rather than the display name.
            if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
                mPhotoFilePath = "default" + "." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
            } else {
                mPhotoFilePath = cursor.getString(column_index);
            }
        } else if (selectedPhotoButtonNo == 2) {
            mPhotoFileUri2 = selectImage;
            if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
                mPhotoFilePath2 = "default" + "." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
            } else {
                mPhotoFilePath2 = cursor.getString(column_index);
            }
        } else if (selectedPhotoButtonNo == 3) {
            mPhotoFileUri3 = selectImage;
            if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
                mPhotoFilePath3 = "default" + "." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
            } else {
                mPhotoFilePath3 = cursor.getString(column_index);
            }
        } else if (selectedPhotoButtonNo == 4) {
            mPhotoFileUri4 = selectImage;
            if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
                mPhotoFilePath4 = "default" + "." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
            } else {
                mPhotoFilePath4 = cursor.getString(column_index);
            }
        } else if (selectedPhotoButtonNo == 5) {
            mPhotoFileUri5 = selectImage;
            if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
                mPhotoFilePath5 = "default" + "." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
            } else {
                mPhotoFilePath5 = cursor.getString(column_index);
            }
        }

        cursor.close();

        // サムネイル表示処理
        try {
            InputStream input = getContentResolver().openInputStream(selectImage);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);

            // Both ratios compare the image to a square box of mWidth - 60 pixels. For example,
            // with mWidth 1080 the box is 1020, and a 4000x3000 image gives ratioX 3.92 and ratioY
            // 2.94.
            float ratioX = (float)options.outWidth / (mWidth - 60);
            float ratioY = (float)options.outHeight / (mWidth - 60);
            Bitmap bmp;

            if (ratioX > (float)2 && ratioY > (float)2) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                float scale;

                if (ratioX > ratioY) {
                    scale = ratioY;
                } else {
                    scale = ratioX;
                }
                // The loop keeps the largest power of two that is no more than the smaller ratio,
                // so both decoded sides stay at least as large as the box. For a scale of 2.94 the
                // loop ends with 2 (4 is too big), decoding 4000x3000 as 2000x1500. Because this
                // branch needs both ratios above 2, at least 2 is always set.
                int inSampleSize = 2;
                for (; inSampleSize <= scale; inSampleSize *= 2) {
                    o.inSampleSize = inSampleSize;
                }
                // The bounds-only decode has consumed the stream, so it is reopened before the
                // real decode.
                input.close();

                input = getContentResolver().openInputStream(selectImage);
                bmp = BitmapFactory.decodeStream(input, null, o);
            } else {
                input.close();
                bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectImage));
            }

            if (selectedPhotoButtonNo == 1) {
                mPhotoImg.setImageBitmap(bmp);
                mThumbLayout.setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 2) {
                mPhotoImg2.setImageBitmap(bmp);
                mThumbLayout2.setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 3) {
                mPhotoImg3.setImageBitmap(bmp);
                mThumbLayout3.setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 4) {
                mPhotoImg4.setImageBitmap(bmp);
                mThumbLayout4.setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 5) {
                mPhotoImg5.setImageBitmap(bmp);
                mThumbLayout5.setVisibility(View.VISIBLE);
            }
        } catch (FileNotFoundException e) {
            Log.e("PrizeFormActivity", e.getMessage());
        } catch (IOException e) {
            Log.e("PrizeFormActivity", e.getMessage());
        }
    }

    /**
     * Stores the picked video in the slot 1 URI and path fields and shows a frame from it as the
     * movie thumbnail. A null URI returns after mIsMovie has already been set.
     */
    private void selectVideo(Uri selectVideo) {
        mIsMovie = true;
        if (selectVideo == null)
            return;

        String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns._ID};
        Cursor cursor = getContentResolver().query(selectVideo, columns, null, null, null);
        cursor.moveToFirst();
        int column_index_id = cursor.getColumnIndex(columns[1]);
        int column_index = cursor.getColumnIndex(columns[0]);
        long movieId = cursor.getLong(column_index_id);
        cursor.getString(column_index);

        // A non-zero _ID is rebuilt as a URI in the MediaStore video collection. An ID of 0 falls
        // back to the URI the picker returned.
        if (movieId != 0)
            mPhotoFileUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, movieId);
        else
            mPhotoFileUri = selectVideo;
        mPhotoFilePath = cursor.getString(column_index);
        cursor.close();

        // The thumbnail box is square, mWidth - 60 pixels on each side.
        int w = mWidth - 60;
        int h = mWidth - 60;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bmp = null;
        try {
            retriever.setDataSource(getApplicationContext(), Uri.parse(mPhotoFileUri.toString()));
            // Takes the sync frame nearest to 1,000,000 microseconds, which is one second into the
            // video.
            bmp = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            int bw = bmp.getWidth();
            int bh = bmp.getHeight();
            Matrix m = new Matrix();
            // Fits the longer side of the frame into the square box and keeps the aspect ratio.
            // With a 1020 box, a 1920x1080 frame becomes 1020x574, and a 1080x1920 frame becomes
            // 574x1020.
            if (bw > bh) {
                h = (int) Math.round(w / (((float)bw / bh)));
            } else {
                w = (int) Math.round(h * (((float)bw / bh)));
            }
            m.postScale((float)w / bw, (float)h / bh);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mMovieImg.setImageBitmap(bmp);
        mMovieLayout.setVisibility(View.VISIBLE);
    }

    /**
     * On API 29 and above the result arrives through mGetMovieContent. Below that it arrives in
     * onActivityResult with request code 4.
     */
    private void pickFilenameFromGalleryMovie() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mGetMovieContent.launch("video/*");
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            // 4: 動画選択
            startActivityForResult(intent, 4);
        }
    }

    /**
     * On API 29 and above the result arrives through mGetPhotoContent. Below that it arrives in
     * onActivityResult with request code 3.
     */
    private void pickPhotoFromGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mGetPhotoContent.launch("image/*");
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // 3: 写真選択
            startActivityForResult(intent, 3);
        }
    }

    /**
     * On API 33 and above the system photo picker is used for images only, and no storage
     * permission is asked for. Below that, READ_EXTERNAL_STORAGE must be granted first. A request
     * made here comes back with code 0.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Context context = getApplicationContext();
            if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)) {
                photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            } else {
                Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
            }
        } else {
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                pickPhotoFromGallery();
            } else {
                // 0: 写真選択のための権限要求
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as from an interrupted request, opens no picker. A denial
        // also does nothing.
        switch (requestCode) {
            case 0: // 写真
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickPhotoFromGallery();
                }
                break;
            case 1: // 動画
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFilenameFromGalleryMovie();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bitmap bitmap = null;

        // 10: 広告画面からの戻り
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                hasKoukokuFinished = true;
                if (mInputLayout.getVisibility() == View.VISIBLE) {
                    afterRecreateByKoukoku();
                }
            }
            else if (resultCode == RESULT_CANCELED) {
                mInputLayout.setVisibility(View.VISIBLE);
                mConfirmLayout.setVisibility(View.GONE);
            }
            return;
        }

        // Only the pre-API 29 picker codes, 3 for photo and 4 for video, are handled past this
        // point.
        if (requestCode != 3 && requestCode != 4) return;
        if (resultCode != RESULT_OK) return;

        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), null);
        } catch (Exception e) {
        }
        if (data == null && bitmap != null && bitmap.getByteCount() == 0)
            return;

        String[] columns = {MediaStore.Images.Media.DATA};
        Cursor cursor = (data == null && bitmap.getByteCount() != 0) ? getContentResolver().query(null, columns, null, null, null)
                : getContentResolver().query(data.getData(), columns, null, null, null);
        cursor.moveToFirst();
        int column_index = cursor.getColumnIndex(columns[0]);
        // A video result always fills the slot 1 path. selectVideo also writes mPhotoFileUri and
        // mPhotoFilePath, so the video and photo slot 1 share these fields.
        if (requestCode == 4) {
            mPhotoFilePath = cursor.getString(column_index);
        } else if (selectedPhotoButtonNo == 1) {
            mPhotoFilePath = cursor.getString(column_index);
        } else if (selectedPhotoButtonNo == 2) {
            mPhotoFilePath2 = cursor.getString(column_index);
        } else if (selectedPhotoButtonNo == 3) {
            mPhotoFilePath3 = cursor.getString(column_index);
        } else if (selectedPhotoButtonNo == 4) {
            mPhotoFilePath4 = cursor.getString(column_index);
        } else if (selectedPhotoButtonNo == 5) {
            mPhotoFilePath5 = cursor.getString(column_index);
        }
        cursor.close();

        if (requestCode == 4) {
            bitmap = ThumbnailUtils.createVideoThumbnail(mPhotoFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
            mIsMovie = true;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            float imgScale = (float)options.outHeight / (float)options.outWidth;

            // The limits are in pixels, derived from dp. With density 3 and mWidth 1080: maxWidth
            // = 720, screen width minus 20dp = 1020, so maxHeight = 720.
            int maxWidth = (int)Math.ceil((240.0f * mDensity));
            int maxHeight = Math.min(maxWidth, mWidth - (int)Math.ceil((20.0f * mDensity)));
            int maxHeight2 = (int)Math.ceil(maxHeight * imgScale);

            options.inJustDecodeBounds = false;

            if (options.outWidth > maxHeight) {
                options.inSampleSize = (int)Math.floor(options.outWidth / maxHeight);

                if (selectedPhotoButtonNo == 1) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath, options);
                } else if (selectedPhotoButtonNo == 2) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath2, options);
                } else if (selectedPhotoButtonNo == 3) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath3, options);
                } else if (selectedPhotoButtonNo == 4) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath4, options);
                } else if (selectedPhotoButtonNo == 5) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath5, options);
                }

                if (bitmap == null) {
                    showImageAlertDialog();
                    return;
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, maxHeight, maxHeight2, false);
            } else {
                if (selectedPhotoButtonNo == 1) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath, options);
                } else if (selectedPhotoButtonNo == 2) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath2, options);
                } else if (selectedPhotoButtonNo == 3) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath3, options);
                } else if (selectedPhotoButtonNo == 4) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath4, options);
                } else if (selectedPhotoButtonNo == 5) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath5, options);
                }

                if (bitmap == null) {
                    showImageAlertDialog();
                    return;
                }
            }

            mIsMovie = false;
        }

        // mIsMovie chooses the movie view or the photo slot. For photos, a selectedPhotoButtonNo
        // outside 1 to 5 shows nothing.
        if (mIsMovie) {
            mMovieImg.setImageBitmap(bitmap);
            mMovieLayout.setVisibility(View.VISIBLE);
        } else {
            if (selectedPhotoButtonNo == 1) {
                mPhotoImg.setImageBitmap(bitmap);
                mThumbLayout.setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 2) {
                mPhotoImg2.setImageBitmap(bitmap);
                mThumbLayout2.setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 3) {
                mPhotoImg3.setImageBitmap(bitmap);
                mThumbLayout3.setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 4) {
                mPhotoImg4.setImageBitmap(bitmap);
                mThumbLayout4.setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 5) {
                mPhotoImg5.setImageBitmap(bitmap);
                mThumbLayout5.setVisibility(View.VISIBLE);
            }
        }
    }

}
