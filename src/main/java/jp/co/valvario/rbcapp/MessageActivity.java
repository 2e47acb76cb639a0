/*
 * Runs a three-panel message submission form for one program: the input, confirm and result
 * layouts are switched by visibility, and only one is shown at a time. onCreate takes the program
 * id and name from the intent and wires the buttons. It fills the prefecture and city spinners
 * from lists cached in the application model, fetching them first through loadPrefData and then
 * loadCityData when the cache is empty, and restores saved fields from shared preferences. Sending
 * posts the form as JSON through uploadMessageData. When a photo is attached, the id returned by
 * the server names a cached copy that uploadPhoto sends before setCompleted shows the finished
 * state. Photos come from the system photo picker, GetContent or ACTION_PICK, depending on the OS
 * version.
 */
package jp.co.valvario.rbcapp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;

import mylib.CompleteSendDialog;
import mylib.DisplayUtils;
import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.MyMimeTypeUtils;
import mylib.ViewUtils;
import mylib.data.SpStringData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseAppCompatActivity {

	static final String TAG = "MessageActivity";
	static final boolean DEBUG = false;

	/**
	 * Extra keys a caller must put in the launching intent. A missing id leaves mProgramId null,
	 * and the confirm check then reports the program information as unavailable.
	 */
	static final String INTENT_EXTRA_PROGRAM_ID = "program_id";
	static final String INTENT_EXTRA_PROGRAM_NAME = "program_name";

	private ScrollView mScrollView;

	private AutoCompleteTextView mHandleNameText;
	private EditText mZipcodeText;
	private EditText mCityText;
	private EditText mTownText;
	private EditText mRoomText;
	private EditText mMessageText;
	private EditText mRealNameText;
	private EditText mTelText;
	private EditText mMailaddrText;

	private LinearLayout mInputLayout;
	private LinearLayout mConfirmLayout;
	private LinearLayout mResultLayout;

	/**
	 * Screen density and pixel width, captured once in onCreate and used only to size photo
	 * thumbnails.
	 */
	private float mDensity;
	private int mWidth;

	/**
	 * Each entry is a {code, name} pair; the list is replaced by the application model's list
	 * before initSpinner_area reads it.
	 */
	private ArrayList<String[]> mPrefList = new ArrayList<>();
	private Spinner mSpinner_pref;

	/**
	 * Each entry is a {code, name} pair; initSpinner_area reads the first two characters of the
	 * code to filter cities.
	 */
	private ArrayList<String[]> mCityList = new ArrayList<>();
	private Spinner mSpinner_city;

	private String mProgramId;
	private String mProgramName;

	/**
	 * Request code for the ACTION_PICK gallery intent, matched again in onActivityResult.
	 */
	final int REQUEST_SELECT_PHOTO = 3;
	private ImageView mPhotoImg;
	private LinearLayout mThumbLayout;
	/**
	 * Photo marker: null or "" means no photo is attached. On the URI paths it holds "default."
	 * plus a mapped extension or the display name, and is used only for the attached check and
	 * getExtension. On the ACTION_PICK path it is a real file path that is decoded directly.
	 */
	private String mPhotoFilePath = null;
	/**
	 * Content URI of the chosen photo, read on API 29 and above by the confirm preview and by
	 * saveTempPhoto.
	 */
	private Uri mPhotoFileUri = null;
	/**
	 * Cache path written by saveTempPhoto and handed to the background task in uploadPhoto.
	 */
	private String mPhotoFilePathTemp = null;

	private ImageView mPhotoImg_confirm;
	private LinearLayout mThumbLayout_confirm;

	private FirebaseAnalytics mAnalytics;

	ConstraintLayout mAdmobLayout;

	/**
	 * Window focus changes many times; this flag lets onWindowFocusChanged build the ad only on
	 * the first change.
	 */
	private boolean isFirstLayout = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		// Get the Analytics instance
		mAnalytics = FirebaseAnalytics.getInstance(this);

		// Layout holding the ad, which setCompleted makes visible after a successful send.
		mAdmobLayout = this.findViewById(R.id.msg_result_admob_layout);

		DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(this);
		mDensity = metrics.density;
		mWidth = metrics.widthPixels;

		// A null intent shows the server error dialog, whose OK button finishes the activity.
		Intent intent = this.getIntent();
		if (intent != null) {
			mProgramId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_ID);
			mProgramName = intent.getStringExtra(INTENT_EXTRA_PROGRAM_NAME);
			TextView programLabel = this.findViewById(R.id.msg_program_label);
			programLabel.setText(mProgramName);
		} else {
			this.showServerErrorDialog();
		}
		mScrollView = this.findViewById(R.id.msg_scrollview);

		mHandleNameText = this.findViewById(R.id.msg_handle_name_edit);
		mZipcodeText = this.findViewById(R.id.msg_zipcode_edit);
		mCityText = this.findViewById(R.id.msg_city_edit);
		mTownText = this.findViewById(R.id.msg_town_edit);
		mRoomText = this.findViewById(R.id.msg_room_edit);
		mMessageText = this.findViewById(R.id.msg_message_edit);
		mRealNameText = this.findViewById(R.id.msg_real_name_edit);
		mTelText = this.findViewById(R.id.msg_tel_edit);
		mMailaddrText = this.findViewById(R.id.msg_mailaddr_edit);

		mInputLayout = this.findViewById(R.id.msg_input_layout);
		mConfirmLayout = this.findViewById(R.id.msg_confirm_layout);
		mResultLayout = this.findViewById(R.id.msg_result_layout);

		//***** 入力画面に制御を移すための処理 *****//

		//メニューへ戻るボタン
		findViewById(R.id.msg_return_btn).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewUtils.protect(v);
						showBackAlertDialog();
					}
				});

		//次へボタン
		findViewById(R.id.msg_confirm_btn).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewUtils.protect(v);

						//都道府県設定
						String prefname;
						// The prefecture name for the preview is the value of the selected
						// KeyValuePair, while the send handler uses its key.
						KeyValuePair prefpair = (KeyValuePair) mSpinner_pref.getSelectedItem();
						prefname = prefpair.getValue();

						//市区町村設定
						String cityname;
						// The city spinner is visible only while prefecture position 46 is
						// selected (see initSpinner_area); otherwise the free-text city field
						// supplies the name.
						if (mSpinner_city.getVisibility() == View.VISIBLE) {
							KeyValuePair citypair = (KeyValuePair) mSpinner_city.getSelectedItem();
							cityname = citypair.getValue();
						} else {
							cityname = mCityText.getText().toString();
						}

						//町名
						String townname = mTownText.getText().toString();
						//部屋番号
						String room = mRoomText.getText().toString();

						//ハンドルネーム
						String handleName = mHandleNameText.getText().toString();
						//正式名
						String realname = mRealNameText.getText().toString();
						//電話番号
						String tel = mTelText.getText().toString();
						//メールアドレス
						String mailaddr = mMailaddrText.getText().toString();
						//メッセージ
						String message = mMessageText.getText().toString();

						// All failed checks are collected here, joined with CRLF, so one dialog
						// lists every problem. For example, an empty name plus tel "12a" gives two
						// lines.
						StringBuilder errMsg = new StringBuilder();

						//番組がとれているか
						if (StringUtils.isEmptyTrm(mProgramId)) {
							if (errMsg.length() > 0) {
								errMsg.append("\r\n");
							}
							errMsg.append("番組情報の取得に失敗しました。");
						}

						//ハンドルネームのチェック
						if (StringUtils.isEmptyTrm(handleName)) {
							if (errMsg.length() > 0) {
								errMsg.append("\r\n");
							}
							errMsg.append("お名前を入力してください。");
						}

						//電話番号のチェック
						if (StringUtils.isEmptyTrm(tel)) {
							if (errMsg.length() > 0) {
								errMsg.append("\r\n");
							}
							errMsg.append("電話番号を入力してください。");
						} else if (!tel.matches("[0-9-]+")) {
							if (errMsg.length() > 0) {
								errMsg.append("\r\n");
							}
							errMsg.append("電話番号は数字またはハイフンで入力してください。");
						}

						//メールアドレスのチェック
						String[] errArray = new String[1];
						if (!StringUtils.isEmptyTrm(mailaddr)) {
							if (!AppModel.isValidMailAddress(mailaddr, errArray)) {
								if (errMsg.length() > 0) {
									errMsg.append("\r\n");
								}
								errMsg.append(errArray[0]);
							}
						}

						//メッセージのチェック
						if (StringUtils.isEmptyTrm(message)) {
							if (errMsg.length() > 0) {
								errMsg.append("\r\n");
							}
							errMsg.append("メッセージを入力してください。");
						}

						// Any error keeps the input panel and stops before anything in the confirm
						// panel changes.
						if (errMsg.length() > 0) {
							showInputAlertDialog(errMsg.toString());
							return;
						}

						//ここからが確認画面へ遷移

						((TextView) findViewById(R.id.msg_confirm_program)).setText(mProgramName);
						((TextView) findViewById(R.id.msg_confirm_name)).setText(handleName);
						((TextView) findViewById(R.id.msg_confirm_zipcode)).setText(mZipcodeText.getText().toString());
						((TextView) findViewById(R.id.msg_confirm_area)).setText(prefname + cityname + townname + room);
						((TextView) findViewById(R.id.msg_confirm_real_name)).setText(realname);
						((TextView) findViewById(R.id.msg_confirm_tel)).setText(tel);
						((TextView) findViewById(R.id.msg_confirm_mailaddr)).setText(mailaddr);
						((TextView) findViewById(R.id.msg_confirm_message)).setText(message);

						// The first decode reads only the image bounds, so the thumbnail size can
						// be worked out before any pixels are loaded.
						if ((mPhotoFilePath != null) && (!mPhotoFilePath.equals(""))) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							if (Build.VERSION.SDK_INT >= 29) {
								// On API 29+ the photo is read through its content URI, and each
								// decode opens a fresh stream because a decode consumes the stream
								// it reads.
								try (InputStream in = getContentResolver().openInputStream(mPhotoFileUri)) {
									BitmapFactory.decodeStream(in, null, options);
								} catch (IOException e) {
									Log.e(TAG, e.getMessage());
								}
							} else {
								BitmapFactory.decodeFile(mPhotoFilePath, options);
							}
							// Worked sizing at density 3 and 1080 px width: padding ceil(60)=60,
							// so width 1020, capped at ceil(720)=720. A 4000x3000 photo has ratio
							// 0.75 and height ceil(540)=540.
							float imageHeightToWidth = (float) options.outHeight / (float) options.outWidth;
							int imageViewPaddingSize = (int) Math.ceil(20.0f * mDensity);
							int imageViewWidth = mWidth - imageViewPaddingSize;
							imageViewWidth = Math.min((int) Math.ceil(240.0f * mDensity), imageViewWidth);
							int imageViewHeight = (int) Math.ceil(imageViewWidth * imageHeightToWidth);
							// Must be cleared, or the following decode would again return only
							// bounds and no bitmap.
							options.inJustDecodeBounds = false;
							Bitmap bmp = null;
							// Wider images are subsampled; with the example above, inSampleSize is
							// floor(4000/720)=5. Only the pre-29 branch then scales to exactly
							// 720x540, so the API 29+ preview keeps the subsampled size.
							if (options.outWidth > imageViewWidth) {
								options.inSampleSize = (int) Math.floor((double) options.outWidth / (double) imageViewWidth);
								if (Build.VERSION.SDK_INT >= 29) {
									try (InputStream in = getContentResolver().openInputStream(mPhotoFileUri)) {
										bmp = BitmapFactory.decodeStream(in, null, options);
									} catch (IOException e) {
										Log.e(TAG, e.getMessage());
									}
								} else {
									bmp = BitmapFactory.decodeFile(mPhotoFilePath, options);
									if (bmp != null) {
										bmp = Bitmap.createScaledBitmap(bmp, imageViewWidth, imageViewHeight, false);
									}
								}
							} else {
								// Images no wider than the view are decoded at full size. The API
								// 29+ branch passes no options at all.
								if (Build.VERSION.SDK_INT >= 29) {
									try (InputStream in = getContentResolver().openInputStream(mPhotoFileUri)) {
										bmp = BitmapFactory.decodeStream(in, null, null);
									} catch (IOException e) {
										Log.e(TAG, e.getMessage());
									}
								} else {
									bmp = BitmapFactory.decodeFile(mPhotoFilePath, options);
								}
							}
							mPhotoImg_confirm.setImageBitmap(bmp);
							mThumbLayout_confirm.setVisibility(View.VISIBLE);
						}

						// Hides the soft keyboard before swapping panels, when any view holds
						// focus.
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						if (getCurrentFocus() != null) {
							inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}

						Bundle bundle = new Bundle();
						mAnalytics.logEvent("rbc_msg_input_next", bundle);
						accessInfo.callAccessLogApiWithParam("メッセージ投稿入力完了", mProgramId);

						// Input is hidden rather than cleared, so "modify" can return to the same
						// entries; the scroll resets so the confirm panel starts at its top.
						mInputLayout.setVisibility(View.GONE);
						mConfirmLayout.setVisibility(View.VISIBLE);
						mScrollView.scrollTo(0, 0);

						CheckBox checkBox = findViewById(R.id.save_chk);

						// Skips the checkbox's state animation so it shows its current state at
						// once.
						checkBox.jumpDrawablesToCurrentState();
					}
				});

		//修正ボタン
		findViewById(R.id.msg_modify_btn).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewUtils.protect(v);

						Bundle bundle = new Bundle();
						mAnalytics.logEvent("rbc_msg_confirm_edit", bundle);
						accessInfo.callAccessLogApiWithParam("メッセージ投稿修正", mProgramId);

						// Entered values live on in the hidden input views, so nothing needs to be
						// restored here.
						mConfirmLayout.setVisibility(View.GONE);
						mInputLayout.setVisibility(View.VISIBLE);
					}
				});

		//送信ボタン
		findViewById(R.id.msg_fix_btn).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewUtils.protect(v);

						Bundle bundle = new Bundle();
						mAnalytics.logEvent("rbc_msg_confirm_next", bundle);
						accessInfo.callAccessLogApiWithParam("メッセージ投稿送信", mProgramId);

						// An animated sending image is shown in the result panel while the upload
						// runs. Every failure path in the upload callbacks switches back to the
						// confirm panel.
						ImageView resultImage = findViewById(R.id.msg_result_state);
						GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(resultImage);
						Glide.with(MessageActivity.this).
								load(R.raw.sending_img).
								into(imageViewTarget);

						mConfirmLayout.setVisibility(View.GONE);
						mResultLayout.setVisibility(View.VISIBLE);

						// messageData is what the server receives. spData gathers the preference
						// keys that are written only when the save checkbox is ticked.
						JSONObject messageData = new JSONObject();
						SpStringData spData = new SpStringData();
						boolean usePhoto = false;
						try {
							messageData.put("programId", mProgramId);

							//保存：投稿名
							String value = mHandleNameText.getText().toString();
							messageData.put("name", value);
							spData.addPair("CONTRIBUTION_NAME", value);

							//保存：ZIPCODE
							value = mZipcodeText.getText().toString();
							messageData.put("zip", value);
							spData.addPair("ZIP_CODE", value);

							KeyValuePair prefpair;
							//保存：都道府県コード
							prefpair = (KeyValuePair) mSpinner_pref.getSelectedItem();
							messageData.put("prefcode", prefpair.getKey());
							spData.addPair("PREF_CODE", prefpair.getKey());

							//市区町村(テキストボックスとスピナーの場合分け)
							if (mSpinner_city.getVisibility() == View.VISIBLE) {
								KeyValuePair citypair = (KeyValuePair) mSpinner_city.getSelectedItem();
								String citycode = citypair.getKey();
								messageData.put("citycode", citycode);
								spData.addPair("CITY_CODE", citycode);
							} else {
								String city = mCityText.getText().toString();
								messageData.put("citycode", city);
								spData.addPair("CITY", city);
							}

							//保存：町名+部屋番号
							String town = mTownText.getText().toString();
							String room = mRoomText.getText().toString();

							// The server gets town and room as one string, while preferences keep
							// them apart so each field can be restored separately.
							messageData.put("townname", (town + room));
							spData.addPair("TOWN", town);
							spData.addPair("ROOM", room);

							//本名の取得
							value = mRealNameText.getText().toString();
							messageData.put("real_name", value);
							spData.addPair("USER_NAME", value);

							//電話番号の取得
							value = mTelText.getText().toString();
							messageData.put("tel", value);
							spData.addPair("TEL", value);

							//メールアドレスの取得
							value = mMailaddrText.getText().toString();
							messageData.put("mailaddress", value);
							spData.addPair("MAIL", value);

							//メッセージの取得
							value = mMessageText.getText().toString();
							// The message itself is not part of spData; the draft is persisted
							// separately under SAVE_MESSAGE by the save button.
							messageData.put("comment", value);

							//写真送信
							if ((mPhotoFilePath != null) && (!mPhotoFilePath.equals(""))) {
								messageData.put("use_pic", "1");
								usePhoto = true;
							} else {
								messageData.put("use_pic", "0");
								usePhoto = false;
							}

							//RNBID、RNBKEYの取得
							SharedPreferences sp = SpAppPref.getPref(MessageActivity.this);
							// Stored user id and key, sent as empty strings when absent.
							String rnb_id = sp.getString("USER_ID", "");
							String rnb_key = sp.getString("USER_KEY", "");
							messageData.put("rnb_id", rnb_id);
							messageData.put("rnb_key", rnb_key);

							//データの保存
							CheckBox checkBox = findViewById(R.id.save_chk);

							// Unticked, the previously saved profile values stay as they were.
							if (checkBox.isChecked()) {
								spData.apply(sp);
							}

							uploadMessageData(messageData, usePhoto);
						} catch (JSONException e) {
						}
					}
				});

		//出戻りボタン
		findViewById(R.id.msg_result_btn_exit).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewUtils.protect(v);

						// CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the
						// task, finishing the activities above it, this one included.
						Intent intent = new Intent(MessageActivity.this, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				});

		//市区町村リストの取得
		CustomApplication application = (CustomApplication) this.getApplicationContext();
		AppModel model = application.getModel();
		mPrefList = model.getPrefList();

		if (mPrefList != null && mPrefList.size() != 0) {
			//●都道府県と市区町村の設定
			initSpinner_area();

			// Suggestions come from the saved real name and handle name.
			String[] nameList = getNameList();
			ArrayAdapter<String> autocompleteAdapter = new ArrayAdapter<>(this, R.layout.name_list, nameList);
			mHandleNameText.setAdapter(autocompleteAdapter);
			//フォーカス時の強制表示
			mHandleNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						mHandleNameText.showDropDown();
					}
				}
			});

			// The editor is kept for the save-message button below.
			final SharedPreferences sp = SpAppPref.getPref(this);
			final SharedPreferences.Editor editor = sp.edit();

			//●読み込み

			//ZipCode
			String zip;
			// Each saved value is restored only when non-empty, so empty keys leave the layout's
			// defaults in place.
			zip = sp.getString("ZIP_CODE", "");
			if (!zip.equals("")) {
				mZipcodeText.setText(zip);
			}

			//町名
			String town;
			town = sp.getString("TOWN", "");
			if (!town.equals("")) {
				mTownText.setText(town);
			}

			//部屋番号
			String room;
			room = sp.getString("ROOM", "");
			if (!room.equals("")) {
				mRoomText.setText(room);
			}

			//本名
			String name;
			name = sp.getString("USER_NAME", "");
			if (!name.equals("")) {
				mRealNameText.setText(name);
			}

			//投稿名
			String contributionName;
			contributionName = sp.getString("CONTRIBUTION_NAME", "");
			if (!contributionName.equals("")) {
				mHandleNameText.setText(contributionName);
			}

			//メールアドレス
			String mail;
			mail = sp.getString("MAIL", "");
			if (!mail.equals("")) {
				mMailaddrText.setText(mail);
			}

			//電話番号
			String tel;
			tel = sp.getString("TEL", "");
			if (!tel.equals("")) {
				mTelText.setText(tel);
			}

			//メッセージ
			String saveMessage;
			// Draft saved by the save button; setCompleted removes it after a successful send.
			saveMessage = sp.getString("SAVE_MESSAGE", "");
			if (!saveMessage.equals("")) {
				mMessageText.setText(saveMessage);
			}

			//▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼メッセージ保存▼▼▼▼▼▼▼▼▼▼▼
			findViewById(R.id.msg_save).
					setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ViewUtils.protect(v);

							String message = mMessageText.getText().toString();
							// apply writes asynchronously, so the dialog appears without waiting
							// for the write.
							editor.putString("SAVE_MESSAGE", message);
							editor.apply();
							showSaveMessageDialog();
						}
					});
			//▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲配信メッセージ保存▲▲▲▲▲▲▲▲▲▲▲▲▲▲

			// 画像操作系
			mPhotoImg = this.findViewById(R.id.msg_image);
			mThumbLayout = this.findViewById(R.id.msg_thumb_layout);

			//▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼写真選択を押したときの処理▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼
			findViewById(R.id.msg_btn_photo_select).
					setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ViewUtils.protect(v);

							checkStoragePermission();
						}
					});
			//▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲写真選択を押したときの処理▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲

			mPhotoImg_confirm = this.findViewById(R.id.msg_confirm_photo_image);
			mThumbLayout_confirm = this.findViewById(R.id.msg_confirm_photo_thumb_layout);
		} else {
			// The chain continues in loadPrefData, then loadCityData, which performs the setup of
			// the branch above.
			loadPrefData();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Views have real widths only after the first layout, so ad sizing waits for window focus
		// and then runs once.
		if (isFirstLayout == false) {
			return;
		}

		isFirstLayout = false;

		FrameLayout adContainerView = this.findViewById(R.id.msg_result_admob_parent);

		AdView adView = new AdView(this);
		adView.setAdUnitId(getString(R.string.admob_app_unit_message));
		View inputLayout = this.findViewById(R.id.msg_input_layout);

		float density = getResources().getDisplayMetrics().density;
		// Ad width in dp is the input layout width minus 20 dp. At 1080 px and density 3 that is
		// 360-20=340, and the height at the 300:250 ratio is (int)(250*340/300)=283.
		float adWidth = inputLayout.getWidth() / density - 20.0F;
		adView.setAdSize(new AdSize((int) adWidth, (int) (250.0 * adWidth / 300.0)));
		adContainerView.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	//サーバーエラーダイアログ表示
	private void showServerErrorDialog() {
		// Used when the program or the area lists cannot be obtained; OK finishes the activity,
		// since the form cannot work without them.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_error);
		builder.setMessage(R.string.msg_network_ng);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.create().show();
	}

	//入力エラーダイアログ表示
	private void showInputAlertDialog(String errMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(errMsg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	//名前取得
	private String[] getNameList() {

		// Counts the non-empty names first to size the array exactly, then fills it with the real
		// name before the handle name. Both set gives length 2, neither gives an empty array, and
		// equal names appear twice.
		final SharedPreferences prefs = SpAppPref.getPref(this);
		String userName = prefs.getString("USER_NAME", "");
		String contributionName = prefs.getString("CONTRIBUTION_NAME", "");

		int i = 0;
		if (!userName.equals("") && !contributionName.equals("")) {
			i = 2;
		} else if (!userName.equals("")) {
			i = 1;
		} else if (!contributionName.equals("")) {
			i = 1;
		}

		String[] nameList = new String[i];
		int j = 0;

		if (!userName.equals("")) {
			nameList[j] = userName;
			j++;
		}
		if (!contributionName.equals("")) {
			nameList[j] = contributionName;
			j++;
		}
		return nameList;
	}

	//都道府県を再度読み込む
	private void loadPrefData() {
		// Fetches the prefecture list off the main thread; an IOException yields null, which
		// onPostExecute turns into the server error dialog.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String json = null;

				HttpManager httpManager = new HttpManager();
				String url = SpAppURL.GET_PREF_LIST;
				try {
					json = httpManager.doGet(url);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				return json;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					showServerErrorDialog();
					return;
				}

				try {
					// Entries with an empty or missing prefcode are skipped. The result is stored
					// in the model so later openings of this screen skip the fetch.
					JSONArray jsonArray = new JSONArray(result);
					ArrayList<String[]> prefList = new ArrayList<>();
					int pref_count = jsonArray.length();
					for (int i = 0; i < pref_count; i++) {
						JSONObject prefObj = (JSONObject) jsonArray.get(i);
						String prefCode = JSONUtils.optString(prefObj, "prefcode", "");
						if (!prefCode.equals("")) {
							String prefName = JSONUtils.optString(prefObj, "prefname", "");
							prefList.add(new String[]{prefCode, prefName});
						}
					}
					CustomApplication application = (CustomApplication) getApplicationContext();
					AppModel model = application.getModel();
					model.setPrefList(prefList);

					// Called only after the prefecture list is stored, so initSpinner_area in
					// loadCityData sees both lists.
					loadCityData();
				} catch (JSONException e) {
					showServerErrorDialog();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Second step of the fetch chain: stores the city list, then performs the same spinner,
	 * suggestion, restore and button setup as onCreate.
	 */
	private void loadCityData() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String json = null;

				HttpManager httpManager = new HttpManager();
				String url = SpAppURL.GET_CITY_LIST;
				try {
					json = httpManager.doGet(url);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				return json;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					showServerErrorDialog();
					return;
				}

				try {
					JSONArray jsonArray = new JSONArray(result);
					ArrayList<String[]> cityList = new ArrayList<>();
					int city_count = jsonArray.length();
					for (int i = 0; i < city_count; i++) {
						JSONObject cityObj = (JSONObject) jsonArray.get(i);
						String cityCode = JSONUtils.optString(cityObj, "citycode", "");
						if (!cityCode.equals("")) {
							String cityName = JSONUtils.optString(cityObj, "cityname", "");
							cityList.add(new String[]{cityCode, cityName});
						}
					}
					CustomApplication application = (CustomApplication) getApplicationContext();
					AppModel model = application.getModel();
					model.setCityList(cityList);

					// Re-read from the model because loadPrefData stored the new list there, not
					// in this field.
					mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();

					if (mPrefList != null && mPrefList.size() != 0) {
						//●都道府県と市区町村の設定
						initSpinner_area();

						String[] nameList = getNameList();
						ArrayAdapter<String> autocompleteAdapter = new ArrayAdapter<>(MessageActivity.this, R.layout.name_list, nameList);
						mHandleNameText.setAdapter(autocompleteAdapter);
						//フォーカス時の強制表示
						mHandleNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									mHandleNameText.showDropDown();
								}
							}
						});

						final SharedPreferences sp = SpAppPref.getPref(MessageActivity.this);
						final SharedPreferences.Editor editor = sp.edit();

						//●読み込み

						//ZipCode
						String zip;
						zip = sp.getString("ZIP_CODE", "");
						if (!zip.equals("")) {
							mZipcodeText.setText(zip);
						}

						//町名
						String town;
						town = sp.getString("TOWN", "");
						if (!town.equals("")) {
							mTownText.setText(town);
						}

						//部屋番号
						String room;
						room = sp.getString("ROOM", "");
						if (!room.equals("")) {
							mRoomText.setText(room);
						}

						//本名
						String name;
						name = sp.getString("USER_NAME", "");
						if (!name.equals("")) {
							mRealNameText.setText(name);
						}

						//投稿名・メールアドレス・電話番号
						if (!sp.getString("CONTRIBUTION_NAME", "").equals("")) mHandleNameText.setText(sp.getString("CONTRIBUTION_NAME", ""));
						if (!sp.getString("MAIL", "").equals("")) mMailaddrText.setText(sp.getString("MAIL", ""));
						if (!sp.getString("TEL", "").equals("")) mTelText.setText(sp.getString("TEL", ""));

						//メッセージ
						String saveMessage;
						saveMessage = sp.getString("SAVE_MESSAGE", "");
						if (!saveMessage.equals("")) {
							mMessageText.setText(saveMessage);
						}

						//▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼メッセージ保存▼▼▼▼▼▼▼▼▼▼▼
						findViewById(R.id.msg_save).
								setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ViewUtils.protect(v);

										String message = mMessageText.getText().toString();
										editor.putString("SAVE_MESSAGE", message);
										editor.apply();
										showSaveMessageDialog();
									}
								});
						//▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲配信メッセージ保存▲▲▲▲▲▲▲▲▲▲▲▲▲▲

						// 画像操作系
						mPhotoImg = findViewById(R.id.msg_image);
						mThumbLayout = findViewById(R.id.msg_thumb_layout);

						//▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼写真選択を押したときの処理▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼▼
						findViewById(R.id.msg_btn_photo_select).
								setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ViewUtils.protect(v);

										checkStoragePermission();
									}
								});
						//▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲写真選択を押したときの処理▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲▲

						mPhotoImg_confirm = findViewById(R.id.msg_confirm_photo_image);
						mThumbLayout_confirm = findViewById(R.id.msg_confirm_photo_thumb_layout);

					} else {
						// An empty prefecture list leaves no way to choose an area, so the screen
						// ends through the error dialog.
						showServerErrorDialog();
					}
				} catch (JSONException e) {
					showServerErrorDialog();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * On API 33+ the photo picker needs no storage permission; devices without it get a toast and
	 * no photo. Below 33, READ_EXTERNAL_STORAGE is required, and a request with code 0 continues
	 * in onRequestPermissionsResult.
	 */
	private void checkStoragePermission() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {
				photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
			} else {
				Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
			}
		} else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				pickPhotoFromGallery();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Code 0 matches the request in checkStoragePermission; a denial does nothing, so the user
		// can tap the button again.
		if (requestCode == 0) {
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickPhotoFromGallery();
			}
		}
	}

	/**
	 * Registered as a field initializer because launchers must be registered before the activity
	 * starts. The uri is null when the picker is closed without a choice, and selectPhoto ignores
	 * that.
	 */
	ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage = registerForActivityResult(
			new ActivityResultContracts.PickVisualMedia(),
			// Callback is invoked after the user selects media items or closes the
			// photo picker.
			uri -> {
				selectPhoto(uri);
			});

	/**
	 * Records the URI, then sets the photo marker from the MIME type when
	 * MyMimeTypeUtils.IMAGE_MAP knows it, otherwise from the display name. Only the extension
	 * matters later, for the cached upload copy.
	 */
	private void selectPhoto(Uri uri) {
		if (uri != null) {
			mPhotoFileUri = uri;
			String[] projection = {
					MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE
			};
			Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
			cursor.moveToFirst();
			int displayNameIndex = cursor.getColumnIndex(projection[0]);
			String mimeType = cursor.getString(cursor.getColumnIndex(projection[1]));
			if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
				mPhotoFilePath = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
			} else {
				mPhotoFilePath = cursor.getString(displayNameIndex);
			}
			cursor.close();

			// Bounds are read first; the stream is then closed and reopened because the bounds
			// pass consumed it.
			try {
				InputStream inputStream = getContentResolver().openInputStream(uri);

				Bitmap bmp;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(inputStream, null, options);
				float imageHeightToWidth = (float) options.outHeight / (float) options.outWidth;
				int imageViewPaddingSize = (int) Math.ceil(20.0f * mDensity);
				int imageViewWidth = mWidth - imageViewPaddingSize;
				imageViewWidth = Math.min((int) Math.ceil(240.0f * mDensity), imageViewWidth);
				int imageViewHeight = (int) Math.ceil(imageViewWidth * imageHeightToWidth);
				options.inJustDecodeBounds = false;
				// Same sizing as the confirm preview: wider images are subsampled and then scaled
				// to exactly the view width and the ratio-derived height; narrower ones are
				// decoded as they are.
				if (options.outWidth > imageViewWidth) {
					int inSampleSize = (int) Math.floor((double) options.outWidth / (double) imageViewWidth);
					options = new BitmapFactory.Options();
					options.inSampleSize = inSampleSize;
					inputStream.close();
					inputStream = getContentResolver().openInputStream(uri);
					bmp = BitmapFactory.decodeStream(inputStream, null, options);
					inputStream.close();
					if (bmp == null) {
						showImageAlertDialog();
						return;
					}
					bmp = Bitmap.createScaledBitmap(bmp, imageViewWidth, imageViewHeight, false);
				} else {
					inputStream.close();
					inputStream = getContentResolver().openInputStream(uri);
					bmp = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					if (bmp == null) {
						showImageAlertDialog();
						return;
					}
				}

				// Showing the thumbnail layout is the only visible sign in the input panel that a
				// photo is attached.
				mPhotoImg.setImageBitmap(bmp);
				mThumbLayout.setVisibility(View.VISIBLE);
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Used on API 29 to 32, since pickPhotoFromGallery is reached only below API 33 and below 29
	 * it uses ACTION_PICK instead.
	 */
	ActivityResultLauncher<String> mGetPhotoContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
			new ActivityResultCallback<Uri>() {
				@Override
				public void onActivityResult(Uri uri) {
					selectPhoto(uri);
				}
			});

	/**
	 * Called only on the pre-33 path after the storage permission is granted.
	 */
	private void pickPhotoFromGallery() {

		if (Build.VERSION.SDK_INT >= 29) {
			mGetPhotoContent.launch("image/*");
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_SELECT_PHOTO);
		}
	}

	/**
	 * Handles only the ACTION_PICK result. It stores a filesystem path from the DATA column, which
	 * the confirm preview and saveTempPhoto read directly below API 29; mPhotoFileUri is not set
	 * here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SELECT_PHOTO) {
			Cursor cursor;
			Bitmap bmp;
			Bitmap result = null;
			try {
				result = MediaStore.Images.Media.getBitmap(this.getContentResolver(), null);
			} catch (Exception e) {
			}

			// A cancelled pick leaves the previous photo, if any, in place.
			if (resultCode == RESULT_OK) {
				if ((data == null) && (result != null) && (result.getByteCount() == 0)) {
					return;
				}

				if ((data == null) && (result.getByteCount() != 0)) {
					cursor = getContentResolver().query(null, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
				} else {
					Uri uri = data.getData();
					cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
				}
				cursor.moveToFirst();
				mPhotoFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
				cursor.close();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mPhotoFilePath, options);
				float imageHeightToWidth = (float) options.outHeight / (float) options.outWidth;
				int imageViewPaddingSize = (int) Math.ceil(20.0f * mDensity);
				int imageViewWidth = mWidth - imageViewPaddingSize;
				imageViewWidth = Math.min((int) Math.ceil(240.0f * mDensity), imageViewWidth);
				int imageViewHeight = (int) Math.ceil(imageViewWidth * imageHeightToWidth);
				options.inJustDecodeBounds = false;
				// Same thumbnail sizing and decode rule as in selectPhoto, but read from the file
				// path.
				if (options.outWidth > imageViewWidth) {
					options.inSampleSize = (int) Math.floor((double) options.outWidth / (double) imageViewWidth);
					bmp = BitmapFactory.decodeFile(mPhotoFilePath, options);
					if (bmp == null) {
						showImageAlertDialog();
						return;
					}
					bmp = Bitmap.createScaledBitmap(bmp, imageViewWidth, imageViewHeight, false);
				} else {
					bmp = BitmapFactory.decodeFile(mPhotoFilePath, options);
					if (bmp == null) {
						showImageAlertDialog();
						return;
					}
				}
				mPhotoImg.setImageBitmap(bmp);
				mThumbLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showSendErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_error);
		builder.setMessage("メッセージの送信に失敗しました。");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/**
	 * Sends the JSON as an uploaded file named messageData.txt in field "CT". A responseCode of
	 * "0" is success, and with a photo the "detail" field must hold the submit id. Any failure
	 * returns to the confirm panel with an error dialog so the user can resend.
	 */
	private void uploadMessageData(JSONObject messageData, final boolean use_pic) {
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				String json = null;

				HttpManager httpManager = new HttpManager();
				String url = SpAppURL.MSG_SEND_MESSAGE;
				try {
					json = httpManager.doFileUpload(url, "CT", "messageData.txt", params[0].getBytes());
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				return json;
			}

			@Override
			protected void onPostExecute(String result) {
				// Null means the request failed with an IOException in doInBackground.
				if (result == null) {
					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);
					showSendErrorDialog();
					return;
				}

				try {
					JSONObject messageReqObj = new JSONObject(result);
					String responseCode = JSONUtils.optString(messageReqObj, "responseCode");
					if (!responseCode.equals("0")) {
						mConfirmLayout.setVisibility(View.VISIBLE);
						mResultLayout.setVisibility(View.GONE);
						showSendErrorDialog();
						return;
					}
					// Text and photo are two requests: the photo is sent only after the text
					// succeeds, and completion waits for both.
					if (use_pic) {
						String submit_id = JSONUtils.optString(messageReqObj, "detail");
						if (submit_id.equals("")) {
							mConfirmLayout.setVisibility(View.VISIBLE);
							mResultLayout.setVisibility(View.GONE);
							showSendErrorDialog();
							return;
						}
						uploadPhoto(submit_id);
					} else {
						setCompleted();
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);
					showSendErrorDialog();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, messageData.toString());
	}

	/**
	 * Final success step, reached from either upload path. It records points with type "4", logs
	 * the send, switches the result panel to its completed images and text, shows the ad and exit
	 * button, and deletes the draft.
	 */
	private void setCompleted() {
		MessageActivity.super.callPointAddApiWithType("4", mProgramId);

		Bundle bundle = new Bundle();
		mAnalytics.logEvent("rbc_msg_end", bundle);
		accessInfo.callAccessLogApiWithParam("メッセージ投稿完了", mProgramId);

		((TextView) findViewById(R.id.msg_result_top)).
				setText(R.string.msg_end_top2);
		((ImageView) findViewById(R.id.msg_result_state)).
				setImageResource(R.drawable.send_complete);
		((TextView) findViewById(R.id.msg_result_note)).
				setText(R.string.msg_end_2);

		mAdmobLayout.setVisibility(View.VISIBLE);

		CompleteSendDialog.MessageCompleteDialog(this).show();

		findViewById(R.id.msg_result_btn_exit).
				setVisibility(View.VISIBLE);

		//保存データの削除
		final SharedPreferences sp = SpAppPref.getPref(this);
		final SharedPreferences.Editor editor = sp.edit();
		// The draft is removed only after success, so a failed send keeps it for the next try.
		editor.remove("SAVE_MESSAGE");
		editor.apply();
	}

	/**
	 * The photo is copied to the cache as <submitId>.<extension>, e.g. id "123" with "photo.jpeg"
	 * gives ".../123.jpeg", and that path is uploaded. A failed copy ends the send as a failure
	 * before any request is made.
	 */
	private void uploadPhoto(String submitId) {
		if (!saveTempPhoto(submitId)) {
			mConfirmLayout.setVisibility(View.VISIBLE);
			mResultLayout.setVisibility(View.GONE);
			showSendErrorDialog();
			return;
		}
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				String json = null;

				HttpManager httpManager = new HttpManager();
				String url = SpAppURL.MSG_UPLOAD_PIC;
				try {
					json = httpManager.doFileUpload(url, "picture", params[0]);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				return json;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);
					showSendErrorDialog();
					return;
				}

				try {
					// The photo response is a JSON array; an empty array or a first element whose
					// responseCode is not "0" counts as failure.
					JSONArray imageReqObj = new JSONArray(result);
					if (imageReqObj.length() == 0) {
						mConfirmLayout.setVisibility(View.VISIBLE);
						mResultLayout.setVisibility(View.GONE);
						showSendErrorDialog();
						return;
					}
					JSONObject responseobj = (JSONObject) imageReqObj.get(0);
					String responseCode = JSONUtils.optString(responseobj, "responseCode");
					if (!responseCode.equals("0")) {
						mConfirmLayout.setVisibility(View.VISIBLE);
						mResultLayout.setVisibility(View.GONE);
						showSendErrorDialog();
						return;
					}
					setCompleted();
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);
					showSendErrorDialog();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPhotoFilePathTemp);
	}

	/**
	 * Copies from the content URI on API 29+ or from the file path below that, through a 4 KiB
	 * buffer. Returns false when the copy throws, or when any of the four closes throws.
	 */
	private boolean saveTempPhoto(String submitId) {
		FileOutputStream outputStream = null;
		// copy the selected photo into the cache directory
		String extension = getExtension(mPhotoFilePath);
		mPhotoFilePathTemp = this.getCacheDir().getAbsolutePath() + "/" + (submitId + "." + extension);


		InputStream inputStream = null;
		ReadableByteChannel readableByteChannel = null;
		FileChannel fileChannel = null;
		// false when any of the streams fails to close after a successful copy
		boolean closed = true;

		try {
			if (Build.VERSION.SDK_INT >= 29) {
				inputStream = getContentResolver().openInputStream(mPhotoFileUri);
			} else {
				inputStream = new FileInputStream(mPhotoFilePath);
			}

			readableByteChannel = Channels.newChannel(inputStream);
			outputStream = new FileOutputStream(mPhotoFilePathTemp);
			fileChannel = outputStream.getChannel();

			ByteBuffer byteBuffer = ByteBuffer.allocate(4 * 1024);
			// flip switches the buffer from filling to draining for the write, and clear readies
			// it for the next read; without them, bytes would be rewritten or lost.
			while (readableByteChannel.read(byteBuffer) != -1) {
				byteBuffer.flip();
				fileChannel.write(byteBuffer);
				byteBuffer.clear();
			}
		} catch (IOException e) {
			// The finally block still runs after this return, so the streams are closed on failure
			// too.
			return false;
		} finally {
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException e) {
				closed = false;
			}
			try {
				if (readableByteChannel != null) readableByteChannel.close();
			} catch (IOException e) {
				closed = false;
			}
			try {
				if (outputStream != null) outputStream.close();
			} catch (IOException e) {
				closed = false;
			}
			try {
				if (fileChannel != null) fileChannel.close();
			} catch (IOException e) {
				closed = false;
			}
		}

		return closed;
	}

	/**
	 * Returns the text after the last dot: "a.b.jpg" gives "jpg", while a name with no dot comes
	 * back whole, so "photo" gives "123.photo".
	 */
	public String getExtension(String file) {
		String[] parts = file.split("\\.");
		return parts[parts.length - 1];
	}

	/**
	 * Resets the form to its initial state. Setting the photo marker to "" counts as no photo for
	 * the attached checks, and the SAVE_MESSAGE draft is deleted as well.
	 */
	private void clearMessageData() {
		// 写真
		mPhotoImg.setImageBitmap(null);
		mThumbLayout.setVisibility(View.GONE);
		mPhotoFilePath = "";
		mPhotoFileUri = null;

		//ハンドルネーム
		mHandleNameText.setText("");
		//正式名
		mRealNameText.setText("");
		//ZipCode
		mZipcodeText.setText("");
		//電話番号
		mTelText.setText("");
		//メールアドレス
		mMailaddrText.setText("");

		//都道府県（デフォルト）
		mSpinner_pref.setSelection(46);
		//市区町村
		mSpinner_city.setSelection(0);
		mCityText.setText("");
		//町名
		mTownText.setText("");
		//部屋番号
		mRoomText.setText("");

		//メッセージ
		mMessageText.setText("");

		//保存データの削除
		final SharedPreferences sp = SpAppPref.getPref(this);
		final SharedPreferences.Editor editor = sp.edit();
		editor.remove("SAVE_MESSAGE");
		editor.apply();
	}

	//市区町村リスト
	private void initSpinner_area() {

		PairAdapter adapter_pref = new PairAdapter(this, android.R.layout.simple_spinner_item);
		PairAdapter adapter_city = new PairAdapter(this, android.R.layout.simple_spinner_item);

		for (int i = 0; i < mPrefList.size(); i++) {
			String[] prefData = mPrefList.get(i);
			KeyValuePair keyValuePair = new KeyValuePair(prefData[0], prefData[1]);
			adapter_pref.add(keyValuePair);
		}
		adapter_pref.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_pref = findViewById(R.id.msg_pref_sp);
		mSpinner_pref.setAdapter(adapter_pref);
		mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				// Only position 46 uses the city spinner; switching to it clears the free text,
				// and switching away resets the spinner to the placeholder, so a hidden input
				// never carries a stale value.
				if (position == 46) {
					mCityText.setVisibility(View.GONE);
					mCityText.setText("");

					mSpinner_city.setVisibility(View.VISIBLE);
				} else {
					mSpinner_city.setVisibility(View.GONE);
					mSpinner_city.setSelection(0);

					mCityText.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		mSpinner_city = findViewById(R.id.msg_city_sp);
		int index = 0;
		final SharedPreferences sp2 = SpAppPref.getPref(this);
		String citycode = sp2.getString("CITY_CODE", "");
		// Placeholder at position 0 with an empty key; it is the selection whenever no saved city
		// matches.
		adapter_city.add(new KeyValuePair("", "市町村"));

		mCityList = ((CustomApplication) getApplicationContext()).getModel().getCityList();

		if (mCityList != null) {
			for (int i = 0; i < mCityList.size(); i++) {
				String[] cityData = mCityList.get(i);
				KeyValuePair keyValuePair = new KeyValuePair(cityData[0], cityData[1]);

				// The first two characters of a city code are compared with "47" to keep only
				// those cities.
				String prefCode = cityData[0].substring(0, 2);
				if ("47".equals(prefCode)) {
					adapter_city.add(keyValuePair);
				}

				// Every city is compared with the saved code, so the index reflects the last
				// match.
				if (cityData[0].equals(citycode)) {
					index = adapter_city.getPosition(keyValuePair);
				}
			}
		}

		adapter_city.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_city.setAdapter(adapter_city);
		mSpinner_city.setSelection(index);
		mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		final SharedPreferences sp = SpAppPref.getPref(this);
		String prefCode = sp.getString("PREF_CODE", "");
		if (!StringUtils.isEmptyTrm(prefCode)) {
			// The saved code maps to position code minus 1, e.g. "13" selects position 12, so it
			// relies on mPrefList being ordered by numeric code starting at 1.
			mSpinner_pref.setSelection(Integer.parseInt(prefCode) - 1);
		} else {
			//都道府県(デフォルト46)
			mSpinner_pref.setSelection(46);
		}

		// The selection listener clears this text whenever position 46 is selected.
		mCityText.setText(sp.getString("CITY", ""));
	}

	//画像ファイルエラーダイアログ表示
	private void showImageAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_warning);
		builder.setMessage("画像の読み込みに失敗しました。");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	//前の画面へ戻るダイアログ表示
	private void showBackAlertDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.backhome_title_pmsg);
		alertDialogBuilder.setMessage(R.string.backhome_alert_pmsg);
		alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (mInputLayout.getVisibility() == View.VISIBLE) {
					Bundle bundle = new Bundle();
					mAnalytics.logEvent("rbc_msg_input_prev", bundle);
				}

				if (mConfirmLayout.getVisibility() == View.VISIBLE) {
					Bundle bundle = new Bundle();
					mAnalytics.logEvent("rbc_msg_confirm_prev", bundle);
				}

				MessageActivity.this.finish();
			}
		});

		alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.create().show();
	}

	//配信メッセージ保存ダイアログ表示
	private void showSaveMessageDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("メッセージを保存しました。");
		alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
	}

	/**
	 * Acts only on key-down. Menu is always consumed, and every key is consumed while the result
	 * panel is visible, so the exit button is the only way out of it. Back on the confirm panel
	 * returns to input, and elsewhere asks before leaving.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
				return true;
			else if (mResultLayout.getVisibility() == View.VISIBLE)
				return true;
			else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (mConfirmLayout.getVisibility() == View.VISIBLE) {
					mConfirmLayout.setVisibility(View.GONE);
					mInputLayout.setVisibility(View.VISIBLE);
				} else
					showBackAlertDialog();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
