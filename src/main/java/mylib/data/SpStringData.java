/*
 * Collects string key/value pairs in insertion order and writes them to SharedPreferences through
 * one editor in apply. addPair only records a pair, and nothing reaches the preferences until
 * apply is called.
 */
package mylib.data;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/*
 * SharedPreferencesに保存するデータ用クラス
 *
 */
public class SpStringData {
    private final List<KeyAndVal> mList = new ArrayList<>(0);

    public void apply(SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        final int size = mList.size();
        for (int i = 0; i < size; i++) {
            KeyAndVal kav = mList.get(i);

            String k = kav.getMKey();
            String v = kav.getMVal();
            // Pairs with a null key or value are skipped; if the same key was added twice, the
            // later pair wins because it is put last.
            if (k != null && v != null) {
                editor.putString(k, v);
            }
        }
        editor.apply();
    }

    public boolean addPair(String key, String val) {
        KeyAndVal kav = new KeyAndVal();
        kav.setMKey(key);
        kav.setMVal(val);
        return mList.add(kav);
    }

    private static class KeyAndVal {
        private String mKey;
        private String mVal;

        KeyAndVal() { }

        String getMKey() {
            return mKey;
        }

        void setMKey(String mKey) {
            this.mKey = mKey;
        }

        String getMVal() {
            return mVal;
        }

        void setMVal(String mVal) {
            this.mVal = mVal;
        }
    }
}
