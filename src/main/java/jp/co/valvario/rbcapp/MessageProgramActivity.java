/*
 * Lets the user pick which program to post a message to, using a spinner filled from a program
 * list fetched from the server, and then opens the message screen for that program. onCreate wires
 * the back and confirm buttons, then calls loadProgramData. That method downloads the list on a
 * background thread and, back on the main thread, parses it into ProgramData entries headed by a
 * placeholder and hands them to initSpinner_program. The spinner field stays null until that
 * succeeds, and the confirm button relies on this. The confirmed ID is saved under
 * LAST_MESSAGE_PROGRAM and preselected on the next visit.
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
import android.widget.AdapterView;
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
 * 番組選択画面。
 */
public class MessageProgramActivity extends BaseAppCompatActivity
{
	static final boolean DEBUG = false;
	static final String TAG = "MessageProgramActivity";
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

				mAnalytics.logEvent("rbc_msg_select_prev", new Bundle());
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

				// mSpinner_program is assigned only once a list with at least one real program has
				// been built, so null here means the fetch or parse failed, the list was empty, or
				// loading has not finished yet.
				if (mSpinner_program == null) {
					AlertDialog alertdialog = createServerErrorDialog();
					alertdialog.show();
				} else {
					ProgramData pd = ( ProgramData ) mSpinner_program.getSelectedItem();
					String nextId = pd.getId();
					String nextName = pd.getTitle();

					StringBuilder sb = new StringBuilder();
					// The placeholder entry put first by loadProgramData has ID "0", so confirming
					// while it is selected shows the selection prompt instead of moving on; a
					// blank ID is rejected the same way.
					if ( StringUtils.isEmptyTrm( pd.getId() ) || "0".equals( nextId ) )
					{
						if ( sb.length() > 0 )
						{
							sb.append( "\r\n" );
						}
						sb.append( "番組名を選択してください。" );
					}
					if ( sb.length() > 0 )
					{
						//エラーメッセージのAlertDialogを表示します。
						showInputAlertDialog( sb.toString() );
						return;
					}

					mAnalytics.logEvent("rbc_msg_select_next", new Bundle());
					accessInfo.callAccessLogApiWithParam("メッセージ投稿番組選択", nextId);
					// message_layout_id
					String message_layout_id = pd.getLayoutId();
					// "0" is also the default that parsing uses when message_layout_id is absent,
					// so programs without it go to MessageActivity; any other value goes to
					// MessageCustomActivity along with the layout ID.
					if (message_layout_id == null || "0".equals(message_layout_id)) {
						// レイアウト指定無しの場合は旧アクティビティに遷移
						Intent intent = new Intent ( MessageProgramActivity.this, MessageActivity.class );
						//アクティビティへ番組名と番組IDをIntentにセットして渡します。
						intent.putExtra( "program_id", nextId );
						intent.putExtra( "program_name", nextName );
						startActivity( intent );
					} else {
						// レイアウト指定があった場合は新アクティビティに遷移
						Intent intent = new Intent ( MessageProgramActivity.this, MessageCustomActivity.class );
						//アクティビティへ番組名と番組IDをIntentにセットして渡します。
						intent.putExtra( "program_id", nextId );
						intent.putExtra( "program_name", nextName );
						intent.putExtra( "layout_id", message_layout_id );
						startActivity( intent );
					}
					/**
					 * SpAppPrefのメッセージ投稿する番組をnextIdに保存します。
					 * 次回このアクティビティに遷移した際にこの番組が初期選択肢になります。
					 */
					SpAppPref.getPref( MessageProgramActivity.this ).edit().putString( "LAST_MESSAGE_PROGRAM", nextId ).apply();
				}
			}
		} );
		loadProgramData();
	}

	/**
	 * APIが応答しないときにダイアログを表示して終了します。
	 */
	private AlertDialog createServerErrorDialog ()
	{
		//エラーメッセージのAlertDialogを作成します。
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		// The dialog cannot be dismissed by back or an outside tap, so the only way out is OK,
		// which closes this screen.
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
		alertDialogBuilder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick ( DialogInterface dialog, int which )
			{

			}
		} );
		alertDialogBuilder.create().show();
	}

	private void loadProgramData ()
	{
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
					// If an IOException occurs, data stays null, which onPostExecute treats as a
					// server failure and answers with the error dialog.
					data = http.doGet( SpAppURL.MSG_GET_PROGRAM_LIST );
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
				// The request may finish after the user has left; building a list or dialog for a
				// finishing activity is skipped.
				if ( isFinishing() )
				{
					return;
				}

				if ( result == null )
				{
					//APIによる番組情報の取得に失敗した場合のメッセージです。
					AlertDialog alertdialog = createServerErrorDialog();
					alertdialog.show();
				}
				else
				{
					try
					{
						JSONArray array = new JSONArray( result );
						ArrayList< ProgramData > dataList = new ArrayList<>();
						int len = array.length();

						// Icons are indexed by broadcast type: 0 for "TV", 1 for "R", 2 for any
						// other value, matching the switch below.
						int imgids[] = new int[]
								{
										getResources().getIdentifier( "tvguide_tv", "drawable", getPackageName() ),
										getResources().getIdentifier( "tvguide_radio", "drawable", getPackageName() ),
										getResources().getIdentifier( "", "drawable", getPackageName() )
								};

						/**
						 * 1つ目には表示用の選択肢以外のダミーデータを置きます。
						 */
						dataList.add( new ProgramData( "0", "番組を選択してください", "", 0, "#ffffff", "0" ) );

						/**
						 * JSONから必要なデータを抽出して配列に追加します。
						 */
						for ( int i = 0; i < len; i++ )
						{
							JSONObject programObj = ( JSONObject ) array.get( i );
							String programId = JSONUtils.optString( programObj, "sys_program_id" );
							// Entries without sys_program_id are dropped; for example, a
							// three-element array where one entry lacks the ID yields the
							// placeholder plus two programs.
							if (!programId.equals("")) {
								String programName = JSONUtils.optString( programObj, "name" );
								String message_layout_id = JSONUtils.optString( programObj, "message_layout_id", "0" );

								String schedules = JSONUtils.optString( programObj, "dayofweek" );
								// A missing tv_rd becomes "0", which falls through to the default
								// case with the third icon and a white background.
								String tv_rd = ProgramDataAdapter.changeNullToEmptyString( JSONUtils.optString( programObj, "tv_rd", "0" ) );

								ProgramData data = null;
								switch ( tv_rd )
								{
									case "TV":
										data = new ProgramData( programId, programName, schedules, imgids[ 0 ], "#deebf7", message_layout_id );
										break;

									case "R":
										data = new ProgramData( programId, programName, schedules, imgids[ 1 ], "#ffccff", message_layout_id );
										break;

									default:
										data = new ProgramData( programId, programName, schedules, imgids[ 2 ], "#ffffff", message_layout_id );
										break;
								}
								dataList.add( data );
							}
						}
						initSpinner_program( dataList );
					}
					catch ( JSONException e )
					{
						// After a parse error the spinner is never set up, so a later tap on
						// confirm shows the network error dialog.
						Log.e( TAG, e.getMessage(), e );
					}
				}
			}
		}.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}

	/**
	 * Spinner番組を構築。
	 * ProgramDataAdapterを準備します。
	 */
	private void initSpinner_program ( ArrayList< ProgramData > programList )
	{
		/**
		 * 番組名が取得出来たものが1つ以上なければダイアログを表示して終える。
		 */
		SpinnerAdapter adapter = new ProgramDataAdapter( LayoutInflater.from( getApplicationContext() ), programList );

		// The placeholder always takes one slot, so fewer than 2 items means the server gave no
		// usable program; an empty JSON array gives a count of 1.
		if ( adapter.getCount() < 2 )
		{
			showNoProgramAlertDialog();
			return;
		}

		// The field is assigned only after the count check, so with no programs the confirm button
		// still takes its null branch.
		mSpinner_program = findViewById( R.id.msg_program_sp );
		/**
		 * Spinnerにアダプターをセット。
		 */
		mSpinner_program.setAdapter( adapter );

		mSpinner_program.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected ( AdapterView< ? > parent, View view, int position, long id )
			{
			}

			@Override
			public void onNothingSelected ( AdapterView< ? > parent )
			{
			}
		} );

		/**
		 * SpAppPrefによって最後に投稿した番組のidを取得それに対応した位置を選択します。
		 */
		String lastId = SpAppPref.getPref( this ).getString( "LAST_MESSAGE_PROGRAM", "" );
		// If no entry matches, for example on a first visit where lastId is empty, the spinner
		// stays on the placeholder at position 0 and the note stays hidden.
		for ( int i = 0, c = programList.size(); i < c; i++ )
		{
			if ( lastId.equals( programList.get( i ).getId() ) )
			{
				mSpinner_program.setSelection( i );
				//前回選択した番組名を表示
				findViewById( R.id.msg_program_note ).setVisibility( View.VISIBLE );
				break;
			}
		}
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
		builder.setCancelable( false );
		builder.create().show();
	}

	//本体ボタンの使用を制限します（メニュー非表示、戻るボタンの動作）
	@Override
	public boolean dispatchKeyEvent ( KeyEvent event )
	{
		// Only key-down events are intercepted: the menu key is swallowed, back closes the screen
		// directly, and everything else goes to default handling.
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
