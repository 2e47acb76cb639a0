/*
 * Lets the user pick the programme that a video or photo is posted to, then opens the posting
 * screen for it. onCreate wires the two buttons and starts loadProgramData, which fetches the list
 * JSON on the thread pool. Back on the UI thread, parseProgramList turns it into ProgramData rows
 * behind a placeholder, and initSpinner_program shows them. mSpinner_program stays null until a
 * list with a real programme is shown, and the confirm button checks this first. A failed request,
 * unparsable JSON and an empty list each end in a dialog whose OK finishes the screen.
 */
package jp.co.valvario.rbcapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;

import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.ViewUtils;
import mylib.adapter.ProgramDataAdapter;
import mylib.data.ProgramData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 動画・写真投稿の番組選択画面（MessageProgramActivity の投稿版）。
 * A programme without a layout opens ContributionActivity; one with a layout opens
 * ContributionCustomActivity with its layout_id. The screen is the message picker's layout.
 */
public class ContributionProgramActivity extends BaseAppCompatActivity
{
	static final boolean DEBUG = false;
	static final String TAG = "ContProgramActivity";
	private FirebaseAnalytics mAnalytics;
	//UI parts
	private Spinner mSpinner_program;

	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_message_program );
		mAnalytics = FirebaseAnalytics.getInstance(this);

		//[前へ]
		findViewById( R.id.msg_program_reset_btn ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick ( View v )
			{
				ViewUtils.protect( v );

				mAnalytics.logEvent("rbc_scoop_select_prev", new Bundle());
				finish();
			}
		} );

		//[確定]
		findViewById( R.id.msg_program_confirm_btn ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick ( View v )
			{
				ViewUtils.protect( v );

				// 番組一覧の取得前・取得失敗時
				if (mSpinner_program == null) {
					// The dialog's OK finishes the screen, so a tap before the list arrives, or
					// after a failed load, ends the picker.
					createServerErrorDialog().show();
					return;
				}

				// initSpinner_program gives the adapter a list holding only ProgramData, which
				// this cast relies on.
				ProgramData pd = ( ProgramData ) mSpinner_program.getSelectedItem();
				String nextId = pd.getId();
				String nextName = pd.getTitle();

				// 先頭はダミーの選択肢
				if ( StringUtils.isEmptyTrm( nextId ) || "0".equals( nextId ) )
				{
					// The placeholder added first in parseProgramList has id "0", so leaving it
					// selected lands here.
					showInputAlertDialog( "番組名を選択してください。" );
					return;
				}

				mAnalytics.logEvent("rbc_scoop_select_next", new Bundle());
				// The log carries the chosen programme id as its param.
				accessInfo.callAccessLogApiWithParam("動画・写真投稿番組選択", nextId);

				String layoutId = pd.getLayoutId();
				Intent intent;
				// parseProgramList defaults a missing contribution_layout_id to "0", so a missing
				// id and "0" both mean the fixed screen. Any other value, for example "3", opens
				// the custom screen with that id.
				if (StringUtils.isEmptyTrm(layoutId) || "0".equals(layoutId)) {
					// レイアウト指定無しの場合は固定の投稿画面
					intent = new Intent( ContributionProgramActivity.this, ContributionActivity.class );
				} else {
					// レイアウト指定があった場合はレイアウト指定の投稿画面
					intent = new Intent( ContributionProgramActivity.this, ContributionCustomActivity.class );
					intent.putExtra( ContributionCustomActivity.INTENT_EXTRA_PROGRAM_LAYOUT_ID, layoutId );
				}
				//アクティビティへ番組名と番組IDをIntentにセットして渡します。
				intent.putExtra( ContributionActivity.INTENT_EXTRA_PROGRAM_ID, nextId );
				// Both target screens read the id and the name under ContributionActivity's keys.
				intent.putExtra( ContributionActivity.INTENT_EXTRA_PROGRAM_NAME, nextName );
				startActivity( intent );
			}
		} );
		// Started after the listeners are set. Until it completes, the confirm button hits the
		// null check.
		loadProgramData();
	}

	/**
	 * APIが応答しないときにダイアログを表示して終了します。
	 */
	private AlertDialog createServerErrorDialog ()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		// Not cancelable, so back cannot close the dialog and leave a screen without a list; OK is
		// the only way out.
		builder.setCancelable( false );
		//APIによる番組情報の取得に失敗した場合のメッセージです。
		builder.setMessage( R.string.msg_network_ng_3 );
		builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick ( DialogInterface dialogInterface, int i )
			{
				finish();
			}
		} );
		return builder.create();
	}

	private void showInputAlertDialog ( String message )
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		alertDialogBuilder.setMessage( message );
		alertDialogBuilder.setPositiveButton( R.string.ok, null );
		alertDialogBuilder.create().show();
	}

	private void loadProgramData ()
	{
		// Runs on THREAD_POOL_EXECUTOR rather than AsyncTask's serial default, so it does not
		// queue behind other tasks.
		new AsyncTask< Void, Void, String >()
		{
			@Override
			protected String doInBackground ( Void... params )
			{
				HttpManager http = new HttpManager();
				/* 番組一覧のJSONを要求します。
				 */
				String data = null;
				try
				{
					// An IOException is logged and leaves data null, which onPostExecute treats as
					// a failure.
					data = http.doGet( SpAppURL.CONTRIBUTION_GET_PROGRAM_LIST );
				}
				catch ( IOException e )
				{
					Log.e( TAG, e.getMessage(), e );
				}
				return data;
			}

			@Override
			protected void onPostExecute ( String result )
			{
				// If the user left while the request was running, no dialog or view is touched.
				if ( isFinishing() )
				{
					return;
				}

				if ( result == null )
				{
					createServerErrorDialog().show();
					return;
				}
				try
				{
					initSpinner_program( parseProgramList( result ) );
				}
				catch ( JSONException e )
				{
					// 解析できない場合も取得失敗と同じ扱い
					Log.e( TAG, e.getMessage(), e );
					createServerErrorDialog().show();
				}
			}
		}.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}

	/**
	 * 番組一覧のJSONから選択肢を作ります。先頭はダミーの選択肢です。
	 */
	private ArrayList< ProgramData > parseProgramList ( String json ) throws JSONException
	{
		// The body must be a top-level JSON array; anything else throws and ends in the server
		// error dialog.
		JSONArray array = new JSONArray( json );
		ArrayList< ProgramData > dataList = new ArrayList<>();

		// getIdentifier returns 0 when the drawable is missing, the same icon value that the
		// default branch uses.
		int imgTv = getResources().getIdentifier( "tvguide_tv", "drawable", getPackageName() );
		int imgRadio = getResources().getIdentifier( "tvguide_radio", "drawable", getPackageName() );

		// The placeholder row has id "0", no schedule, no icon, white and layout "0"; the confirm
		// button rejects it.
		dataList.add( new ProgramData( "0", "番組を選択してください", "", 0, "#ffffff", "0" ) );

		for ( int i = 0; i < array.length(); i++ )
		{
			JSONObject program = array.getJSONObject( i );
			String programId = ProgramDataAdapter.changeNullToEmptyString( JSONUtils.optString( program, "sys_program_id" ) );
			// 番組IDの無いものは選択肢にしない
			if ( programId.equals( "" ) )
			{
				// Rows with an empty id are dropped, because the confirm button would treat them
				// like the placeholder.
				continue;
			}
			String programName = JSONUtils.optString( program, "name", "" );
			String layoutId = JSONUtils.optString( program, "contribution_layout_id", "0" );
			String schedules = JSONUtils.optString( program, "dayofweek", "" );
			String tv_rd = ProgramDataAdapter.changeNullToEmptyString( JSONUtils.optString( program, "tv_rd", "0" ) );

			// Example: tv_rd "TV" gives the TV icon and #deebf7, "R" gives the radio icon and
			// #ffccff, and anything else, including the default "0", gives no icon and white.
			switch ( tv_rd )
			{
				case "TV":
					dataList.add( new ProgramData( programId, programName, schedules, imgTv, "#deebf7", layoutId ) );
					break;
				case "R":
					dataList.add( new ProgramData( programId, programName, schedules, imgRadio, "#ffccff", layoutId ) );
					break;
				default:
					dataList.add( new ProgramData( programId, programName, schedules, 0, "#ffffff", layoutId ) );
					break;
			}
		}
		// The list always holds at least the placeholder, so size 1 means the server offered no
		// usable programme.
		return dataList;
	}

	/**
	 * Spinner番組を構築。番組が1つも無ければダイアログを表示して終える。
	 */
	private void initSpinner_program ( ArrayList< ProgramData > programList )
	{
		SpinnerAdapter adapter = new ProgramDataAdapter( LayoutInflater.from( getApplicationContext() ), programList );

		// With fewer than 2 rows only the placeholder is left, and mSpinner_program stays null.
		if ( adapter.getCount() < 2 )
		{
			showNoProgramAlertDialog();
			return;
		}

		// Assigned only here, once a usable list exists; the confirm button's null check depends
		// on this.
		mSpinner_program = findViewById( R.id.msg_program_sp );
		mSpinner_program.setAdapter( adapter );
	}

	private void showNoProgramAlertDialog ()
	{
		//投稿先の番組が存在しない場合のエラーを表示します。
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( R.string.title_error );
		builder.setMessage( "投稿先に選べる番組がありません。" );
		builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick ( DialogInterface dialogInterface, int i )
			{
				finish();
			}
		} );
		// Not cancelable, so only OK, which finishes the screen, closes it.
		builder.setCancelable( false );
		builder.create().show();
	}

	//本体ボタンの使用を制限します（メニュー非表示、戻るボタンの動作）
	@Override
	public boolean dispatchKeyEvent ( KeyEvent event )
	{
		// Only key-down events are handled. Returning true consumes them, so menu does nothing and
		// back finishes at once.
		if ( event.getAction() == KeyEvent.ACTION_DOWN )
		{
			if ( event.getKeyCode() == KeyEvent.KEYCODE_MENU )
			{
				return true;
			}
			if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK )
			{
				finish();
				return true;
			}
		}
		return super.dispatchKeyEvent( event );
	}
}
