package jp.co.valvario.rbcapp;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * 機能概要：
 *  　アプリ固有のカスタムカメラ用Activityクラス（viewはカスタマイズしていなく、形式的に作成）
 */
public class CustomCaptureActivity extends CaptureActivity {

}
