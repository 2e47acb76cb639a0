/*
 * Binds a list of ProgramData entries to rows inflated from the spinner_program layout, filling a
 * title, a time and an image and tinting each row's background from the entry's colour string.
 * Rows are reused through a ViewHolder stored as the view tag, so findViewById runs only when a
 * row is first inflated. A static helper turns null, blank or the literal "null" text into an
 * empty string.
 */
package mylib.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.valvario.rbcapp.R;
import jp.co.valvario.rbcapp.StringUtils;

import mylib.data.ProgramData;

public class ProgramDataAdapter extends BaseAdapter {

    /**
     * The constructor stores the caller's list by reference, so the count and positions follow
     * whatever that list holds when the adapter is asked.
     */
    private ArrayList<ProgramData> data;
    private LayoutInflater inflater;

    public ProgramDataAdapter(LayoutInflater inflater ,ArrayList<ProgramData> data) {
        super();
        this.inflater = inflater;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The entry's string id must parse as a decimal int, or Integer.parseInt throws
        // NumberFormatException; "42" gives the id 42.
        return Integer.parseInt(data.get(position).getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_program, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = convertView
                    .findViewById(R.id.pg_title);
            viewHolder.timeView = convertView
                    .findViewById(R.id.pg_time);
            viewHolder.imageView = convertView
                    .findViewById(R.id.pg_image);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder that was set as its tag when it was first
            // inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ProgramData data = this.data.get(position);
        viewHolder.titleView.setText(data.getTitle());
        viewHolder.timeView.setText(data.getTime());
        viewHolder.imageView.setImageResource(data.getImg());

        String color = data.getColor();
        // Color.parseColor accepts forms such as "#RRGGBB"; the white branch matters because a
        // recycled row would otherwise keep the previous entry's background.
        if (color != null && !color.equals("") ) {
            convertView.setBackgroundColor(Color.parseColor(color));
        } else {
            // 背景色が未定義の場合は白で初期化
            convertView.setBackgroundColor(Color.WHITE);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView titleView;
        TextView timeView;
        ImageView imageView;
    }

    /**
     * nullか文字列nullを空文字に変換
     */
    public static String changeNullToEmptyString(String str) {

        // The "null" comparison is exact and case-sensitive, so "NULL" is returned unchanged.
        if (StringUtils.isEmptyTrm(str) || "null".equals(str)) {

            return "";
        }

        return str;
    }
}
