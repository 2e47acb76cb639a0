/*
 * Gives android.util.Pair's first and second the names key and value; both are fixed once the pair
 * is constructed.
 */
package jp.co.valvario.rbcapp;

import android.util.Pair;

public class KeyValuePair extends Pair<String, String> {

    public KeyValuePair(String name, String value) {
        super(name, value);
    }

    public String getKey() {
        return super.first;
    }

    public String getValue() {
        return super.second;
    }
}
