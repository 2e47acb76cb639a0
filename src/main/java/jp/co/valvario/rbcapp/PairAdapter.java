/*
 * Adapts a list of KeyValuePair items for list or spinner views, showing each item's value instead
 * of the text ArrayAdapter would set. Both row methods let ArrayAdapter create or reuse the row
 * from the resource id and then overwrite its text, so that resource must be a TextView layout for
 * the casts to hold.
 */
package jp.co.valvario.rbcapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class PairAdapter extends ArrayAdapter<KeyValuePair> {
    public PairAdapter( Context context, int textViewResourceId ) {
        super( context, textViewResourceId );
    }

    public PairAdapter( Context context, int textViewResourceId, List<KeyValuePair> objects ) {
        super( context, textViewResourceId, objects );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        TextView v = ( TextView )super.getView( position, convertView, parent );
        KeyValuePair pair = getItem( position );
        v.setText( pair.getValue() );
        return v;
    }

    @Override
    public View getDropDownView( int position, View convertView, ViewGroup parent ) {
        // Open dropdown rows get the same value text as the selected row.
        TextView v = ( TextView )super.getDropDownView( position, convertView, parent );
        KeyValuePair pair = getItem( position );
        v.setText( pair.getValue() );
        return v;
    }
}
