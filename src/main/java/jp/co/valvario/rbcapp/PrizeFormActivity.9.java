package jp.co.valvario.rbcapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PrizeFormActivity extends BaseAppCompatActivity {

  private int mWidth;                  /** 幅 */
  private float mDensity;              /** 画素密度 */
  private String mPhotoFilePath;       /** 写真のファイルパス */

  private boolean mIsMovie;            /** 動画かどうか */

  private ImageView mPhotoImg;         /** 写真 */
  private ImageView mPhotoImg2;        /** 写真 */
  private ImageView mPhotoImg3;        /** 写真 */
  private ImageView mPhotoImg4;        /** 写真 */
  private ImageView mPhotoImg5;        /** 写真 */

  private LinearLayout mThumbLayout;   /** サムネイル */
  private LinearLayout mThumbLayout2;  /** サムネイル */
  private LinearLayout mThumbLayout3;  /** サムネイル */
  private LinearLayout mThumbLayout4;  /** サムネイル */
  private LinearLayout mThumbLayout5;  /** サムネイル */

  private LinearLayout mMovieLayout;   /** サムネイル(動画) */
  private ImageView mMovieImg;         /** 写真(動画) */

  private LinearLayout mInputLayout;   /** 画面全体 */
  private LinearLayout mConfirmLayout; /** 確認画面 */
  private LinearLayout mResultLayout;  /** 画面ロック */

  /**
   * 動画分岐
   * @param filePath
   * @param index
   */
  private void reCreateThumb(String filePath, int index) {
    Bitmap bmp = null;
    if (mIsMovie) {
      bmp = ThumbnailUtils.createVideoThumbnail(mPhotoFilePath, MediaStore.Images.Thumbnails.MINI_KIND);

    } else {
      //ファイルの情報を取得
      BitmapFactory.Options options = new BitmapFactory.Options();
      // This reads only the size into outWidth/outHeight, and no pixels are allocated.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(filePath, options);

      //縦横比
      float asspectSize = (float) options.outHeight / (float) options.outWidth;
      //括弧内部が縮小後の最大値
      int outWidth = Math.min((int) Math.ceil(240 * mDensity), mWidth - (int) Math.ceil(20 * mDensity));
      int outHeight = (int) Math.ceil(outWidth * asspectSize);

      // This must be cleared, or the next decodeFile reads only the size and returns no bitmap.
      options.inJustDecodeBounds = false;
      if (options.outWidth > outWidth) {
        //画像の大きさがoutWidthより大きいとき縮小の準備
        options.inSampleSize = (int) Math.floor(options.outWidth / outWidth);
        //画像データを読み込み
        bmp = BitmapFactory.decodeFile(filePath, options);
        // For an unreadable file, show the alert and leave the thumbnails unchanged.
        if (bmp == null) {
          showImageAlertDialog();
          return;
        }
        //リサイズを行う
        bmp = Bitmap.createScaledBitmap(bmp, outWidth, outHeight, false);
      } else {
        bmp = BitmapFactory.decodeFile(filePath, options);
      }
    }

    if (mIsMovie) {
      mMovieImg.setImageBitmap(bmp); //画像をセット
      mMovieLayout.setVisibility(View.VISIBLE);
    } else {
      // An index outside 1 to 5 shows nothing.
      if (index == 1) {
        mPhotoImg.setImageBitmap(bmp); //画像をセット
        mThumbLayout.setVisibility(View.VISIBLE);
      } else if (index == 2) {
        mPhotoImg2.setImageBitmap(bmp); //画像をセット
        mThumbLayout2.setVisibility(View.VISIBLE);
      } else if (index == 3) {
        mPhotoImg3.setImageBitmap(bmp); //画像をセット
        mThumbLayout3.setVisibility(View.VISIBLE);
      } else if (index == 4) {
        mPhotoImg4.setImageBitmap(bmp); //画像をセット
        mThumbLayout4.setVisibility(View.VISIBLE);
      } else if (index == 5) {
        mPhotoImg5.setImageBitmap(bmp); //画像をセット
        mThumbLayout5.setVisibility(View.VISIBLE);
      }
    }
  }


  //端末固有のボタンを画面ロックされているまたは、画面更新中の時に無効化する
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      // While mResultLayout is shown every key-down is consumed, and MENU always is.
      if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU) || mResultLayout.getVisibility() == View.VISIBLE) {
        // MENUボタンを押した時は何もしない
        return true;
      } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        // BACK on the confirm view returns to the input view instead of asking to leave.
        if (mConfirmLayout.getVisibility() == View.VISIBLE) {
          mConfirmLayout.setVisibility(View.GONE);
          mInputLayout.setVisibility(View.VISIBLE);
        } else {
          showBackAlertDialog();
        }
        // キーの押し下げが処理された事を表す為trueを返す
        return true;
      }
    }
    return super.dispatchKeyEvent(event);
  }
  /**
   * 文字列の拡張子を返します
   *
   * @param str 文字列
   * @return 拡張子
   */
  public String getExtension(String str) {
    // "a.tar.gz" gives "gz", and a name without a dot is returned whole.
    String[] array = str.split("\\.");
    return array[array.length - 1];
  }
}
