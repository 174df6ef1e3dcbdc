/*
 * Binds each CountryListElement to a country_list_row view showing its name and code. Rows are
 * recycled, and a small holder stored in the view's tag keeps the two TextViews. That way
 * findViewById runs only when a row is first inflated.
 */
package com.bridano.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CountryListAdapter extends ArrayAdapter<CountryListElement> {
    private List<CountryListElement> mList;
    private Context mContext;

    public CountryListAdapter(List<CountryListElement> list, Context ctx) {
        super(ctx, R.layout.country_list_row, list);
        mList = list;
        mContext = ctx;
    }

    static private class holder {
        public TextView country_name, country_code;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        holder h;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.country_list_row, parent, false);
            TextView country_name = (TextView) convertView.findViewById(R.id.country_name);
            TextView country_code = (TextView) convertView.findViewById(R.id.country_code);
            h = new holder();
            h.country_name = country_name;
            h.country_code = country_code;
            convertView.setTag(h);
        } else {
            h = (holder) convertView.getTag();
        }
        CountryListElement c = mList.get(position);
        h.country_name.setText(c.country_name);
        // A code of "44" displays as "(+44)".
        h.country_code.setText("(+" + c.country_code + ")");
        return convertView;
    }
}
