/*
 * Models one field of a data form: it parses the field XML into type, var, label, required flag,
 * values and list options, builds the matching Android widget, and reads the user's answer back
 * from that widget. The constructor runs first. addToView then creates the widget and stores it in
 * mItem, and getValues, setValue and toString read or write through mItem after that. Until
 * addToView has run, visible types yield no values; hidden fields answer from their stored value
 * at any time. Multi-value types are held as one joined string in the widget and split again when
 * read.
 */
package com.bridano.android;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridano.misc.FastXml;
import com.bridano.misc.Utils;

import java.util.ArrayList;
import java.util.List;

public class DataFormField {
    /**
     * Type codes. LINE has no name in getTextFromType, which maps it, like any unknown code, to
     * text-single.
     */
    public static final int FIELD_TYPE_BOOLEAN = 1;
    public static final int FIELD_TYPE_FIXED = 2;
    public static final int FIELD_TYPE_HIDDEN = 3;
    public static final int FIELD_TYPE_JID_MULTI = 4;
    public static final int FIELD_TYPE_JID_SINGLE = 5;
    public static final int FIELD_TYPE_LIST_MULTI = 6;
    public static final int FIELD_TYPE_LIST_SINGLE = 7;
    public static final int FIELD_TYPE_TEXT_MULTI = 8;
    public static final int FIELD_TYPE_TEXT_PRIVATE = 9;
    public static final int FIELD_TYPE_TEXT_SINGLE = 10;
    public static final int FIELD_TYPE_LINE = 11;
    
    private String mLabel = "";
    private String mVar = "";
    /**
     * The stored value of a hidden field, returned as-is on submit because a hidden field has no
     * widget.
     */
    private String mHiddenValue = "";
    /**
     * Values in document order. For jid-multi and text-multi, index 0 is replaced by all values
     * joined into one string.
     */
    private List<String> mValues = new ArrayList<String>();
    /**
     * Parallel lists: the label at index i, shown in list widgets, pairs with the value at index i
     * that is submitted.
     */
    private List<String> mOptionLabels = new ArrayList<String>();
    private List<String> mOptionValues = new ArrayList<String>();
    private int mType;
    private boolean mRequired;

    /**
     * The widget created by addToView. Its concrete class depends on mType, and the casts in
     * getValues and setValue rely on that pairing.
     */
    private View mItem;  
    
    public DataFormField(final FastXml x) {
        // A missing or unknown type attribute falls back to text-single.
        mType = getTypeFromText(x.attr("type"));
        mVar = x.attr("var");
        // The field counts as required when its required child renders to a non-empty string.
        mRequired = x.child("required").toString().length() > 0;
        mLabel = x.attr("label");
        x.child("desc").text();
        // The first value, kept separately for the hidden case below.
        String value = x.child("value").text();
        FastXml child = new FastXml();
        // Rewinds the child cursor so every option and value child is visited from the start.
        x.reset();
        while (x.nextChild(child)) {
            if (child.name().equals("option")) {
                mOptionLabels.add(child.attr("label"));
                mOptionValues.add(child.child("value").text());
            } else
            if (child.name().equals("value")) {
                mValues.add(child.text());
            }
        }
        switch (mType) {
            case DataFormField.FIELD_TYPE_HIDDEN:
                mHiddenValue = value;
                break;
            case DataFormField.FIELD_TYPE_JID_MULTI:
            case DataFormField.FIELD_TYPE_TEXT_MULTI:
                // Joins all values with a newline for text-multi or a comma for jid-multi, then
                // drops the trailing separator. For example, a and b become a, newline, b, stored
                // at index 0 for the edit box to show.
                String valuesList = "";
                for (int j = 0; j < mValues.size(); j++) {
                    valuesList += mValues.get(j) + ((mType == FIELD_TYPE_TEXT_MULTI) ? "\n" : ",");
                }
                if (valuesList.length() > 0) {
                    // the box shows every value, joined as getValues splits them
                    mValues.set(0, valuesList.substring(0, valuesList.length() - 1));
                }
                break;
        }        
    }
    
    /**
     * Maps the XML type attribute to a code; any other string, including an empty one, gives
     * FIELD_TYPE_TEXT_SINGLE.
     */
    public int getTypeFromText(final String type) {
        int result = FIELD_TYPE_TEXT_SINGLE;
        if (type.equals("boolean")) {
            result = FIELD_TYPE_BOOLEAN;
        } else
        if (type.equals("fixed")) {
            result = FIELD_TYPE_FIXED;
        } else
        if (type.equals("hidden")) {
            result = FIELD_TYPE_HIDDEN;
        } else
        if (type.equals("jid-multi")) {
            result = FIELD_TYPE_JID_MULTI;
        } else
        if (type.equals("jid-single")) {
            result = FIELD_TYPE_JID_SINGLE;
        } else
        if (type.equals("list-multi")) {
            result = FIELD_TYPE_LIST_MULTI;
        } else
        if (type.equals("list-single")) {
            result = FIELD_TYPE_LIST_SINGLE;
        } else
        if (type.equals("text-multi")) {
            result = FIELD_TYPE_TEXT_MULTI;
        } else
        if (type.equals("text-private")) {
            result = FIELD_TYPE_TEXT_PRIVATE;
        } else
        if (type.equals("line")) {
            result = FIELD_TYPE_LINE;
        } 
        return result;
    }

    /**
     * The inverse of getTypeFromText, with text-single as the default for any code not listed.
     */
    public String getTextFromType(final int type) {
        String result = "";
        if (type == FIELD_TYPE_BOOLEAN) {
            result = "boolean";
        } else
        if (type == FIELD_TYPE_FIXED) {
            result = "fixed";
        } else
        if (type == FIELD_TYPE_HIDDEN) {
            result = "hidden";
        } else
        if (type == FIELD_TYPE_JID_MULTI) {
            result = "jid-multi";
        } else
        if (type == FIELD_TYPE_JID_SINGLE) {
            result = "jid-single";
        } else
        if (type == FIELD_TYPE_LIST_MULTI) {
            result = "list-multi";
        } else
        if (type == FIELD_TYPE_LIST_SINGLE) {
            result = "list-single";
        } else
        if (type == FIELD_TYPE_TEXT_MULTI) {
            result = "text-multi";
        } else
        if (type == FIELD_TYPE_TEXT_PRIVATE) {
            result = "text-private";
        } else {
            result = "text-single";
        }
        return result;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getVar() {
        return mVar;
    }

    public int getType() {
        return mType;
    }

    /**
     * The first current value, or an empty string when there is none.
     */
    public String getValue() {
        final List<String> values = getValues();
        if (values.size() > 0) {
            return values.get(0);
        } else {
            return "";
        }
    }

    /**
     * Reads the current answer. It returns nothing for a field without a var, the stored value for
     * a hidden field, and nothing before a widget exists; otherwise it reads the widget. A boolean
     * gives 1 or 0, and multi types split the box text. For example, a jid-multi box holding
     * a@x,b@y gives two values.
     */
    public List<String> getValues() {
        List<String> result = new ArrayList<String>();
        if (mVar.length() == 0) {
            
        } else if (mType == FIELD_TYPE_HIDDEN) {
            result.add(mHiddenValue);
        } else if (mItem == null) {

        } else {
            switch (mType) {
                case FIELD_TYPE_BOOLEAN:
                    result.add(((CheckBox)mItem).isChecked() ? "1" : "0");
                    break;
                case FIELD_TYPE_FIXED:
                case FIELD_TYPE_JID_SINGLE:
                case FIELD_TYPE_TEXT_PRIVATE:
                case FIELD_TYPE_TEXT_SINGLE:
                    result.add(((TextView)mItem).getText().toString());
                    break;
                case FIELD_TYPE_JID_MULTI:
                    result = Utils.strSplit(((EditText)mItem).getText().toString(), ",");
                    break;
                case FIELD_TYPE_LIST_MULTI:
                    // The selected flags are indexed like mOptionValues, because the widget was
                    // given mOptionLabels in the same order.
                    boolean[] selected = ((MultiSpinner)mItem).getSelected();
                    for (int i = 0; i < selected.length; i++) {
                        if (selected[i] == true) {
                            result.add(mOptionValues.get(i));
                        }
                    }
                    break;
                case FIELD_TYPE_LIST_SINGLE:
                    // A position outside the options, such as -1 when nothing is selected, adds no
                    // value.
                    final int i = ((Spinner)mItem).getSelectedItemPosition();
                    if (i >= 0 && i < mOptionValues.size()) {
                        result.add(mOptionValues.get(i));
                    }
                    break;
                case FIELD_TYPE_TEXT_MULTI:
                    result = Utils.strSplit(((EditText)mItem).getText().toString(), "\n");
                    break;
            }
        }
        return result;
    }

    /**
     * Serializes as a field element with its var and one escaped value element per current value,
     * with no type attribute. A field without a var gives an empty string, so it drops out of the
     * submission.
     */
    public String toString() {
        if (mVar.length() == 0) {
            return "";
        }
        String xml = "<field var='" + Utils.xmlEscape(mVar) + "'>";
        final List<String> values = getValues();
        for (int i = 0; i < values.size(); i++) {
            xml += "<value>" + Utils.xmlEscape(values.get(i)) + "</value>";
        }
        xml += "</field>";
        return xml;
    }

    /**
     * Writes saved values into the existing widget, so addToView must have run first. Single-value
     * types use only the first value, and multi types use all of them. Hidden, fixed and line
     * fields are left unchanged.
     */
    public void setValue(final List<String> values) {
        String value = "";
        
        if (values.size() > 0) {
            value = values.get(0);
        }
        switch (mType) {
            case FIELD_TYPE_BOOLEAN:
                ((CheckBox)mItem).setChecked(value.equals("true") || value.equals("1"));
                break;
            case FIELD_TYPE_JID_MULTI:
            case FIELD_TYPE_TEXT_MULTI:
                ((EditText)mItem).setText(TextUtils.join((mType == FIELD_TYPE_TEXT_MULTI) ? "\n" : ",", values));
                break;
            case FIELD_TYPE_JID_SINGLE:
            case FIELD_TYPE_TEXT_PRIVATE:
            case FIELD_TYPE_TEXT_SINGLE:
                ((EditText)mItem).setText(value);
                break;
            case FIELD_TYPE_LIST_MULTI:
                // Values that are not among the options are ignored; a duplicated option value
                // marks only its first index.
                boolean[] selected = new boolean[mOptionValues.size()];
                for (final String val : values) {
                    int j = mOptionValues.indexOf(val);
                    if (j != -1) {
                        selected[j] = true;
                    }
                }
                ((MultiSpinner)mItem).setItems(mOptionLabels, selected);
                break;
            case FIELD_TYPE_LIST_SINGLE:
                ((Spinner)mItem).setSelection(mOptionValues.indexOf(value));
                break;
        }
    }
    
    /**
     * Creates the widget for this field's type, adds it to rootView (with a small label above it
     * for input types) and keeps it in mItem. Hidden and line types get no widget here.
     */
    void addToView(final Context context, final ViewGroup rootView) {
        String value = "";
        
        // The first parsed value seeds the widget; for multi types this is the joined text
        // prepared by the constructor.
        if (mValues.size() > 0) {
            value = mValues.get(0);
        }
        // Private text is masked in the log.
        Debug.log("DataFormField::initItem value=" + (mType == FIELD_TYPE_TEXT_PRIVATE ? "***" : value) + ", mType=" + mType);
        switch (mType) {
            case FIELD_TYPE_BOOLEAN:
                CheckBox checkBox = new CheckBox(context, null);
                checkBox.setText(mLabel);
                if (value.equals("true") || value.equals("1")) {
                    checkBox.setChecked(true);
                }
                final LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                final int margin1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
                lp1.setMargins(0, 0, 0, margin1);
                checkBox.setLayoutParams(lp1);
                mItem = checkBox;
                rootView.addView(mItem);
                break;
            case FIELD_TYPE_FIXED:
                TextView textView = new TextView(context, null);
                textView.setText(value);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                mItem = textView;
                rootView.addView(mItem);
                break;
            case FIELD_TYPE_JID_MULTI:
            case FIELD_TYPE_JID_SINGLE:
            case FIELD_TYPE_TEXT_MULTI:
            case FIELD_TYPE_TEXT_PRIVATE:
            case FIELD_TYPE_TEXT_SINGLE:
                final TextView label2 = new TextView(context, null);
                label2.setText(mLabel);
                label2.setTextColor(context.getResources().getColor(R.color.bridano_blue));
                label2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                rootView.addView(label2);
                final EditText edit = new EditText(context, null);
                edit.setText(value);
                Debug.log("ADD EDIT VAR=" + mVar + ", mType=" + mType);
                // The keyboard suits the type: password entry for text-private, an email-style
                // layout for JIDs, and multi-line input for text-multi.
                if (mType == FIELD_TYPE_TEXT_PRIVATE) {
                    edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    Debug.log("PASSWORD!!!!!");
                } else
                if (mType == FIELD_TYPE_JID_MULTI || mType == FIELD_TYPE_JID_SINGLE) {
                    edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                } else {
                    edit.setInputType(InputType.TYPE_CLASS_TEXT | ((mType == FIELD_TYPE_TEXT_MULTI) ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
                }
                edit.setBackgroundResource(android.R.drawable.edit_text);
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
                lp.setMargins(0, 0, 0, margin);
                edit.setLayoutParams(lp);
                rootView.addView(edit);
                mItem = edit;
                break;
            case FIELD_TYPE_LIST_MULTI:
                final TextView label3 = new TextView(context, null);
                label3.setText(mLabel);
                label3.setTextColor(context.getResources().getColor(R.color.bridano_blue));
                label3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                rootView.addView(label3);
                MultiSpinner spinner = new MultiSpinner(context, null);
                boolean[] selected = new boolean[mOptionValues.size()];
                // Preselects the options whose values appear among the parsed values; unknown
                // values are skipped.
                for (final String val : mValues) {
                    int j = mOptionValues.indexOf(val);
                    if (j != -1) {
                        selected[j] = true;
                    }
                }
                spinner.setItems(mOptionLabels, selected);
                final LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                final int margin5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
                lp5.setMargins(0, 0, 0, margin5);
                spinner.setLayoutParams(lp5);
                rootView.addView(spinner);
                mItem = spinner;
                break;
            case FIELD_TYPE_LIST_SINGLE:
                final TextView label4 = new TextView(context, null);
                label4.setText(mLabel);
                label4.setTextColor(context.getResources().getColor(R.color.bridano_blue));
                label4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                rootView.addView(label4);
                Spinner spinner2 = new Spinner(context, null);
                // The spinner shows the labels, while getValues submits the option value at the
                // chosen position.
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, mOptionLabels);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner2.setAdapter(adapter);
                // A value that is not among the options gives -1 from indexOf.
                spinner2.setSelection(mOptionValues.indexOf(value));
                final LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                final int margin2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
                lp2.setMargins(0, 0, 0, margin2);
                spinner2.setLayoutParams(lp2);
                rootView.addView(spinner2);
                mItem = spinner2;
                break;
        }
    }
}
