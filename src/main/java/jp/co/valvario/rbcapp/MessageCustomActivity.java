/*
 * Runs a message-posting form for one program whose fields are chosen at run time. The layout id
 * from the launching intent is sent to the server, and the returned parts and survey arrays drive
 * setLayout and makeSurveyArea, which build paired input and confirm views. The mUse_ and
 * mRequire_ flags and mSurveyList are filled while building and later read by validation, the
 * confirm copy, state saving and submission, so the form must be built before any of those run.
 * Three panes (input, confirm, result) are switched by visibility. Sending posts the form as JSON,
 * then, only when a photo was chosen, uploads that photo under the file name the server returned.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import java.util.HashMap;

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

public class MessageCustomActivity extends BaseAppCompatActivity {
    final static boolean DEBUG = false;
	final static String TAG = "MessageCustomActivity";
    /**
     * Keys under which the launching intent carries the program id, the program name shown in the
     * header, and the layout id that selects which form parts the server returns.
     */
    final static String INTENT_EXTRA_PROGRAM_ID = "program_id";
    final static String INTENT_EXTRA_PROGRAM_NAME = "program_name";
    final static String INTENT_EXTRA_PROGRAM_LAYOUT_ID = "layout_id";

    /**
     * Ad area of the result pane; setCompleted makes it visible only after the post has been
     * accepted.
     */
    ConstraintLayout mAdmobLayout;

	// Layouts
    private LinearLayout mInputLayout;
    /**
     * The three panes of the flow. Button handlers move between them by toggling visibility, and
     * dispatchKeyEvent reads their visibility to decide what a key press does.
     */
    private LinearLayout mConfirmLayout;
    private LinearLayout mResultLayout;

	/**
	 * Parents into which setLayout and makeSurveyArea add each enabled part: the input side gets
	 * the editable views, the confirm side the read-only mirrors that the confirm button fills
	 * after validation passes.
	 */
	private LinearLayout mInputCustomLayout;
	private LinearLayout mConfirmCustomLayout;

	/**
	 * Scrolled back to the top when the confirm pane is shown, so the confirm pane starts at its
	 * top.
	 */
	private ScrollView mScrollView;

	// Views
	private EditText mZipCodeText;
	/**
	 * Field references are assigned only when the matching part is enabled by the layout, so code
	 * elsewhere checks the matching mUse_ flag before touching them.
	 */
	private EditText mTownText;
	private EditText mRoomText;
	private EditText mMailaddrText;
	private EditText mMessageText;
	private EditText mRealNameText;
	private EditText mTelText;
	private AutoCompleteTextView mNameText;

	// Views Confirm
	private ImageView mPhotoImg_confirm;

	// サイズ
	private float mDensity;
	/**
	 * Screen width in pixels and density, read once in onCreate; the photo preview width limit is
	 * derived from both.
	 */
	private int mWidth;
	private String mProgramName;
	/**
	 * A blank program id is reported as an input error by the confirm button. The id is also sent
	 * as programId and passed to the logging and completion calls.
	 */
	private String mProgramId;
	private String mLayoutId;

	//写真表示用
	private LinearLayout mThumbLayout;
	/**
	 * Input-pane thumbnail and its container, made visible once a picked image has decoded.
	 */
	private ImageView mPhotoImg;

	//フラグ
	private int mUse_name;
	/**
	 * Each mUse_ flag is 1 when the server marked that part with use_flg 1, and each mRequire_
	 * flag is copied from require_flg only inside the enabled branch. A part absent from the
	 * layout therefore keeps both at the int default of 0.
	 */
	private int mUse_address;
	private int mUse_real_name;
	private int mUse_tel;
	private int mUse_mailaddress;
	private int mUse_message;
	private int mUse_photo;
	/**
	 * Reset to 0 when the survey array is missing or empty, so state saving and restoring skip the
	 * survey loop.
	 */
	private int mUse_survey;
	private int mRequire_name;
	private int mRequire_address;
	private int mRequire_real_name;
	private int mRequire_tel;
	private int mRequire_mailaddress;
	private int mRequire_message;
	private int mRequire_photo;

	//spinner
	private Spinner mSpinner_pref;
	/**
	 * Prefecture spinner, a city spinner used only when the prefecture spinner is at position 46,
	 * and a free-text city field used at every other position. initSpinner_area's listener
	 * switches which of the two city inputs is visible.
	 */
	private Spinner mSpinner_city;
	private EditText mCityText;

	//アンケート
	private ArrayList<HashMap<String,Object>> mSurveyList = new ArrayList<HashMap<String,Object>>();

	/**
	 * Each entry is a {code, name} pair. Both lists are also stored on the application model, so a
	 * later visit to this form with the model still holding the prefecture list skips
	 * loadPrefData.
	 */
	private ArrayList<String[]>	mPrefList = new ArrayList<>();
	private ArrayList<String[]>	mCityList = new ArrayList<>();

	//写真用
	final int REQUEST_SELECT_PHOTO = 3;
	/**
	 * Marks whether a photo was chosen: null or empty means none, which validation, the confirm
	 * preview and submission all check. selectPhoto stores a name here only for its extension,
	 * while onActivityResult stores a real file path. saveTempPhoto reuses the extension in either
	 * case.
	 */
	private String mPhotoFilePath = null;

	/**
	 * Content URI of the chosen image, read on API 29 and later for the confirm preview and the
	 * upload copy. It is saved and restored with the instance state.
	 */
	private Uri mPhotoFileUri = null;//写真のURI
	/**
	 * Cache-directory copy written by saveTempPhoto and passed as the file to upload by
	 * uploadPhoto.
	 */
	private String mPhotoFilePathTemp = null;//一時保存先

	/**
	 * Raw layout response, saved with the instance state so that a recreated activity rebuilds the
	 * same form without another request.
	 */
	private String layoutData;

	private FirebaseAnalytics mAnalytics;

	/**
	 * Lets onWindowFocusChanged build the ad banner only on the first focus change, when the input
	 * layout already has a measured width.
	 */
	private boolean isFirstLayout = true;

	/**
	 * Photo Picker launcher, used from API 33. Both launchers are registered as fields, that is
	 * before the activity starts as AndroidX requires, and both pass the chosen URI, or null when
	 * the user cancels, to selectPhoto.
	 */
	ActivityResultLauncher<PickVisualMediaRequest>  photoPickerLauncherImage = registerForActivityResult(
			new ActivityResultContracts.PickVisualMedia(),
			uri -> selectPhoto(uri));

	/**
	 * GetContent launcher used by pickPhotoFromGallery, which is only reached on API 29 to 32 for
	 * this branch.
	 */
	ActivityResultLauncher<String> mGetPhotoContent = registerForActivityResult(
			new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
		@Override
		public void onActivityResult(Uri result) {
			selectPhoto(result);
		}
	});

	/**
	 * The banner is sized from the input layout's width. That width is 0 before the first layout
	 * pass, so the work waits for the first focus change instead of running in onCreate.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (isFirstLayout) {
			isFirstLayout = false;
			FrameLayout admobLayout = findViewById(R.id.msg_result_admob_parent);

			AdView admobBannerView = new AdView(this);
			admobBannerView.setAdUnitId(getString(R.string.admob_app_unit_message));

			View inputLayout = findViewById(R.id.msg_custom_input_layout);
			// The layout width is converted from pixels to dp, 20 dp is taken off, and the height
			// keeps a 300:250 ratio. For a 1080 px layout at density 3, the width is 360 - 20 =
			// 340 dp and the height is 250 * 340 / 300 = 283.3, truncated to 283.
			float dp = getResources().getDisplayMetrics().density;
			double width = inputLayout.getWidth()/dp - 20f;
			double height = 250;
			double bannerWidth = width;
			double bannerHeight = height * width / 300;

			int heightPixel = (int) bannerHeight;
			int widthPixel = (int) bannerWidth;
			AdSize adSize = new AdSize(widthPixel, heightPixel);
			admobBannerView.setAdSize(adSize);
			admobLayout.addView(admobBannerView);

			AdRequest adRequest = new AdRequest.Builder().build();

			admobBannerView.loadAd(adRequest);
		}
	}

	/**
	 * Builds one block in each pane per survey entry and records the survey's id, flags, text and
	 * created views in a map appended to mSurveyList. Type 0 gets a 120 dp text field; type 1 gets
	 * one checkbox per question with a disabled mirror; type 2 gets a spinner whose first item has
	 * an empty key. Choice surveys with no usable question list are skipped entirely. A type other
	 * than 0, 1 or 2 with questions gets its labels but no map, so it is neither validated nor
	 * sent.
	 */
	private void makeSurveyArea(JSONArray surveyArray)
	{
		int loopCount = surveyArray.length();
		int i;

		int color = Color.rgb(240, 248, 255);
		try {
			for (i = 0; i < loopCount; i++) {

				final JSONObject survey = surveyArray.getJSONObject(i);
				// survey_id is read with getInt, so an entry lacking it throws and ends the whole
				// loop. The other fields fall back to not required, type 0 and empty text.
				final int surveyId = survey.getInt("survey_id");
				final int requireflg = survey.optInt("require_flg", 0);
				final int type = survey.optInt("survey_type",0);
				final String surveyText = survey.optString("survey_text","");

				// The keys stored here are read back by validation, the confirm copy, submission,
				// state saving and clearMessageData: survey_id, require_flg, survey_type,
				// survey_text, plus view keys that depend on the type.
				final HashMap<String,Object> target = new HashMap<String,Object>();
				target.put("survey_id",surveyId);
				target.put("require_flg",requireflg);
				target.put("survey_type",type);
				target.put("survey_text",surveyText);

				LinearLayout inputLayout = new LinearLayout(this);
				LinearLayout confirmLayout = new LinearLayout(this);

				inputLayout.setOrientation(LinearLayout.VERTICAL);
				inputLayout.setBackgroundColor(color);
				confirmLayout.setOrientation(LinearLayout.VERTICAL);
				confirmLayout.setBackgroundColor(color);

				// Spacing
				LinearLayout.LayoutParams lp;
				// 10 dp margin rounded up to whole pixels; at density 2.625 this is ceil(26.25) =
				// 27 px.
				int marginW = (int)Math.ceil(mDensity*10);

				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(marginW, marginW, marginW, 0);
				// Free text always produces views, so its blocks are attached at once, unlike the
				// choice types below.
				if(type == 0) {

					//フリーテキスト
					mInputCustomLayout.addView(inputLayout, lp);
					mConfirmCustomLayout.addView(confirmLayout, lp);

					TextView textName = new TextView(this);
					textName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					textName.setTextColor(Color.rgb(51, 51, 51));
					String labelText;
					// A required survey gets the （必須） suffix on its label in both panes; the same
					// labelText is reused for the confirm label.
					if(requireflg == 1) {
						labelText =surveyText+"（必須）";
					}else{
						labelText =surveyText;
					}
					textName.setText(labelText);

					LinearLayout.LayoutParams lparam1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lparam1.setMargins(marginW, (int) Math.ceil(mDensity * 8), marginW, 0);
					textName.setLayoutParams(lparam1);
					inputLayout.addView(textName);


					final EditText editText = new EditText(this);
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					editText.setBackgroundResource(R.drawable.edit_text_frame);
					int padding = (int) Math.ceil(mDensity * 4);
					editText.setPadding(padding, padding, padding, padding);
					editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
					editText.setGravity(Gravity.TOP);
					// The field is tagged with the survey id. onSaveInstanceState and
					// setSavedInstanceValue build the bundle key for this answer from that tag.
					editText.setTag(surveyId);
					// Fixed 120 dp height rather than wrap-content, so the box keeps one size
					// whatever the amount of text.
					LinearLayout.LayoutParams edparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (mDensity * (120)));

					edparam.setMargins(marginW, (int) Math.ceil(mDensity * 4), marginW, 0);
					editText.setLayoutParams(edparam);
					inputLayout.addView(editText);

					TextView textName2 = new TextView(this);
					textName2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					textName2.setTextColor(Color.rgb(51, 51, 51));
					textName2.setText(labelText);

					LinearLayout.LayoutParams lparam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lparam2.setMargins(marginW, (int) Math.ceil(mDensity * 8), marginW, 0);
					confirmLayout.addView(textName2, lparam2);

					// Read-only mirror with the same 120 dp height; the confirm button copies the
					// EditText's text into it.
					final TextView textConfirm = new TextView(this);
					textConfirm.setBackgroundResource(R.drawable.edit_text_frame_2);
					textConfirm.setPadding(padding, padding, padding, padding);
					textConfirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
					textConfirm.setGravity(Gravity.TOP | Gravity.LEFT);
					LinearLayout.LayoutParams lparam_confirm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (mDensity * (120)));
					lparam_confirm.setMargins(marginW, (int) Math.ceil(mDensity * 4), marginW, 0);
					confirmLayout.addView(textConfirm, lparam_confirm);

					//ハッシュマップにセット

					target.put("editText", editText);
					target.put("confirmEditText", textConfirm);

					mSurveyList.add(target);


				}else{
					// A missing key yields the null fallback, while a JSON null comes back from
					// optString as the text "null", so both are checked. The question list itself
					// arrives as a JSON-encoded string and is parsed again just below.
					String question = survey.optString("question", null);

					if(question == null || "null".equals(question))
					{
						continue;
					}

					// A question string that is not a JSON array throws here and stops the whole
					// survey loop through the catch below.
					JSONArray questionArray = new JSONArray(question);
					if(questionArray.length() == 0)
					{
						continue;
					}
					int questionLoop = questionArray.length();
					// Blocks for choice surveys are attached only once the question list is known
					// to be non-empty, so a skipped survey leaves no empty box behind.
					mInputCustomLayout.addView(inputLayout, lp);
					mConfirmCustomLayout.addView(confirmLayout, lp);

					TextView textName = new TextView(this);
					textName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					textName.setTextColor(Color.rgb(51, 51, 51));
					String labelText = surveyText;
					if(requireflg == 1) {
						labelText =surveyText+"（必須）";
					}
					textName.setText(labelText);

					LinearLayout.LayoutParams lparam1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lparam1.setMargins(marginW, (int) Math.ceil(mDensity * 8), marginW, 0);
					inputLayout.addView(textName, lparam1);

					TextView textName2 = new TextView(this);
					textName2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					textName2.setTextColor(Color.rgb(51,51,51));
					textName2.setText(labelText);

					LinearLayout.LayoutParams lparam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lparam2.setMargins(marginW, (int) Math.ceil(mDensity * 8), marginW, 0);
					confirmLayout.addView(textName2,lparam2);
					// Every question gets an input checkbox and a disabled confirm checkbox, both
					// tagged with the question id. The confirm copy pairs the boxes by that tag,
					// and submission sends the tag as question_id.
					if (type == 1) {//複数選択
						final ArrayList<CheckBox> array = new ArrayList<>();
						final ArrayList<CheckBox> array_confirm = new ArrayList<>();
						for (int j = 0; j < questionLoop; j++) {
							JSONObject questionobject = questionArray.getJSONObject(j);
							String questionText = questionobject.optString("question_text","");
							// question_id is mandatory: getInt throws when it is missing, which
							// ends the survey loop.
							int questionid = questionobject.getInt("question_id");

							CheckBox cbox = new CheckBox(this);
							cbox.setText(questionText);
							cbox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
							cbox.setTag(questionid);
							LinearLayout.LayoutParams lparam3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lparam1.setMargins(marginW, (int) Math.ceil(mDensity * 8), marginW, 0);
							inputLayout.addView(cbox, lparam3);

							array.add(cbox);

							CheckBox cbox_c = new CheckBox(this);
							cbox_c.setText(questionText);
							cbox_c.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
							cbox_c.setTag(questionid);
							cbox_c.setEnabled(false);

							LinearLayout.LayoutParams lparam4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lparam1.setMargins(marginW, (int) Math.ceil(mDensity * 8), marginW, 0);
							confirmLayout.addView(cbox_c, lparam4);

							array_confirm.add(cbox_c);

							target.put("checkBoxList",array);
							target.put("checkBoxList_confirm",array_confirm);

						}
						// The map is added once per survey, after every checkbox of that survey
						// exists.
						mSurveyList.add(target);
					} else if (type == 2) {//プルダウン


						Spinner sptmp;
						// custom layoutにspinner作成
						sptmp = new Spinner(MessageCustomActivity.this);
						// The first entry has an empty key and a prompt label. A spinner left at
						// position 0 therefore counts as unanswered in validation, and
						// clearMessageData resets the spinner to that entry.
						PairAdapter spadapter_survay = new PairAdapter(MessageCustomActivity.this, android.R.layout.simple_spinner_item);

						spadapter_survay.add(new KeyValuePair("", "選択してください"));

						for (int j = 0; j < questionLoop; j++) {
							JSONObject questionobject = questionArray.getJSONObject(j);
							// Keys are question ids turned into strings; submission sends the
							// selected key as question_id.
							KeyValuePair kvp = new KeyValuePair(String.valueOf(questionobject.getInt("question_id")), questionobject.optString("question_text",""));
							spadapter_survay.add(kvp);
						}
						spadapter_survay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						sptmp.setAdapter(spadapter_survay);

						final Spinner surveySpinner = sptmp;

						LinearLayout.LayoutParams spParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						spParams.setMargins(marginW, (int) Math.ceil(mDensity * 4), marginW, marginW);
						inputLayout.addView(surveySpinner, spParams);

						final TextView confirmTextView = new TextView(this);
						confirmTextView.setBackgroundResource(R.drawable.edit_text_frame_2);
						int padding = (int) Math.ceil(mDensity * 4);
						confirmTextView.setPadding(padding, padding, padding, padding);
						confirmTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
						confirmTextView.setGravity(Gravity.TOP | Gravity.LEFT);
						// The dropdown's confirm mirror is a single 40 dp line, against 120 dp for
						// free text.
						LinearLayout.LayoutParams lparam_confirm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (mDensity * (40)));
						lparam_confirm.setMargins(marginW, (int) Math.ceil(mDensity * 4), marginW, marginW);
						confirmLayout.addView(confirmTextView, lparam_confirm);

						target.put("survey_sp",surveySpinner);
						target.put("survey_sp_confirm",confirmTextView);
						mSurveyList.add(target);
					}
				}
			}

		} catch (JSONException e) {
			// showServerErrorDialog finishes the activity on OK, so a malformed survey ends the
			// form rather than leaving it half built.
			showServerErrorDialog();
			Log.v(TAG, e.getMessage());

		}
	}

	/**
	 * Walks the parts array in server order and, for each recognised part name with use_flg 1,
	 * inflates a matching input and confirm layout into the custom parents, so the on-screen order
	 * follows the array. Each enabled part looks up its views by id right after inflating them,
	 * prefills values that an earlier post saved in shared preferences, and relabels itself as
	 * required when require_flg is 1. Unrecognised names are ignored.
	 */
	private void setLayout(JSONArray array,JSONArray surveyArray)
	{
		int loopCount = array.length();
		int i;
		final SharedPreferences pref = SpAppPref.getPref(this);
		// The editor is captured by the message draft button's listener below, which writes
		// through it later.
		final SharedPreferences.Editor editor = pref.edit();
		LayoutInflater inflater = LayoutInflater.from(this);
		try {
			for (i = 0; i < loopCount; i++) {

				final JSONObject parts = array.getJSONObject(i);
				String name = parts.optString("parts_name","");
				final int useflg = parts.optInt("use_flg",0);
				final int requireflg = parts.optInt("require_flg",0);
				//項目別にセットしていく
				if ("name".equals(name)) {
					// The display name is prefilled from CONTRIBUTION_NAME, the key the send
					// handler writes when the save checkbox is ticked.
					mUse_name = useflg;
					if (useflg == 1) {
						mRequire_name = requireflg;
						inflater.inflate(R.layout.input_parts_name, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_name, mConfirmCustomLayout, true);

						mNameText = findViewById(R.id.custom_name_edit);

						String savedName = pref.getString("CONTRIBUTION_NAME", "");
						if (!savedName.equals("")) {
							mNameText.setText(savedName);
						}

						if (mRequire_name == 1) {
							TextView text = findViewById(R.id.custom_name_label);
							text.setText("お名前（必須）");
						}
					}
				} else if ("address".equals(name)) {
					mUse_address = useflg;
					if (useflg == 1) {
						mRequire_address = requireflg;
						// The address part inflates two pairs of layouts, zip code and then
						// address, and keeps references to the prefecture and city spinners and to
						// the city, town and room fields.
						inflater.inflate(R.layout.input_parts_zipcode, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_zipcode, mConfirmCustomLayout, true);

						mZipCodeText = findViewById(R.id.custom_zipcode_edit);

						String zipcode = pref.getString("ZIP_CODE", "");
						if (!zipcode.equals("")) {
							mZipCodeText.setText(zipcode);
						}

						inflater.inflate(R.layout.input_parts_address, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_address, mConfirmCustomLayout, true);

						mSpinner_pref = findViewById(R.id.custom_pref_sp);
						mSpinner_city = findViewById(R.id.custom_city_sp);
						mCityText = findViewById(R.id.custom_city_edit);

						mTownText = findViewById(R.id.custom_town_edit);

						mRoomText = findViewById(R.id.custom_room_edit);

						CustomApplication app = (CustomApplication)getApplicationContext();
						AppModel model = app.getModel();

						// When the model has no prefecture list, loadPrefData fetches it, then
						// chains loadCityData, which calls initSpinner_area once both lists are
						// stored; that path restores TOWN alone. With a cached list the spinners
						// are filled at once and both TOWN and ROOM are restored here.
						mPrefList = model.getPrefList();
						if(mPrefList == null || mPrefList.size() == 0)
						{
							//都道府県リストの取得
							loadPrefData();
						}else{
							// Needs the spinner and city-field references assigned just above,
							// since it sets adapters and listeners on them.
							initSpinner_area();

							String town = pref.getString("TOWN","");
							if(!town.equals(""))
							{
								mTownText.setText(town);
							}
							String room = pref.getString("ROOM","");
							if(!room.equals(""))
							{
								mRoomText.setText(room);
							}
						}

						// A required address marks the zip and address labels and the city hint;
						// validation then checks the zip and city.
						if(mRequire_address == 1)
						{
							TextView zip_view = findViewById(R.id.custom_zipcode_label);
							zip_view.setText("郵便番号（必須）");
							TextView address_view = findViewById(R.id.custom_address_label);
							address_view.setText("ご住所（必須）");
							EditText city = findViewById(R.id.custom_city_edit);
							city.setHint("市町村（必須）");
						}
					}

				}else if ("real_name".equals(name)) {
					mUse_real_name = useflg;
					if (useflg == 1) {
						mRequire_real_name = requireflg;
						inflater.inflate(R.layout.input_parts_real_name, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_real_name, mConfirmCustomLayout, true);

						mRealNameText = findViewById(R.id.custom_real_name_edit);

						// Real name prefilled from USER_NAME, which the send handler writes back
						// when the save checkbox is ticked.
						String rname = pref.getString("USER_NAME", "");
						if (!rname.equals("")) {
							mRealNameText.setText(rname);
						}

						if(mRequire_real_name == 1) {
							TextView text_name = findViewById(R.id.custom_real_name_label);
							text_name.setText("本名（必須）");
						}
					}

				} else if ("tel".equals(name)) {
					mUse_tel = useflg;
					if (useflg == 1) {
						mRequire_tel = requireflg;
						inflater.inflate(R.layout.input_parts_tel, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_tel, mConfirmCustomLayout, true);

						mTelText = findViewById(R.id.custom_tel_edit);

						// Saved TEL value prefills the phone field; like the other prefills it is
						// written back only when the save checkbox is ticked.
						String tel = pref.getString("TEL", "");
						if (!tel.equals("")) {
							mTelText.setText(tel);
						}

						if(mRequire_tel == 1) {
							TextView text_name = findViewById(R.id.custom_tel_label);
							text_name.setText("電話番号（必須）");
						}
					}

				} else if ("mailaddress".equals(name)) {
					mUse_mailaddress = useflg;
					if (useflg == 1) {
						mRequire_mailaddress = requireflg;
						inflater.inflate(R.layout.input_parts_mailaddr, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_mailaddr, mConfirmCustomLayout, true);

						mMailaddrText = findViewById(R.id.custom_mailaddr_edit);

						// Saved MAIL value prefills the mail field; validation checks a non-empty
						// address with isValidMailAddress.
						String mail = pref.getString("MAIL", "");
						if (!mail.equals("")) {
							mMailaddrText.setText(mail);
						}

						if(mRequire_mailaddress == 1) {
							TextView text_name = findViewById(R.id.custom_mailaddr_label);
							text_name.setText("メールアドレス（必須）");
						}
					}

				} else if ("comment".equals(name)) {
					mUse_message = useflg;
					if (useflg == 1) {
						mRequire_message = requireflg;
						inflater.inflate(R.layout.input_parts_message, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_message, mConfirmCustomLayout, true);

						mMessageText = findViewById(R.id.custom_message_edit);

						if(mRequire_message == 1) {
							TextView text_name = findViewById(R.id.custom_message_label);
							text_name.setText("メッセージ（必須）");
						}
						// A draft stored with the save button is restored here. setCompleted and
						// clearMessageData remove it.
						String message = pref.getString("SAVE_MESSAGE", "");
						if(!message.equals(""))
                        {
                            mMessageText.setText(message);
                        }

						TextView btnSaveText = findViewById(R.id.msg_save);
						// Stores the current message as a draft under SAVE_MESSAGE, whatever the
						// state of the save checkbox, then confirms with a dialog. apply writes in
						// the background.
						btnSaveText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ViewUtils.protect(v);
								String toSave = mMessageText.getText().toString();
								editor.putString("SAVE_MESSAGE",toSave);
								editor.apply();
								showSaveMessageDialog();

							}
						});
					}

				} else if ("photo".equals(name)) {
					mUse_photo = useflg;
					if (useflg == 1) {
						mRequire_photo = requireflg;
						inflater.inflate(R.layout.input_parts_photo, mInputCustomLayout, true);
						inflater.inflate(R.layout.confirm_parts_photo, mConfirmCustomLayout, true);

						mPhotoImg = findViewById(R.id.custom_image);
						// The thumbnail views are used by selectPhoto and onActivityResult once an
						// image has been picked.
						mThumbLayout = findViewById(R.id.custom_thumb_layout);

						ImageView imgView = findViewById(R.id.custom_btn_photo_select);
						imgView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ViewUtils.protect(view);
								// Chooses the picking route by API level and permission state.
								checkStoragePermission();
							}
						});


						// Confirm-pane image, filled with a preview by the confirm button when a
						// photo is set.
						mPhotoImg_confirm = findViewById(R.id.custom_confirm_photo_image);

						if(mRequire_photo == 1) {
							TextView text_name = findViewById(R.id.custom_photo_label);
							text_name.setText("写真（必須）");
						}
					}

				} else if ("survey".equals(name)) {
					mUse_survey = useflg;
					if(useflg == 1)
					{
						// An enabled survey part with no survey entries is treated as disabled.
						if(surveyArray == null || surveyArray.length() == 0)
						{
							mUse_survey = 0;
						}else{
							//makeSurvey
							makeSurveyArea(surveyArray);
						}
					}
				}
			}
		} catch (JSONException e) {
			// A malformed part stops the loop. Parts already inflated stay on screen, and unlike
			// makeSurveyArea no dialog is shown here.
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Fetches the layout for mLayoutId on the thread pool. An IOException leaves the result null,
	 * which onPostExecute turns into the server error dialog.
	 */
	private void getLayoutData()
	{
		//非同期タスクをスレッドプールで実行する
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				HttpManager httpManager = new HttpManager();
				String responseJson = null;

				// HTTPリクエストを実行し、サーバーレスポンスを取得
				try {
					responseJson = httpManager.doGet(SpAppURL.MSG_GET_PROGRAM_LAYOUT + "?layout_id=" + mLayoutId );
				} catch (IOException e) {
				}

				return responseJson;

			}

			//非同期処理の結果をうけとってUI処理を行う


			@Override
			protected void onPostExecute(String response) {
				if(response != null) {
					// The raw text is stored before parsing so that onSaveInstanceState can keep
					// it. getJSONArray throws when either key is absent, so a usable response
					// needs both parts and survey.
					layoutData = response;
					try {
						// サーバーレスポンスをJSONにバインド
						JSONObject json = new JSONObject(response);
						JSONArray parts = json.getJSONArray("parts");
						JSONArray survey = json.getJSONArray("survey");
						// An empty parts array builds nothing and shows no error, leaving only the
						// fixed views on screen.
						if (parts != null && parts.length() > 0) {
							setLayout(parts,survey);
						}
					} catch (JSONException e) {
						Log.v("MessageCustomActivity", e.getMessage());
						showServerErrorDialog();
					}
				}
				else
				{
					showServerErrorDialog();
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Restores the layout JSON and photo references first, so that a recreated activity rebuilds
	 * the form from layoutData and reapplies field values instead of asking the server again. It
	 * then wires the fixed buttons that move between the input, confirm and result panes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_custom);

		if(savedInstanceState != null){
			layoutData = savedInstanceState.getString("MSG_LAYOUT");
			mPhotoFilePath = savedInstanceState.getString("MSG_FILE_PATH");
			mPhotoFileUri = savedInstanceState.getParcelable("MSG_FILE_URI");
		}
		mAdmobLayout = findViewById(R.id.msg_result_admob_layout);
		mAnalytics = FirebaseAnalytics.getInstance(this);

		// Get device metrics
		DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(this);
		mDensity = displayMetrics.density;
		mWidth = displayMetrics.widthPixels;

		// Get Views
		mInputLayout = findViewById(R.id.msg_custom_input_layout);
		mInputCustomLayout = findViewById(R.id.msg_custom_input_base);
		mConfirmLayout = findViewById(R.id.msg_custom_confirm_layout);
		mConfirmCustomLayout = findViewById(R.id.msg_custom_confirm_base);
		mResultLayout = findViewById(R.id.msg_result_layout);

		// 番組情報取得
		Intent intent = getIntent();
		if (intent != null) {

			mProgramId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_ID);
			mProgramName = intent.getStringExtra(INTENT_EXTRA_PROGRAM_NAME);
			mLayoutId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_LAYOUT_ID);

			TextView text = findViewById(R.id.msg_program_label);
			text.setText(mProgramName);


			// setSavedInstanceValue must follow setLayout, because the field references and
			// mSurveyList it fills exist only once the form has been rebuilt.
			if(savedInstanceState != null && layoutData != null)
			{
				try {
					JSONObject json = new JSONObject(layoutData);
					JSONArray parts = json.getJSONArray("parts");
					JSONArray survey = json.getJSONArray("survey");
					if (parts != null && parts.length() > 0) {

						setLayout(parts, survey);
						setSavedInstanceValue(savedInstanceState);
					}
				} catch (JSONException e) {
					Log.v("MessageCustomActivity", e.getMessage());
					showServerErrorDialog();
				}
			} else {
				getLayoutData();
			}

		} else {
			showServerErrorDialog();
		}


		mScrollView = findViewById(R.id.msg_custom_scrollview);

		// 戻るボタン
		View btnReturn = findViewById(R.id.msg_return_btn);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);
				showBackAlertDialog();
			}
		});


		// 入力完了ボタン
		View btnConfirm = findViewById(R.id.msg_confirm_btn);
		// Collects every value, validates all the rules into one message, and either shows that
		// message or fills the confirm pane and switches to it.
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ViewUtils.protect(v);

				// バリデーション
				String nickname;
				// Values of unused parts become empty strings, so none of the required checks
				// below can fail for them.
				if(mUse_name == 1) {
					nickname = mNameText.getText().toString();
				}else{
					nickname = "";
				}

				String zipcode;
				String pref_name;
				String city;
				String town;
				String room;
				if(mUse_address == 1) {
					zipcode = mZipCodeText.getText().toString();

					// At prefecture position 46 the city comes from the city spinner, otherwise
					// from the free-text field. The item values (names) are shown and checked
					// here, while submission sends the keys.
					KeyValuePair pref_pair = (KeyValuePair) mSpinner_pref.getSelectedItem();
					pref_name = pref_pair.getValue();
					if (mSpinner_pref.getSelectedItemPosition() == 46)
						city = ((KeyValuePair) mSpinner_city.getSelectedItem()).getValue();
					else {
						city = mCityText.getText().toString();
					}
					town = mTownText.getText().toString();
					room = mRoomText.getText().toString();

				}else{
					zipcode = "";
					pref_name = "";
					city = "";
					town = "";
					room = "";
				}

				String rname;
				if(mUse_real_name == 1) {
					rname = mRealNameText.getText().toString();
				}else{
					rname = "";
				}
				String tel;
				if(mUse_tel == 1) {
					tel = mTelText.getText().toString();
				}else{
					tel = "";
				}
				String mailaddr;
				if(mUse_mailaddress == 1) {
					mailaddr = mMailaddrText.getText().toString();
				}else{
					mailaddr = "";
				}
				String comment;
				if(mUse_message == 1) {
					comment = mMessageText.getText().toString();
				}else{
					comment = "";
				}
				// Each failed rule appends its message, with CRLF between entries, so one dialog
				// lists every problem. A missing name and a missing tel, for example, give two
				// lines.
				StringBuilder checkMessage = new StringBuilder();
				if(StringUtils.isEmptyTrm(mProgramId))
				{
					if(checkMessage.length()>0)
					{
						checkMessage.append("\r\n");
					}
					checkMessage.append("番組情報の取得に失敗しました。");

				}

				if (mRequire_name == 1 && StringUtils.isEmptyTrm(nickname)) {
					if(checkMessage.length()>0)
					{
						checkMessage.append("\r\n");
					}
					checkMessage.append("お名前を入力してください。");
				}

				if(mRequire_address==1 && StringUtils.isEmptyTrm(zipcode))
				{
					if(checkMessage.length()>0)
					{
						checkMessage.append("\r\n");
					}
					checkMessage.append("郵便番号を入力してください。");
				}

				// The city spinner's first item has the value 市町村 and an empty key, so leaving it
				// unselected is caught by this comparison and not by the blank check below.
				if(mRequire_address==1 && "市町村".equals(city))
				{
					if(checkMessage.length()>0)
					{
						checkMessage.append("\r\n");
					}
					checkMessage.append("市町村を選択してください。");
				}

				if(mRequire_address==1 && StringUtils.isEmptyTrm(city))
				{
					if(checkMessage.length()>0)
					{
						checkMessage.append("\r\n");
					}
					checkMessage.append("市町村を入力してください。");
				}

				if(mRequire_real_name==1 && StringUtils.isEmptyTrm(rname))
				{
					if(checkMessage.length()>0)
					{
						checkMessage.append("\r\n");
					}
					checkMessage.append("本名を入力してください。");
				}

				// A required empty tel gets one message. Otherwise any non-empty value must
				// consist only of digits and hyphens: "090-1234" passes, "+81 90" fails.
				if(mRequire_tel==1 && StringUtils.isEmptyTrm(tel)) {
					if (checkMessage.length() > 0) {
						checkMessage.append("\r\n");
					}
					checkMessage.append("電話番号を入力してください。");
				} else if (!"".equals(tel) && !tel.matches("[0-9-]+")) {
					if (checkMessage.length() > 0) {
						checkMessage.append("\r\n");
					}
					checkMessage.append("電話番号は数字またはハイフンで入力してください。");
				}

				// isValidMailAddress reports its reason through this one-element array, and that
				// text is appended as it is.
				String[] out = new String[1];
				if(mRequire_mailaddress==1 && StringUtils.isEmptyTrm(mailaddr)) {
					if (checkMessage.length() > 0) {
						checkMessage.append("\r\n");
					}
					checkMessage.append("メールアドレスを入力してください。");
				} else if (!"".equals(mailaddr) && !AppModel.isValidMailAddress(mailaddr, out)) {
					if (checkMessage.length() > 0) {
						checkMessage.append("\r\n");
					}
					checkMessage.append(out[0]);

				}

				if(mRequire_message==1 && StringUtils.isEmptyTrm(comment))
				{
					if(checkMessage.length()>0)
					{
						checkMessage.append("\r\n");
					}
					checkMessage.append("メッセージを入力してください。");

				}

				// Only required surveys are checked: free text must be non-blank, type 1 needs at
				// least one ticked box, and type 2 needs a selected item with a non-empty key.
				int surveyloop = mSurveyList.size();
				if(mSurveyList == null || mSurveyList.size() == 0) {

				}else{
					int i;
					for(i = 0;i<surveyloop;i++)
					{
						HashMap<String,Object> surveyHash = new HashMap<String,Object>();
						surveyHash = mSurveyList.get(i);

						int require = (int)surveyHash.get("require_flg");
						int type = (int)surveyHash.get("survey_type");
						String textname = (String)surveyHash.get("survey_text");
						if(require == 1) {//必須の場合
							if (type == 0) {//フリーテキスト
								EditText target = (EditText) surveyHash.get("editText");
								String targetStr = target.getText().toString();
								if (StringUtils.isEmptyTrm(targetStr)) {
									if (checkMessage.length() > 0) {
										checkMessage.append("\r\n");
									}
									checkMessage.append(textname + "を入力してください。");

								}
							} else {
								if (type == 1)//複数選択
								{
									ArrayList<CheckBox> array = AppModel.autoCast(surveyHash.get("checkBoxList"));

									Boolean noneChecked = true;
									for (CheckBox box : array) {
										if (box.isChecked()) {
											noneChecked = false;
											break;
										}
									}
									if (noneChecked) {
										if (checkMessage.length() > 0) {
											checkMessage.append("\r\n");
										}
										checkMessage.append(textname + "を選択してください。");

									}
								}else if(type == 2){
									//プルダウン

									Spinner spinner = (Spinner)surveyHash.get("survey_sp");
									TextView confirmText = (TextView)surveyHash.get("survey_sp_confirm");
									KeyValuePair target = (KeyValuePair) spinner.getSelectedItem();
									confirmText.setText(target.getValue());
									if ("".equals(target.getKey()) || target.getKey() == null ) {
										if (checkMessage.length() > 0) {
											checkMessage.append("\r\n");
										}
										checkMessage.append(textname + "を選択してください。");
									}
								}

							}

						}


					}

				}



				//写真が必須の場合は選択済みかをチェック

				if(mRequire_photo == 1 && (mPhotoFilePath == null || mPhotoFilePath.equals(""))) {
					if (checkMessage.length() > 0) {
						checkMessage.append("\r\n");
					}
					checkMessage.append("写真を選択してください。");
				}

				// エラー
				if (checkMessage.length() > 0) {
					showInputAlertDialog(checkMessage.toString());
				} else {
					// Validation passed, so the values are copied into the confirm views, which
					// were inflated together with their input counterparts.
					TextView text = findViewById(R.id.msg_confirm_program);
					text.setText(mProgramName);

					if(mUse_name==1)
					{
						text =  findViewById(R.id.custom_confirm_name);
						text.setText(nickname);
					}
					if(mUse_address == 1) {
						text = findViewById(R.id.custom_confirm_zipcode);
						text.setText(zipcode);

						text = findViewById(R.id.custom_confirm_area);
						// The address is shown as prefecture name, city, town and room joined
						// without separators.
						text.setText(pref_name + city + town + room);
					}
					if(mUse_real_name == 1) {
						text = findViewById(R.id.custom_confirm_real_name);
						text.setText(rname);
					}
					if(mUse_tel == 1) {
						text = findViewById(R.id.custom_confirm_tel);
						text.setText(tel);
					}
					if(mUse_mailaddress == 1){
						text = findViewById(R.id.custom_confirm_mailaddr);
						text.setText(mailaddr);
					}
					if(mUse_message == 1) {
						text = findViewById(R.id.custom_confirm_message);
						text.setText(comment);
					}


					if(mSurveyList == null || mSurveyList.size() == 0) {

					}else{
						int i;
						for(i = 0;i<surveyloop;i++)
						{
							HashMap<String,Object> surveyHash = new HashMap<String,Object>();
							surveyHash = mSurveyList.get(i);
							int type = (int)surveyHash.get("survey_type");
							//確認ページに入力内容を反映
							if(type == 0){
								EditText target = (EditText)surveyHash.get("editText");
								TextView confirmText = (TextView)surveyHash.get("confirmEditText");
								confirmText.setText(target.getText());
							}else if(type == 1){
								ArrayList<CheckBox> array = AppModel.autoCast(surveyHash.get("checkBoxList"));
								ArrayList<CheckBox> array_confirm = AppModel.autoCast(surveyHash.get("checkBoxList_confirm"));

								// Each input box finds its confirm mirror by comparing question-id
								// tags; the boxes were created in pairs with the same tag.
								for(CheckBox inBox:array)
								{
									int id = (int)inBox.getTag();

									for(CheckBox conBox:array_confirm)
									{
										int tmpConId = (int)conBox.getTag();
										if(id == tmpConId)
										{
											conBox.setChecked(inBox.isChecked());
											break;
										}
									}

								}
							}else if(type == 2){
								//プルダウン

								Spinner spinner = (Spinner)surveyHash.get("survey_sp");
								TextView confirmText = (TextView)surveyHash.get("survey_sp_confirm");
								KeyValuePair target = (KeyValuePair) spinner.getSelectedItem();
								if(target.getKey() == ""){
									confirmText.setText("");
								}else {
									confirmText.setText(target.getValue());
								}
							}

						}

					}

					// Reads the image bounds first, then decodes a preview no wider than maxWidth,
					// so a large photo is not loaded at full size.
					if (mUse_photo == 1) {
						if(mPhotoFilePath != null && !mPhotoFilePath.equals("")) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;

							// From API 29 the image is read through mPhotoFileUri; below that,
							// through the file path.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
								try (InputStream inputStream = getContentResolver().openInputStream(mPhotoFileUri)) {
									BitmapFactory.decodeStream(inputStream, null, options);
								} catch (IOException e) {
									Log.e(TAG, e.getMessage());
								}
							} else {
								BitmapFactory.decodeFile(mPhotoFilePath, options);
							}
							// rate is height over width. With density 3 on a 1080 px screen,
							// maxWidth = min(720, 1080 - 60) = 720; a 4000x3000 image gives rate
							// 0.75 and previewHeight 540.
							float rate = ((float) options.outHeight) / ((float) options.outWidth);
							int maxWidth = Math.min((int) Math.ceil(mDensity * 240), mWidth - (int) Math.ceil(mDensity * 20));
							int previewHeight = (int) Math.ceil(maxWidth * rate);

							options.inJustDecodeBounds = false;

							Bitmap retBitmap = null;
							if (options.outWidth > maxWidth) {
								// inSampleSize is the integer ratio, 4000 / 720 = 5 in the
								// example. The decoder reduces by the largest power of two not
								// above it, about 1000x750 here.
								options.inSampleSize = (int) Math.floor(options.outWidth / maxWidth);
								// On this branch the sampled bitmap is shown as decoded; the path
								// branch below also scales it to maxWidth x previewHeight.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
									try (InputStream inputStream = getContentResolver().openInputStream(mPhotoFileUri)) {
										retBitmap = BitmapFactory.decodeStream(inputStream, null, options);
									} catch (IOException e) {
										Log.e(TAG, e.getMessage());
									}
								} else {
									retBitmap = BitmapFactory.decodeFile(mPhotoFilePath, options);
									if (retBitmap != null) {
										retBitmap = Bitmap.createScaledBitmap(retBitmap, maxWidth, previewHeight, false);
									}
								}

							} else {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
									try (InputStream inputStream = getContentResolver().openInputStream(mPhotoFileUri)) {
										retBitmap = BitmapFactory.decodeStream(inputStream, null, null);
									} catch (IOException e) {
										Log.e(TAG, e.getMessage());
									}
								} else {
									retBitmap = BitmapFactory.decodeFile(mPhotoFilePath, options);
								}

								// TODO エラー処理
							}
							mPhotoImg_confirm.setImageBitmap(retBitmap);
						}
					}

					// Hide soft keyboard
					if (getCurrentFocus() != null) {
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					Bundle bundle = new Bundle();
					mAnalytics.logEvent("rbc_msg_input_next",bundle);
					accessInfo.callAccessLogApiWithParam("メッセージ投稿入力完了", mProgramId);
					// Switching panes is the only navigation; the input views keep their contents
					// for the modify button.
					mInputLayout.setVisibility(View.GONE);
					mConfirmLayout.setVisibility(View.VISIBLE);

					//確認画面の先頭へスクロール
					mScrollView.scrollTo(0, 0);

                    // Skips the save checkbox's state animation, so it appears already in its
                    // current state when the pane is shown.
                    findViewById(R.id.save_chk).jumpDrawablesToCurrentState();

				}
			}
		});

		// 修正ボタン
		View btnModify = findViewById(R.id.msg_modify_btn);
		// Returns to the input pane with every field still filled, since the confirm pane only
		// mirrored the values.
		btnModify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("rbc_msg_confirm_edit",bundle);
				accessInfo.callAccessLogApiWithParam("メッセージ投稿修正", mProgramId);
				mConfirmLayout.setVisibility(View.GONE);
				mInputLayout.setVisibility(View.VISIBLE);
			}
		});

		// 確定ボタン
		View btnFix = findViewById(R.id.msg_fix_btn);
		// Shows the result pane with an animated sending image before the request starts. It then
		// builds the JSON body and collects the values to remember in spData.
		btnFix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);
				Bundle bundle = new Bundle();
				mAnalytics.logEvent("rbc_msg_confirm_next",bundle);
				accessInfo.callAccessLogApiWithParam("メッセージ投稿送信", mProgramId);
				ImageView resultState = findViewById(R.id.msg_result_state);
				GlideDrawableImageViewTarget gifTarget = new GlideDrawableImageViewTarget(resultState);
				Glide.with(MessageCustomActivity.this).load(R.raw.sending_img).into(gifTarget);
				mConfirmLayout.setVisibility(View.GONE);
				mResultLayout.setVisibility(View.VISIBLE);

				//次回時のためにSharedPreferenceに入力内容を保持
				JSONObject jsonBody = new JSONObject();

				// Filled with the same preference keys that setLayout and initSpinner_area prefill
				// from, and written only when the save checkbox is ticked.
				SpStringData spData = new SpStringData();

				try {
					jsonBody.put("programId", mProgramId);
					if(mUse_name == 1) {
						// 表示用お名前
						String nickname = mNameText.getText().toString();
						jsonBody.put("name", nickname);
						spData.addPair("CONTRIBUTION_NAME", nickname);
					}
					if(mUse_address == 1) {
						// 郵便番号
						String zipcode = mZipCodeText.getText().toString();
						jsonBody.put("zip", zipcode);
						spData.addPair("ZIP_CODE", zipcode);

						KeyValuePair pref_pair = (KeyValuePair)mSpinner_pref.getSelectedItem();
						//都道府県コード
						String prefcode =pref_pair.getKey();
						jsonBody.put("prefcode", prefcode);
						spData.addPair("PREF_CODE", pref_pair.getKey());

						// citycode carries the city spinner's key at position 46 and the free-text
						// city otherwise. The value is remembered under CITY_CODE or CITY to
						// match.
						if(mSpinner_pref.getSelectedItemPosition() == 46) {
							prefcode = ((KeyValuePair)mSpinner_city.getSelectedItem()).getKey();
							spData.addPair("CITY_CODE", prefcode);
						} else {
							prefcode = mCityText.getText().toString();
							spData.addPair("CITY", prefcode);
						}

						jsonBody.put("citycode", prefcode);


						String townname = mTownText.getText().toString();
						String roomname = mRoomText.getText().toString();

						// Town and room are sent as one joined string, while preferences keep them
						// apart.
						jsonBody.put("townname",townname+roomname);

						spData.addPair("TOWN", townname);
						spData.addPair("ROOM", roomname);

					}
					if(mUse_real_name == 1) {
						//本名
						String real_name = mRealNameText.getText().toString();
						jsonBody.put("real_name",real_name);
						spData.addPair("USER_NAME", real_name);
					}
					if(mUse_tel == 1) {
						//電話番号
						String tel = mTelText.getText().toString();
						jsonBody.put("tel", tel);
						spData.addPair("TEL", tel);

					}
					if(mUse_mailaddress == 1) {
						//メールアドレス
						String mailaddr = mMailaddrText.getText().toString();
						jsonBody.put("mailaddress", mailaddr);
						spData.addPair("MAIL", mailaddr);

					}
					if(mUse_message == 1) {
						//メッセージ
						jsonBody.put("comment", mMessageText.getText().toString());
					}



					// survey holds one inner array per survey: type 0 gives one entry carrying the
					// text, type 1 one entry per ticked box, and type 2 one entry with the
					// selected key. For survey 3 with question ids 5 and 7 ticked, the inner array
					// is {survey_id 3, question_id 5} and {survey_id 3, question_id 7}.
					if(mSurveyList == null || mSurveyList.size() == 0) {

					}else {
						int surveyloop = mSurveyList.size();
						int i;

						JSONArray surveyArray = new JSONArray();

						for (i = 0; i < surveyloop; i++) {
							HashMap<String, Object> surveyHash = new HashMap<String, Object>();
							surveyHash = mSurveyList.get(i);
							final JSONArray singleArray = new JSONArray();//問題ごとに結果を入れる
							final int targetId = (int)surveyHash.get("survey_id");
							int type = (int) surveyHash.get("survey_type");
							if (type == 0) {//フリーテキスト
								//アンケートの答えをjsonに入れて送信

								JSONObject resultjson = new JSONObject();
								resultjson.put("survey_id",targetId);
								resultjson.put("result_text",((EditText)surveyHash.get("editText")).getText());
								resultjson.put("question_id","");
								singleArray.put(resultjson);

							} else if (type == 1)//複数選択
							{
								ArrayList<CheckBox> array = AppModel.autoCast(surveyHash.get("checkBoxList"));

								int size = array.size();
								int k;
								for(k = 0;k<size;k++)
								{
									CheckBox box = array.get(k);
									if(box.isChecked())
                                    {
                                        JSONObject resultjson = new JSONObject();
                                        resultjson.put("survey_id", targetId);
                                        resultjson.put("question_id", (int) box.getTag());
                                        resultjson.put("result_text", "");
                                        singleArray.put(resultjson);
                                    }
								}
							}else if(type == 2){

								JSONObject resultjson = new JSONObject();
								resultjson.put("survey_id",targetId);
								Spinner target = (Spinner)surveyHash.get("survey_sp");
								String targetquestionid = ((KeyValuePair)target.getSelectedItem()).getKey();
								resultjson.put("question_id",targetquestionid);
								resultjson.put("result_text","");
								singleArray.put(resultjson);

							}
							surveyArray.put(singleArray);
						}
						jsonBody.put("survey",surveyArray);
					}

					// With use_pic set to 1, uploadMessageData expects the response's detail to
					// carry the name under which uploadPhoto stores the picture.
					boolean isPhoto = false;
					if(mPhotoFilePath != null && !mPhotoFilePath.equals("")) {
						jsonBody.put("use_pic", "1");
						isPhoto = true;
					}
					else {
						jsonBody.put("use_pic", "0");
					}

					//asyncTaskの呼び出し
					SharedPreferences pref = SpAppPref.getPref(MessageCustomActivity.this);

					// The stored user id and key are sent as rnb_id and rnb_key; an empty string
					// is sent when none is stored.
					jsonBody.put("rnb_id", pref.getString("USER_ID", ""));
					jsonBody.put("rnb_key", pref.getString("USER_KEY", ""));

					// The entered values are saved for the next visit only when the save checkbox
					// on the confirm pane is ticked.
					if (((CheckBox)findViewById(R.id.save_chk)).isChecked())
					{
						spData.apply(pref);
					}
					uploadMessageData(jsonBody,isPhoto);
				} catch (JSONException e) {
				}
			}
		});

		// Returns to MainActivity. The flags clear the activities above an existing instance and
		// reuse that instance rather than creating a new one.
		View btnExit = findViewById(R.id.msg_result_btn_exit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.protect(v);
				Intent intent = new Intent(MessageCustomActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});
	}
	/**
	 * Stores the raw layout plus the value of each enabled field. Survey answers are keyed by
	 * survey id: free text through the EditText tag, checkboxes as the list of ticked question-id
	 * tags, and spinners by position. Positions are saved rather than keys, so restoring assumes
	 * the adapters hold the same items.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("MSG_LAYOUT",layoutData);
		if(mUse_name == 1) {
			outState.putString("MSG_NICKNAME", mNameText.getText().toString());
		}
		if(mUse_mailaddress == 1) {
			outState.putString("MSG_MAILADDRESS", mMailaddrText.getText().toString());
		}
		if(mUse_tel == 1) {
			outState.putString("MSG_TEL", mTelText.getText().toString());
		}
		if(mUse_message == 1) {
			outState.putString("MSG_COMMENT", mMessageText.getText().toString());
		}
		if(mUse_address == 1) {
			Log.d("post data1","city select:"+ (mSpinner_city == null));
			outState.putString("MSG_ZIPCODE",mZipCodeText.getText().toString());
			outState.putInt("MSG_PREF_CODE",mSpinner_pref.getSelectedItemPosition());
			outState.putInt("MSG_CITY_CODE",mSpinner_city.getSelectedItemPosition());
			outState.putString("MSG_CITY_TEXT",mCityText.getText().toString());
			outState.putString("MSG_TOWN_TEXT",mTownText.getText().toString());
			outState.putString("MSG_ROOM_TEXT",mRoomText.getText().toString());
		}
		if(mUse_real_name == 1){
			outState.putString("MSG_NAME",mRealNameText.getText().toString());
		}
		if(mUse_survey == 1) {

			int surveyloop = mSurveyList.size();
			int i;
			for (i = 0; i < surveyloop; i++) {
				HashMap<String, Object> surveyHash = new HashMap<String, Object>();
				surveyHash = mSurveyList.get(i);
				int type = (int) surveyHash.get("survey_type");
				if (type == 0){//フリーテキスト
					EditText target = (EditText)surveyHash.get("editText");
					outState.putString("MSG_FREE_TEXT_INPUT"+target.getTag().toString(),target.getText().toString());
				}else if(type == 1)//複数選択
				{
					ArrayList<CheckBox> array = AppModel.autoCast(surveyHash.get("checkBoxList"));
					int id = AppModel.autoCast(surveyHash.get("survey_id"));
					ArrayList<String> checktags = new ArrayList<>();
					for(CheckBox box:array)
					{
						String tag = box.getTag().toString();
						if(box.isChecked())
						{
							checktags.add(tag);
						}
					}
					outState.putStringArrayList("MSG_FREE_CHECKBOX"+id,checktags);
				}else if(type == 2){

					Spinner target = (Spinner)surveyHash.get("survey_sp");
					outState.putInt("MSG_FREE_SELECTBOX"+AppModel.autoCast(surveyHash.get("survey_id")),target.getSelectedItemPosition());
				}

			}
		}
		if(mUse_photo == 1) {
			outState.putString("MSG_FILE_PATH", mPhotoFilePath);
			outState.putParcelable("MSG_FILE_URI", mPhotoFileUri);
		}
	}
	/**
	 * Mirror of onSaveInstanceState that uses the same keys. It runs only after setLayout has
	 * rebuilt the views from the saved layout.
	 */
	private void setSavedInstanceValue(Bundle savedInstanceState)
	{
		if(mUse_name == 1) {
			mNameText.setText(savedInstanceState.getString("MSG_NICKNAME"));
		}
		if(mUse_mailaddress == 1) {
			mMailaddrText.setText(savedInstanceState.getString("MSG_MAILADDRESS"));
		}
		if(mUse_tel == 1) {
			mTelText.setText(savedInstanceState.getString("MSG_TEL"));
		}
		if(mUse_message == 1) {
			mMessageText.setText(savedInstanceState.getString("MSG_COMMENT"));
		}
		if(mUse_address == 1) {
			Log.d("post data2","city select:"+ (mSpinner_city == null));
			mZipCodeText.setText(savedInstanceState.getString("MSG_ZIPCODE"));
			mSpinner_pref.setSelection(savedInstanceState.getInt("MSG_PREF_CODE"));
			mSpinner_city.setSelection(savedInstanceState.getInt("MSG_CITY_CODE"));
			mCityText.setText(savedInstanceState.getString("MSG_CITY_TEXT"));
			mTownText.setText(savedInstanceState.getString("MSG_TOWN_TEXT"));
			mRoomText.setText(savedInstanceState.getString("MSG_ROOM_TEXT"));
		}
		if(mUse_real_name == 1){
			mRealNameText.setText(savedInstanceState.getString("MSG_NAME"));
		}
		if(mUse_survey == 1) {

			int surveyloop = mSurveyList.size();
			int i;
			for (i = 0; i < surveyloop; i++) {
				HashMap<String, Object> surveyHash = new HashMap<String, Object>();
				surveyHash = mSurveyList.get(i);
				int type = (int) surveyHash.get("survey_type");
				if (type == 0){//フリーテキスト
					EditText target = (EditText)surveyHash.get("editText");
					// The key is rebuilt from the field's survey-id tag, matching the one
					// onSaveInstanceState wrote.
					target.setText(savedInstanceState.getString("MSG_FREE_TEXT_INPUT"+target.getTag().toString()));
				}else if(type == 1)//複数選択
				{
					ArrayList<CheckBox> array = AppModel.autoCast(surveyHash.get("checkBoxList"));
					ArrayList<String> checktags = savedInstanceState.getStringArrayList("MSG_FREE_CHECKBOX"+AppModel.autoCast(surveyHash.get("survey_id")));
					for(CheckBox box:array)
					{
						String tag = box.getTag().toString();
						// Each box is set from whether its tag is in the saved list, so unticked
						// boxes are cleared explicitly.
						if(checktags.contains(box.getTag().toString()))
						{
							box.setChecked(true);
						}else{
							box.setChecked(false);
						}
					}
				}else if(type == 2){

					Spinner target = (Spinner)surveyHash.get("survey_sp");
					target.setSelection(savedInstanceState.getInt("MSG_FREE_SELECTBOX"+AppModel.autoCast(surveyHash.get("survey_id"))));
				}

			}
		}
	}

	/**
	 * Used for every failure to fetch or parse the form and area data. OK closes the activity,
	 * since the form cannot be used without that data.
	 */
	private void showServerErrorDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_error);
		builder.setMessage(R.string.msg_network_ng);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * OK only dismisses, leaving the input pane as it is for corrections.
	 */
	private void showInputAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Fetches the prefecture list, keeps entries with a non-empty prefcode as {code, name} pairs,
	 * stores it on the application model and chains loadCityData. The spinners are filled only
	 * after both lists have arrived.
	 */
	private void loadPrefData() {
		//非同期タスクをスレッドプールで実行する
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				HttpManager httpManager = new HttpManager();
				String responseJson = null;

				// HTTPリクエストを実行し、サーバーレスポンスを取得
				try {
					responseJson = httpManager.doGet(SpAppURL.GET_PREF_LIST);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				return responseJson;

			}

			//非同期処理の結果をうけとってUI処理を行う


			@Override
			protected void onPostExecute(String response) {
				if(response == null) {
					showServerErrorDialog();
					return;
				}
				try {
					// サーバーレスポンスをJSONにバインド
					JSONArray json = new JSONArray(response);
					String value;
					String key;


					ArrayList<String[]> prefList = new ArrayList<> ();
					// サーバーレスポンスをパース
					int loopCount = json.length();
					for(int i = 0; i < loopCount; i++) {

						JSONObject prefObj = (JSONObject)json.get(i);
						key = JSONUtils.optString(prefObj,"prefcode","");
						if(!key.equals("")) {
							value = JSONUtils.optString(prefObj, "prefname","");

							final String[] pref = {key,value};
							prefList.add(pref);
						}
					}
					//都道府県リストを予め保存
					CustomApplication app = (CustomApplication)getApplicationContext();
					AppModel model = app.getModel();

					model.setPrefList(prefList);

					//市町村リストの取得
					loadCityData();

				}
				catch (JSONException je) {
					showServerErrorDialog();
					return;
				}

			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Fetches the city list the same way and stores it on the model. It then fills the area
	 * spinners from the model's prefecture list and restores the saved TOWN; a missing prefecture
	 * list ends in the server error dialog.
	 */
	private void loadCityData() {
		//非同期タスクをスレッドプールで実行する
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				HttpManager httpManager = new HttpManager();
				String responseJson = null;

				// HTTPリクエストを実行し、サーバーレスポンスを取得
				try {
					responseJson = httpManager.doGet(SpAppURL.GET_CITY_LIST);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				return responseJson;

			}

			//非同期処理の結果をうけとってUI処理を行う


			@Override
			protected void onPostExecute(String response) {
				if(response == null) {
					showServerErrorDialog();
					return;
				}
				try {
					// サーバーレスポンスをJSONにバインド
					JSONArray json = new JSONArray(response);
					String value;
					String key;

					ArrayList<String[]> cityList = new ArrayList<>();
					// サーバーレスポンスをパース
					int loopCount = json.length();
					for(int i = 0; i < loopCount; i++) {

						JSONObject cityObj = (JSONObject)json.get(i);
						key = JSONUtils.optString(cityObj, "citycode","");
						if(!key.equals("")) {
							value = JSONUtils.optString(cityObj, "cityname","");

							final String[] city = {key,value};
							cityList.add(city);
						}
					}

					CustomApplication app = (CustomApplication)getApplicationContext();
					AppModel model = app.getModel();

					model.setCityList(cityList);

					mPrefList = model.getPrefList();
					if(mPrefList != null && mPrefList.size() != 0) {

						initSpinner_area();
						final SharedPreferences pref = SpAppPref.getPref(MessageCustomActivity.this);
						String town = pref.getString("TOWN","");
						if(!town.equals(""))
						{
							mTownText.setText(town);
						}
					}else{
						showServerErrorDialog();
						return;
					}

				}
				catch (JSONException je) {
					showServerErrorDialog();
					return;
				}

			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
		/**
		 * Picks a photo by API level. From 33 it uses the system Photo Picker, which needs no
		 * storage permission, and shows a toast when the picker is unavailable. Below 33 it
		 * requests READ_EXTERNAL_STORAGE with request code 0 when not yet granted, and starts
		 * picking at once when it is.
		 */
		private void checkStoragePermission() {
			//パーミッション確認

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {
					photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder()
								.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
								.build()
					);
				} else {
					Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
				}
			} else if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				// 未許可なのでパーミッションを要求
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
						0);
			} else {
				pickPhotoFromGallery();
			}
		}

		/**
		 * Request code 0 comes from checkStoragePermission. A grant starts the gallery pick, while
		 * a denial or an empty result does nothing.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			switch (requestCode) {
				case 0:
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

						pickPhotoFromGallery();
					}
				default:
					break;
			}
		}

	/**
	 * Handles a URI from either launcher; null, as on cancel, changes nothing. It keeps the URI
	 * and derives a name used for its extension. It then decodes the image twice from fresh
	 * streams, bounds first and pixels second, because the first decode has already consumed its
	 * stream.
	 */
	private void selectPhoto(Uri uri) {
		if (uri != null) {
			mPhotoFileUri = uri;
			String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};

			Cursor compatCursor = getContentResolver().query(uri, projection, null, null, null);
			compatCursor.moveToFirst();

			int displayNameIndex = compatCursor.getColumnIndex(projection[0]);
			int mimeTypeIndex = compatCursor.getColumnIndex(projection[1]);

			String mimeType = compatCursor.getString(mimeTypeIndex);
			// A MIME type found in IMAGE_MAP gives "default." plus the mapped extension; otherwise
			// the display name is used as it is.
			if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
				mPhotoFilePath = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
			} else {
				mPhotoFilePath = compatCursor.getString(displayNameIndex);
			}

			compatCursor.close();
			try {
				InputStream is = getContentResolver().openInputStream(uri);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeStream(is, null, options);
				float rate = ((float) options.outHeight) / ((float) options.outWidth);
				int maxWidth = Math.min((int) Math.ceil(mDensity * 240), mWidth - (int) Math.ceil(mDensity * 20));
				int previewHeight = (int) Math.ceil(maxWidth * rate);

				options.inJustDecodeBounds = false;

				Bitmap retBitmap;
				// Same sizing as the confirm preview: sample by the integer width ratio, then
				// scale exactly to maxWidth x previewHeight.
				if (options.outWidth > maxWidth) {
					options.inSampleSize = (int) Math.floor(options.outWidth / maxWidth);
					is.close();
					InputStream nis = getContentResolver().openInputStream(mPhotoFileUri);
					retBitmap = BitmapFactory.decodeStream(nis, null, options);
					nis.close();
					if (retBitmap != null) {
						retBitmap = Bitmap.createScaledBitmap(retBitmap, maxWidth, previewHeight, false);
					} else {
						showImageAlertDialog();
						return;
					}
				} else {
					is.close();
					InputStream nis = getContentResolver().openInputStream(mPhotoFileUri);
					retBitmap = BitmapFactory.decodeStream(nis);
					nis.close();
					if(retBitmap == null){
						showImageAlertDialog();
						return;
					}
				}
				// A failed decode has already returned through showImageAlertDialog, so the
				// thumbnail is shown only for a decoded bitmap.
				mPhotoImg.setImageBitmap(retBitmap);
				mThumbLayout.setVisibility(View.VISIBLE);
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}


	/**
	 * Collects the saved USER_NAME and CONTRIBUTION_NAME that are non-empty, in that order, so the
	 * array has zero, one or two entries.
	 */
	private String[] getNameList() {

		final SharedPreferences pref = SpAppPref.getPref(this);

		String userName	= pref.getString("USER_NAME", "");
		String contributionName = pref.getString("CONTRIBUTION_NAME", "");

		String[] names;

		if (!userName.equals("") && !contributionName.equals("")) {
			names = new String[] {userName, contributionName};
		}
		else if (!userName.equals("")) {
			names = new String[] {userName};
		}
		else if (!contributionName.equals("")) {
			names = new String[] {contributionName};
		}
		else {
			names = new String[] {};
		}

		return names;
	}

	/**
	 * Only reached below API 33. On 29 to 32 it uses the GetContent launcher, whose result goes to
	 * selectPhoto. Below 29 it starts a gallery pick with REQUEST_SELECT_PHOTO, handled in
	 * onActivityResult.
	 */
	private void pickPhotoFromGallery() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			mGetPhotoContent.launch("image/*");
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_SELECT_PHOTO);
		}
	}

	/**
	 * Handles the gallery pick used below API 29. Any result other than OK is ignored. Otherwise
	 * the image's file path is read from the MediaStore DATA column, and a preview is decoded from
	 * that path with the same sizing as selectPhoto.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_SELECT_PHOTO:

				if (resultCode != RESULT_OK) {
					return;
				}

				Bitmap photoBitmap = null;

				try {
					photoBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), null);
				} catch (Exception e) {
				}

				if (data == null && photoBitmap != null && photoBitmap.getByteCount() == 0) {
					break;
				}

				Cursor cursor;
				String[] columns = {MediaStore.Images.Media.DATA};

				if (data == null && photoBitmap.getByteCount() != 0) {
					cursor = this.getContentResolver().query(null, columns, null, null, null);
				}
				else {
					Uri uri = data.getData();
					cursor = this.getContentResolver().query(uri, columns, null, null, null);
				}

				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(columns[0]);
				mPhotoFilePath = cursor.getString(columnIndex);
				cursor.close();

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(mPhotoFilePath, options);
				float rate = ((float)options.outHeight) / ((float)options.outWidth);
				int maxWidth = Math.min((int)Math.ceil(mDensity*240), mWidth - (int)Math.ceil(mDensity*20));
				int previewHeight = (int)Math.ceil(maxWidth*rate);

				options.inJustDecodeBounds = false;

				Bitmap retBitmap;
				if (options.outWidth > maxWidth) {
					options.inSampleSize = (int)Math.floor((options.outWidth / maxWidth));
					retBitmap = BitmapFactory.decodeFile(mPhotoFilePath, options);
					if (retBitmap != null) {
						retBitmap = Bitmap.createScaledBitmap(retBitmap, maxWidth, previewHeight, false);
					}else{
						showImageAlertDialog();
						return;
					}
				}
				else {
					retBitmap = BitmapFactory.decodeFile(mPhotoFilePath, options);
					if(retBitmap == null) {
						showImageAlertDialog();
						return;
					}
				}

				mPhotoImg.setImageBitmap(retBitmap);
				mThumbLayout.setVisibility(View.VISIBLE);

				break;
			default:
				break;
		}
	}

	/**
	 * OK only dismisses; callers have already switched back to the confirm pane so that the user
	 * can send again.
	 */
	private void showSendErrorDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_error);
		builder.setMessage("メッセージの送信に失敗しました。");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	/**
	 * Sends the JSON text as a file part named CT with the file name messageData.txt. Success is
	 * responseCode "0": without a photo that completes the post, and with one, detail must carry
	 * the server-side file name for uploadPhoto, an empty detail counting as failure. Every
	 * failure returns to the confirm pane and shows the send error dialog.
	 */
	private void uploadMessageData(JSONObject jsonData, final boolean isPhoto) {
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {

				HttpManager httpManager = new HttpManager();
				String response = null;
				// HTTPリクエストを実行し、サーバーレスポンスを取得
				try {
					// getBytes uses the platform default charset, which is UTF-8 on Android.
					response = httpManager.doFileUpload(SpAppURL.MSG_SEND_MESSAGE, "CT", "messageData.txt", params[0].getBytes());
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				return response;

			}

			@Override
			protected void onPostExecute(String response) {

				if(response != null) {
					try {
						// サーバーレスポンスをJSONにバインド
						JSONObject json = new JSONObject(response);
						String code = JSONUtils.optString(json,"responseCode");
						if (code.equals("0")) {

							if (isPhoto) {
								String detail = JSONUtils.optString(json,"detail");
								if (detail.equals("")) {
									mConfirmLayout.setVisibility(View.VISIBLE);
									mResultLayout.setVisibility(View.GONE);
									showSendErrorDialog();
								} else {
									uploadPhoto(detail);
								}
							} else {
								setCompleted();
							}

						} else {
							mConfirmLayout.setVisibility(View.VISIBLE);
							mResultLayout.setVisibility(View.GONE);
							showSendErrorDialog();
						}

					} catch (JSONException e) {
						Log.e(TAG, e.getMessage(), e);
						mConfirmLayout.setVisibility(View.VISIBLE);
						mResultLayout.setVisibility(View.GONE);
						showSendErrorDialog();
					}
				}else{
					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);
					showSendErrorDialog();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonData.toString());
	}

	/**
	 * Last step after the message, and the photo if any, have been accepted. It calls
	 * callPointAddApiWithType with "4", logs the event, swaps the sending image and texts for the
	 * completed ones, and shows the ad area, the completion dialog and the exit button. Finally it
	 * deletes the saved draft.
	 */
	private void setCompleted() {
		callPointAddApiWithType("4", mProgramId);
		Bundle bundle = new Bundle();
		mAnalytics.logEvent("rbc_msg_end",bundle);
		accessInfo.callAccessLogApiWithParam("メッセージ投稿完了", mProgramId);
		TextView result_text = findViewById(R.id.msg_result_top);
		result_text.setText(R.string.msg_end_top2);

		ImageView result_img = findViewById(R.id.msg_result_state);
		result_img.setImageResource(R.drawable.send_complete);

		TextView result_note = findViewById(R.id.msg_result_note);
		result_note.setText(R.string.msg_end_2);
		//AdMobバナー表示
		mAdmobLayout.setVisibility(View.VISIBLE);

		CompleteSendDialog.MessageCompleteDialog(MessageCustomActivity.this).show();

		View btnExit = findViewById(R.id.msg_result_btn_exit);
		btnExit.setVisibility(View.VISIBLE);
		//完了画面でメッセージ保存を削除
		SharedPreferences pref = SpAppPref.getPref(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("SAVE_MESSAGE");
		editor.apply();

	}

	/**
	 * Copies the photo into the cache under the server's file name plus the original extension,
	 * then uploads that copy as a picture part. Success requires a non-empty response array whose
	 * first object has responseCode "0".
	 */
	private void uploadPhoto(String fileName) {
		if (!saveTempPhoto(fileName)) {
			mConfirmLayout.setVisibility(View.VISIBLE);
			mResultLayout.setVisibility(View.GONE);
			showSendErrorDialog();
			return;
		}

		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {

				HttpManager httpManager = new HttpManager();
				String response = null;
				// HTTPリクエストを実行し、サーバーレスポンスを取得
				try {
					response = httpManager.doFileUpload(SpAppURL.MSG_UPLOAD_PIC, "picture", params[0]);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return response;
			}

			//非同期処理の結果をうけとってUI処理を行う
			@Override
			protected void onPostExecute(String response) {

				if(response != null) {
					try {
						// サーバーレスポンスをJSONにバインド
						JSONArray json = new JSONArray(response);
						if (json.length() == 0) {
							mConfirmLayout.setVisibility(View.VISIBLE);
							mResultLayout.setVisibility(View.GONE);
							showSendErrorDialog();
							return;
						}

						JSONObject data = (JSONObject) json.get(0);

						String code = JSONUtils.optString(data,"responseCode");
						if (code.equals("0")) {
							setCompleted();
						} else {
							mConfirmLayout.setVisibility(View.VISIBLE);
							mResultLayout.setVisibility(View.GONE);
							showSendErrorDialog();
						}

					} catch (JSONException je) {
						Log.e(TAG, je.getMessage(), je);
						mConfirmLayout.setVisibility(View.VISIBLE);
						mResultLayout.setVisibility(View.GONE);
						showSendErrorDialog();
					}
				}
				else{
					mConfirmLayout.setVisibility(View.VISIBLE);
					mResultLayout.setVisibility(View.GONE);
					showSendErrorDialog();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPhotoFilePathTemp);
	}


	/**
	 * Copies the image byte for byte into the cache directory, reading the content URI on API 29
	 * and later and the file path below that. It returns false when opening, copying or closing
	 * fails. For detail abc and a photo name of default.jpg, the target is cacheDir/abc.jpg.
	 */
	private boolean saveTempPhoto(String fileName) {
		boolean ret = true;
		InputStream is = null;
		ReadableByteChannel rd = null;
		FileOutputStream fos = null;
		FileChannel fc = null;

		String ext = getExtension(mPhotoFilePath);
		mPhotoFilePathTemp = getCacheDir().getAbsolutePath() + "/" + fileName + "." + ext;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				is = getContentResolver().openInputStream(mPhotoFileUri);
			} else {
				is = new FileInputStream(mPhotoFilePath);
			}

			rd = Channels.newChannel(is);

			fos = new FileOutputStream(mPhotoFilePathTemp);
			fc = fos.getChannel();

			// A 4096-byte buffer: flip exposes the bytes just read for writing, and clear resets
			// it for the next read.
			ByteBuffer bb = ByteBuffer.allocate(4096);
			while (rd.read(bb) != -1) {
				bb.flip();
				fc.write(bb);
				bb.clear();
			}
		}
		catch (FileNotFoundException fe) {
			ret = false;
		}
		catch (IOException ie) {
			ret = false;
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					ret = false;
				}
			}
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					ret = false;
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					ret = false;
				}
			}

			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
					ret = false;
				}
			}
		}

		return ret;
	}

	/**
	 * Returns the text after the last dot: "default.jpg" gives "jpg", and a name without a dot
	 * comes back whole.
	 */
	public String getExtension(String fileName) {
		String[] items = fileName.split("\\.");
		return items[items.length - 1];
	}


	/**
	 * Resets every enabled field, the photo, all survey answers and the saved draft. The
	 * prefecture returns to position 46 and the city spinner to its placeholder.
	 */
	private void clearMessageData() {
        if(mUse_photo == 1) {
            mPhotoImg.setImageBitmap(null);
            mThumbLayout.setVisibility(View.GONE);
            mPhotoFilePath = "";
        }

        if(mUse_name == 1) {
            mNameText.setText("");
        }

        if(mUse_real_name == 1) {
            mRealNameText.setText("");
        }

        if(mUse_tel == 1) {
            mTelText.setText("");
        }

        if(mUse_mailaddress == 1) {
            mMailaddrText.setText("");
        }

        if(mUse_address == 1) {
            mZipCodeText.setText("");
            mSpinner_pref.setSelection(46);
            mSpinner_city.setSelection(0);
            mCityText.setText("");
            mTownText.setText("");
            mRoomText.setText("");
        }

        if(mUse_message == 1) {
            mMessageText.setText("");
        }

		SharedPreferences pref = SpAppPref.getPref(this);
		SharedPreferences.Editor editor = pref.edit();

		editor.remove("SAVE_MESSAGE");

		// 保存
		editor.apply();
		if(mSurveyList == null || mSurveyList.size() == 0) {

		}else{
			int surveyloop = mSurveyList.size();
			int i;
			for(i = 0;i<surveyloop;i++)
			{
				HashMap<String,Object> surveyHash = new HashMap<String,Object>();
				surveyHash = mSurveyList.get(i);
				int type = (int)surveyHash.get("survey_type");
				if (type == 0){//フリーテキスト
					EditText target = (EditText)surveyHash.get("editText");
					target.setText("");
				}else if(type == 1)//複数選択
				{
					ArrayList<CheckBox> array = AppModel.autoCast(surveyHash.get("checkBoxList"));
					for(CheckBox box:array)
					{
						box.setChecked(false);
					}
				}else if(type == 2){
						Spinner target = (Spinner)surveyHash.get("survey_sp");
						target.setSelection(0);
				}
			}
		}
	}

	/**
	 * Fills the prefecture spinner from mPrefList and the city spinner with a placeholder plus the
	 * cities whose code starts with "47". It then selects the saved prefecture and city. Choosing
	 * position 46 shows the city spinner and clears the city text; any other position hides the
	 * spinner, resets it to the placeholder and shows the text field.
	 */
	private void initSpinner_area()
	{
		class PairContainer {
			KeyValuePair pair;
		}

		PairAdapter spadapter_pref = new PairAdapter(this, android.R.layout.simple_spinner_item);
		PairAdapter spadapter_city = new PairAdapter(this, android.R.layout.simple_spinner_item);

		int size = mPrefList.size();
		int i;
		for(i = 0;i<size;i++)
		{
			final String[] prefData = mPrefList.get(i);
			KeyValuePair kvp = new KeyValuePair(prefData[0],prefData[1]);
			spadapter_pref.add(kvp);
		}

		spadapter_pref.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_pref.setAdapter(spadapter_pref);

		mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				//都道府県選択時の処理

				if(pos == 46)
				{
					mCityText.setVisibility(View.GONE);
					mCityText.setText("");
					mSpinner_city.setVisibility(View.VISIBLE);
				}else {
					mSpinner_city.setVisibility(View.GONE);
					mSpinner_city.setSelection(0);
					mCityText.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> p) {
			}
		});

		//保存済みの市町村を選択状態にする
		final SharedPreferences pref = SpAppPref.getPref(this);
		// The saved CITY_CODE picks the city spinner's default position; with nothing saved, the
		// placeholder at position 0 stays selected.
		String city_code = pref.getString("CITY_CODE","");
		spadapter_city.add(new KeyValuePair("","市町村"));
		int defcitySelect = 0;
		mCityList = ((CustomApplication) getApplicationContext()).getModel().getCityList();
		if(mCityList != null) {
			size = mCityList.size();
			for (i = 0; i < size; i++) {
				final String[] cityData = mCityList.get(i);
				KeyValuePair pair = new KeyValuePair(cityData[0], cityData[1]);
				if ("47".equals(cityData[0].substring(0, 2))) {
					spadapter_city.add(pair);
				}
				if (cityData[0].equals(city_code)) {
					defcitySelect = spadapter_city.getPosition(pair);
				}
			}
		}

		spadapter_city.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_city.setAdapter(spadapter_city);
		mSpinner_city.setSelection(defcitySelect);
		mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> p) {
			}
		});

		// PREF_CODE is the saved prefecture key, turned into a position by subtracting 1: "01"
		// selects position 0 and "47" position 46. With nothing saved, position 46 is chosen.
		String preToSel = pref.getString("PREF_CODE","");
		if(!StringUtils.isEmptyTrm(preToSel)) {
		   mSpinner_pref.setSelection(Integer.parseInt(preToSel)-1);
		}else{
			mSpinner_pref.setSelection(46);
		}

		String city = pref.getString("CITY","");
		mCityText.setText(city);
	}

	/**
	 * Shown when a picked image cannot be decoded; OK only dismisses.
	 */
	private void showImageAlertDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_warning);
		builder.setMessage("画像の読み込みに失敗しました。");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Asks before leaving. OK logs which pane was left, input or confirm, and finishes the
	 * activity; Cancel stays on the form.
	 */
	private void showBackAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.backhome_title_pmsg);
		builder.setMessage(R.string.backhome_alert_pmsg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if(mInputLayout.getVisibility() == View.VISIBLE) {
					Bundle bundle = new Bundle();
					mAnalytics.logEvent("rbc_msg_input_prev", bundle);
				}


				if(mConfirmLayout.getVisibility() == View.VISIBLE) {
					Bundle bundle = new Bundle();
					mAnalytics.logEvent("rbc_msg_confirm_prev", bundle);
				}
				finish();

			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		AlertDialog dialog;
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Menu key presses are swallowed. While the result pane shows, every key-down is consumed, so
	 * the sent form cannot be revisited. Back on the confirm pane returns to input, and on the
	 * input pane asks through showBackAlertDialog.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			if(event.getKeyCode() == KeyEvent.KEYCODE_MENU) return true;

			// 送信完了より先には戻れない
			if (mResultLayout.getVisibility() == View.VISIBLE) {
				return true;
			}

			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (mConfirmLayout.getVisibility() == View.VISIBLE) {
					mConfirmLayout.setVisibility(View.GONE);
					mInputLayout.setVisibility(View.VISIBLE);
					return true;
				} else {
					showBackAlertDialog();
					return true;
				}

			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Confirms that the draft button stored the message; OK only dismisses.
	 */
	private void showSaveMessageDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("メッセージを保存しました。");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog dialog;
		dialog = builder.create();
		dialog.show();
	}

}
