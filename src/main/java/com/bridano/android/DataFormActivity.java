/*
 * Shows a data form carried as XML in the launching intent's extras, lets the user fill it in, and
 * returns the answers as the activity result. onCreate parses the XML into DataFormField objects
 * kept in mItems in display order, decodes any embedded images keyed by field, then asks each
 * visible field to build its own widgets in a scrolling column. When the XML is not a
 * jabber:x:data form, each child element becomes a plain text field, and mSimpleForm makes
 * toString echo the answers back as the same flat elements. The OK menu item checks required
 * fields, packs every field value and the serialized answer into the result intent, and finishes.
 */
package com.bridano.android;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridano.misc.Base64;
import com.bridano.misc.FastXml;
import com.bridano.misc.FastXmlData;
import com.bridano.misc.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Observes events so the action-bar badge follows unread-message changes; the observer is added at
 * the end of onCreate and removed in onDestroy.
 */
public class DataFormActivity extends Activity implements EventObserver {
    protected Button mBadge;
    /**
     * Fields in the order they are shown, serialized and saved. Instructions are inserted at index
     * 0, so several instruction elements end up ahead of all fields in reverse document order.
     * Saved instance state is keyed by index in this list.
     */
    protected List<DataFormField> mItems = new ArrayList<DataFormField>();   
    /**
     * Set only when the data is not a jabber:x:data form; it selects the flat element output in
     * toString.
     */
    protected boolean mSimpleForm;
    /**
     * Decoded images keyed by the empty placeholder field they are drawn above. DataFormField does
     * not override equals, so each key matches only that exact field object.
     */
    protected Map<DataFormField, Bitmap> mImagesMap = new HashMap<DataFormField, Bitmap>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this check returns false, the rest of onCreate is skipped, so no views, fields or
        // observer are set up.
        if (MiscUtils.checkNormalStartAndFinish(this)) {
            final ScrollView scroll = new ScrollView(this, null);
            setContentView(scroll);
            
            final LinearLayout rootView = new LinearLayout(this, null);
            rootView.setOrientation(LinearLayout.VERTICAL);
            // 10 dip converted to pixels for the current screen density, for example 20 px at
            // density 2.0.
            final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            rootView.setPadding(padding, padding, padding, padding);
            scroll.addView(rootView);

            // Volume keys adjust the notification stream while this screen is in front.
            setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

            // The _title extra is only the fallback heading, because a non-empty title element in
            // the form replaces it. Extras are read with no null check, so the launcher must
            // supply both _title and _data.
            String title = getIntent().getExtras().getString("_title");
            final FastXml data = new FastXml(getIntent().getExtras().getString("_data"));
            FastXml form;
            
            // The data form may be wrapped in a captcha element, be a direct child, or be the root itself
            if (data.child("captcha").child("x").attr("xmlns").equals("jabber:x:data")) {
                Debug.log("DATAFORM CHOICE 1");
                form = data.child("captcha").child("x");
            } else 
            if (data.child("x").attr("xmlns").equals("jabber:x:data")) {
                Debug.log("DATAFORM CHOICE 2");
                form = data.child("x");
            } else {
                Debug.log("DATAFORM CHOICE 3");
                form = data;
            }
            
            // In choice 3, form is the root itself, so this test also decides between a real data
            // form and the flat-element fallback in the else branch.
            if (form.attr("xmlns").equals("jabber:x:data")) {
                if (form.child("title").text().length() > 0) {
                    title = form.child("title").text();
                }
                // Rewinds the child cursor so the loop below starts from the form's first child.
                form.reset();
                final Map<String, DataFormField> uriMap = new HashMap<String, DataFormField>();
                // One FastXml is reused as the target that each nextChild call fills in turn.
                final FastXml child = new FastXml();
                while (form.nextChild(child)) {
                    if (child.name().equals("field")) {
                        final FastXml media = child.child("media");
                        // A media field with a PNG or JPEG cid: URI gets an empty fixed field
                        // inserted just before it, and uriMap links the URI to that field so the
                        // Bits of Binary pass can attach the image. For example, a uri of cid:abc
                        // later matches a data element with cid='abc'.
                        if (media.attr("xmlns").equals("urn:xmpp:media-element")) {
                            final FastXml uri = media.child("uri");
                            final String uriType = uri.attr("type");
                            if (uriType.equals("image/png") || uriType.equals("image/jpeg")) {
                                final String uriValue = uri.text();
                                if (uriValue.startsWith("cid:")) {
                                    // Placeholder field the embedded image is shown above
                                    DataFormField field = new DataFormField(new FastXmlData("<field type='fixed'><value></value></field>"));
                                    mItems.add(field);
                                    uriMap.put(uriValue, field);
                                    Debug.log("ADD cid=" + uriValue);
                                }
                            }
                        }
                        DataFormField field = new DataFormField(child);
                        mItems.add(field);
                        // When auto is 'yes' and the value is non-empty, the value is opened as a
                        // URL in WebViewActivity and this activity finishes at once, with no form
                        // UI built and no observer registered.
                        if (child.attr("auto").equals("yes")) {
                            final String url = child.child("value").text();
                            if (url.length() > 0) {
                                final Intent intent = new Intent(this, WebViewActivity.class);
                                intent.putExtra("url", url);
                                intent.putExtra("title", "TELNOBEX personal page");
                                startActivity(intent);
                                finish();
                                return;
                            }
                        }
                    } else if (child.name().equals("instructions")) {
                        // Instruction text becomes a fixed field. The text is escaped before being
                        // spliced into the XML, so markup in it cannot change the field's
                        // structure. The field goes to the front of the list.
                        final DataFormField field = new DataFormField(new FastXmlData("<field type='fixed'><value>" + Utils.xmlEscape(child.text()) + "</value></field>"));
                        mItems.add(0, field);
                    } else if (child.name().equals("item")) {
                        final FastXml fieldNode = child.child("field");
                        final DataFormField field = new DataFormField(fieldNode);
                        mItems.add(field);
                    }
                }
                // Bits of Binary: images referenced by cid from media elements. The cursor is
                // rewound, as the field loop has used it up when the root is the form itself.
                data.reset();
                while (data.nextChild(child)) {
                    if (child.name().equals("data") && child.attr("xmlns").equals("urn:xmpp:bob")) {
                        // The prefix rebuilds the same cid:<id> form the media URIs were stored
                        // under in uriMap.
                        final String cid = "cid:" + child.attr("cid");
                        Debug.log("BOB cid=" + cid);
                        if (uriMap.containsKey(cid)) {
                            Debug.log("BOB::2");
                            DataFormField field = uriMap.get(cid);
                            String b64 = child.text();
                            if (field != null && b64.length() > 0) {
                                Debug.log("BOB::3");
                                // An empty decode result, or bytes that BitmapFactory cannot turn
                                // into a bitmap (null), is dropped. The placeholder field then
                                // stays in the form with no image.
                                byte[] rawbytes = Base64.decode(b64);
                                if (rawbytes.length > 0) {
                                    Debug.log("BOB::4");
                                    Bitmap img = BitmapFactory.decodeByteArray(rawbytes, 0, rawbytes.length);
                                    if (img != null) {
                                        mImagesMap.put(field, img);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Fallback for data that is not a data form: each child element becomes a
                // text-single field whose var and label are the element name, prefilled with its
                // text. Instructions again go first as fixed text.
                mSimpleForm = true;
                FastXml child = new FastXml();
                while (data.nextChild(child)) {
                    if (child.name().equals("instructions")) {
                        final DataFormField field = new DataFormField(new FastXmlData("<field type='fixed'><value>" + Utils.xmlEscape(child.text()) + "</value></field>"));
                        mItems.add(0, field);
                    } else {
                        final DataFormField field = new DataFormField(new FastXmlData("<field type='text-single' var='" + Utils.xmlEscape(child.name()) + "' label='" + Utils.xmlEscape(child.name()) + "'><value>" + Utils.xmlEscape(child.text()) + "</value></field>"));
                        mItems.add(field);
                    }
                }
            }
            
            final ActionBar actionBar = getActionBar();
            // Replaces the standard title bar with a custom layout that carries the title, a back
            // button and the unread badge.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View actionBarView = getLayoutInflater().inflate(R.layout.actionbar, null);
            actionBar.setCustomView(actionBarView);
            TextView _title = (TextView)PlatformUtils.findView(actionBarView, R.id.title);
            _title.setText(title);
            final ImageView icon = (ImageView)PlatformUtils.findView(actionBarView, R.id.icon); icon.setImageDrawable(null);
            ImageButton back = (ImageButton)PlatformUtils.findView(actionBarView, android.R.id.home);
            back.setOnClickListener(MiscUtils.backClick(this));
            mBadge = (Button)PlatformUtils.findView(actionBarView, R.id.badge);
            mBadge.setOnClickListener(MiscUtils.badgeClick(this));
            MiscUtils.updateBadge(mBadge);

            Debug.log("DataFormActivity::mItems.size=" + mItems.size());
 
            // Each image is added just before its placeholder field. Hidden and line fields never
            // get widgets, so their mItem stays null.
            for (DataFormField field : mItems) {
                if (mImagesMap.containsKey(field)) {
                    ImageView img;
                    img = new ImageView(this, null);
                    img.setImageDrawable(new BitmapDrawable(getResources(), mImagesMap.get(field)));
                   final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                    lp.setMargins(0, margin, 0, 0);
                    img.setLayoutParams(lp);
                    // An 80 dip minimum on each side keeps even a tiny image visible.
                    int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
                    img.setMinimumWidth(size);
                    img.setMinimumHeight(size);
                    rootView.addView(img);
                }
                if (field.getType() != DataFormField.FIELD_TYPE_HIDDEN && field.getType() != DataFormField.FIELD_TYPE_LINE) {
                    field.addToView(this, rootView);
                }
            }
            // The unread-message event is the one onEvent handles, to refresh the badge.
            Global.eventListener.addObserver(this, EventListener.UNREAD_MESSAGE_CHANGED);
        }
    }
    
    /**
     * Builds the submitted answer. In simple mode it emits one element per field that has a var,
     * using only its first value; for example, var name with value Ann gives <name>Ann</name>.
     * Otherwise it wraps each field's own toString in a submit x element, and that toString is
     * empty for var-less fields such as instructions.
     */
    public String toString() {
        String xml = "";
        
        if (mSimpleForm) {
            for (final DataFormField field : mItems) {
                if (field.getVar().length() > 0) {
                    xml += "<" + Utils.xmlEscape(field.getVar()) + ">" + Utils.xmlEscape(field.getValue()) + "</" + Utils.xmlEscape(field.getVar()) + ">";
                }
            }
        } else {
            xml = "<x xmlns='jabber:x:data' type='submit'>";
            for (final DataFormField field : mItems) {
                // The log masks the values of text-private fields.
                Debug.log("DataFormActivity::toString::LOOP field.var=" + field.getVar() + ", field.label=" + field.getLabel() + ", field.getType=" + field.getType() + ", field.values=" + (field.getType() == DataFormField.FIELD_TYPE_TEXT_PRIVATE ? "***" : field.getValues()));
                xml += field.toString();
            }
            xml += "</x>";
        }

        return xml;
    }
    
    /**
     * Returns false at the first required field whose first value is blank after trimming. Nothing
     * else is checked, and nothing is shown to the user. A required field without a var always
     * fails, because its values are always empty.
     */
    public boolean validate_and_show_error() {
        for (final DataFormField field : mItems) {
            if (field.isRequired() && field.getValue().trim().length() == 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns the first value of the field whose var is name, or an empty string when no field has
     * it.
     */
    public String getFieldValue(final String name) {
        DataFormField field = getField(name);
        if (field != null) {
            return field.getValue();
        } else {
            return "";
        }
    }
    
    /**
     * Linear search in display order: the first match wins when two fields share a var, and the
     * result is null when none matches. An empty name matches the var-less fixed fields.
     */
    public DataFormField getField(final String name) {
        for (final DataFormField field : mItems) {
            if (field.getVar().equals(name)) {
                return field;
            }
        }
        return null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Global.isAppVisible is true while this screen is resumed and cleared again in onPause.
        Global.isAppVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Global.isAppVisible = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Global.eventListener.removeObserver(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ok, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Debug.log("DataFormActivity::onOptionsItemSelected item=" + item);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.ok:
                if (validate_and_show_error()) {
                    final Intent intent = new Intent();
                    // Starts from a copy of the launching extras, so values such as _fjid travel
                    // back to the caller with the answers.
                    intent.putExtras(getIntent());
                    for (final DataFormField field : mItems) {
                        // Each field's first value is also stored under its var, so callers can
                        // read a single answer without parsing XML. _data is put afterward, so it
                        // replaces both the incoming form XML and any field whose var is _data.
                        intent.putExtra(field.getVar(), field.getValue());
                    }
                    intent.putExtra("_data", toString());
                    Debug.log("DataFormActivity::onOptionsItemSelected _fjid=" + intent.getExtras().getString("_fjid"));
                    // Hides the soft keyboard of the focused view before the screen closes.
                    final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        final View focus = getWindow().getCurrentFocus();
                        if (focus != null) {
                            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        }
                    }    
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                // Returns true even when validation fails, so the menu press is consumed and the
                // form stays open.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onEvent(int what, String from, Bundle extras) {
        // Only the unread-message event is handled; all other codes are ignored.
        switch (what) {
            case EventListener.UNREAD_MESSAGE_CHANGED:
                MiscUtils.updateBadge(mBadge);
                break;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Debug.log("DataFormActivity::onSaveInstanceState");
        // Stores every field's current values under field<index>. The index is the only link to
        // the field, so restoring relies on onCreate rebuilding mItems in the same order from the
        // same intent. Var-less fields save empty lists.
        for (int i = 0; i < mItems.size(); i++) {
            final DataFormField field = mItems.get(i);
            ArrayList<String> list = new ArrayList<String>();
            list.addAll(field.getValues());
            outState.putStringArrayList("field" + i, list);
        }
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Debug.log("DataFormActivity::onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has rebuilt the widgets, so setValue can write the saved values into
        // them. For example, field1 saved as [a, b] for a text-multi field becomes a, newline, b
        // in its box.
        for (int i = 0; i < mItems.size(); i++) {
            final DataFormField field = mItems.get(i);
            List<String> list = savedInstanceState.getStringArrayList("field" + i);
            field.setValue(list);            
        }
    }
}
