/*
 * Copies profile values from SharedPreferences into Firebase Analytics user properties, but only
 * when the log-consent flag is set. Gender, age and city are each turned into a display value, and
 * an empty string is sent when the setting is unset. The city name comes from preferences or, when
 * only a code is stored, from the city list held by the application model.
 */
package mylib;

import android.content.SharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import jp.co.valvario.rbcapp.CustomApplication;
import jp.co.valvario.rbcapp.StringUtils;

/**
 * Firebaseアナリティクスのユーザープロパティセットクラス
 *
 */
public class FirebaseUserPropety {
    /**
     * ユーザープロパティを指定された構造に作成して渡されたインスタンスにセットする
     *
     * @param settings　ユーザ設定値情報
     * @param analytics　アナリティクスのインスタンス
     */
    public void setAppUserPropety(SharedPreferences settings, FirebaseAnalytics analytics) {
        // Without consent it returns before any property call, so properties set earlier keep
        // their values.
        if (settings.getBoolean("HAS_LOG_AGREEMENT", false) != true) {
            return;
        }

// 性別設定
        String gender = settings.getString("GENDER_KEY", "");
        if (!"".equals(gender)) {
            String[] genderNames = {"男性", "女性", "その他"};
            // GENDER_KEY must hold "0", "1" or "2"; any other text makes parseInt or the array
            // index throw.
            gender = genderNames[Integer.parseInt(gender)] ;
            analytics.setUserProperty("app_gender",gender);
        }else{
            analytics.setUserProperty("app_gender","");
        }
// 年齢設定
        String age = settings.getString("AGE", "");
        if (!StringUtils.isEmptyTrm(age)) {
            // AGE must be an integer string. For example, 30 fails the <25 test and passes <35,
            // giving "25-34"; a negative age falls into "0-10".
            int iage= Integer.parseInt(age);
            String[] ageRanges = {"0-10","11-17","18-24","25-34","35-44","45-54","55-64","65+"} ;
            String ageRange ="";
            if(iage<11){
                ageRange=ageRanges[0];
            }else if(iage<18){
                ageRange=ageRanges[1];
            }else if(iage<25){
                ageRange=ageRanges[2];
            }else if(iage<35){
                ageRange=ageRanges[3];
            }else if(iage<45){
                ageRange=ageRanges[4];
            }else if(iage<55){
                ageRange=ageRanges[5];
            }else if(iage<65){
                ageRange=ageRanges[6];
            }else{
                ageRange=ageRanges[7];
            }

            analytics.setUserProperty("app_age",ageRange);

        }else{
            analytics.setUserProperty("app_age","");
        }

// 市区設定
        String cityCode = settings.getString("CITY_CODE", "");
        String cityName = settings.getString("CITY", "");
        // A name stored without a code is sent as a fixed label; when neither is stored the user
        // counts as unregistered and an empty value is sent.
        if ("".equals(cityCode)) {
                if ("".equals(cityName)) {
                //未登録の場合
                analytics.setUserProperty("app_city","");
                }else {
                //登録で市区コードのない場合
                analytics.setUserProperty("app_city","県外");
                }
        }else{
                if ("".equals(cityName)) {
                // 市区情報の検索
                ArrayList<String[]> cityList = CustomApplication.getInstance().getModel().getCityList();
                // Each list entry holds the code at index 0 and the name at index 1. The first
                // match wins, and a null list or no match leaves the name empty.
                if (cityList != null) {
                    for (int i = 0; i < cityList.size(); i++) {
                        String[] city = cityList.get(i);
                        if (cityCode.equals(city[0])) {
                            cityName = city[1];
                            break;
                        }
                    }
                }
                // 検索結果をセット
                    analytics.setUserProperty("app_city",cityName);
                }
                // Sends the stored or looked-up name for any stored code.
                analytics.setUserProperty("app_city",cityName);
        }
    }
}
