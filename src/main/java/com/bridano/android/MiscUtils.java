/*
 * Static helpers used by the app's activities, all working on shared state held in Global. Click
 * listeners and button updaters start other activities or refresh the unread badge and the balance
 * button. Invitation, contact and room helpers update the contact, recent-chat, notification and
 * chat listeners on the calling thread, then send the XMPP message on an AsyncTask without waiting
 * for it. loadHistory pages older messages in, using chat.historyRowId as a cursor. toHtml turns
 * message text into HTML by splitting out smiles with parseSmiles, then bold and italic runs with
 * parseCustomFonts.
 */
package com.bridano.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;

import com.bridano.misc.Utils;
import com.bridano.xmpp.FastXmpp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MiscUtils {
    /**
     * Reads the unread counter from Global.recentListener and shows it on the badge. When the
     * count is zero the button is hidden with GONE, so it takes no layout space.
     */
    public static void updateBadge(Button badge) {
        int count = Global.recentListener.getUnreadCounter();

        Debug.log("MiscUtils.updateBadge count=" + count);

        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Listener that only finishes the given activity, returning to whatever is below it on the
     * back stack.
     */
    static View.OnClickListener backClick(final Activity activity) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                activity.finish();
            }
        };
    }

    /**
     * Opens the recent-chats view in MainActivity. The flag is saved in the private settings file
     * and also passed as an extra for this launch, and the current activity is then finished.
     */
    static View.OnClickListener badgeClick(final Activity activity) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences pref = activity.getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = pref.edit();
                ed.putBoolean("show_recent_chats", true);
                ed.apply();

                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("show_recent_chats", true);
                activity.startActivity(intent);
                activity.finish();
            }
        };
    }

    /**
     * Starts ChatActivity for jid, with the groupchat flag passed through as an extra; the calling
     * activity stays on the back stack.
     */
    static void openChat(Activity activity, String jid, boolean groupchat) {
        Debug.log("MiscUtils.openChat jid=" + jid);

        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("jid", jid);
        intent.putExtra("groupchat", groupchat);
        activity.startActivity(intent);
    }

    /**
     * Local state is updated first on the calling thread: the invitation flag is cleared, and the
     * recent entry and the invite notification are removed. The subscription reply then goes out
     * on an AsyncTask whose Boolean result is ignored, and the chat opens without waiting for it.
     * A contact for jid must already exist, because c is used without a check.
     */
    static void acceptInvitation(Activity activity, final String jid) {
        Contact c = Global.contactListener.getContact(jid);

        c.showInvitation = false;
        Global.contactListener.updateContact(c);
        Global.recentListener.removeFromRecent(jid);
        Global.notificationListener.removeNotification(jid, NotificationListener.TYPE_INVITE);

        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                return Global.xmpp.sendSubscribed(jid);
            }
        }.execute();

        MiscUtils.openChat(activity, jid, false);
    }

    /**
     * Does the same clean-up as acceptInvitation, except that the contact is removed rather than
     * updated, the unsubscribed reply is sent, and no chat is opened.
     */
    static void declineInvitation(Activity activity, final String jid) {
        Contact c = Global.contactListener.getContact(jid);

        c.showInvitation = false;
        Global.contactListener.removeContact(c);
        Global.recentListener.removeFromRecent(jid);
        Global.notificationListener.removeNotification(jid, NotificationListener.TYPE_INVITE);

        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                return Global.xmpp.sendUnsubscribed(jid);
            }
        }.execute();
    }

    /**
     * Resolves a possibly full jid to a Contact. If the trimmed jid names a joined room, that
     * room's user list is searched by the full jid first. When that finds nothing, or no room
     * matches, the result comes from the contact list, looked up by the trimmed jid.
     */
    public static Contact getContactForJid(final String fjid)
    {
        String jid = FastXmpp.trimJid(fjid);

        if (Global.rooms.containsKey(jid)) {
            Room r = Global.rooms.get(jid);
            Contact contact = r.users.getContact(fjid);
            if (contact != null) return contact;
        }

        return Global.contactListener.getContact(jid);
    }

    /**
     * Returns the existing contact for the trimmed jid, or registers a new hidden one with a
     * generated name and the given full jid. An existing contact is returned unchanged, even if
     * its fulljid differs from fjid.
     */
    public static Contact createAdditionalContact(final String fjid) {
        String jid = FastXmpp.trimJid(fjid);

        Contact c = Global.contactListener.getContact(jid);

        if (c == null) {
            c = new Contact();
            c.jid = jid;
            c.fulljid = fjid;
            c.name = FastXmpp.createName(jid);
            c.hidden = true;

            Global.contactListener.addContact(c);
        }

        return c;
    }

    public static void leaveRoom(String room)
    {
        // A room that is not in Global.rooms is ignored.
        if (Global.rooms.containsKey(room)) {
            // r is captured before the map entry is removed, so the background task still has the
            // room name and nick. The local removal does not wait for the presence to be sent.
            final Room r = Global.rooms.get(room);
            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    return Global.xmpp.sendMucPresenceUnavailable(r.room, r.nick);
                }
            }.execute();

            Global.rooms.remove(room);
            Global.chatListener.removeChat(room);
        }
    }

    /**
     * Page size for loadHistory, and also the end test: a page shorter than this means no older
     * messages remain.
     */
    public static final int NUMBER_OF_HISTORY_MESSAGES = 20;

    /**
     * Loads one page of older messages, using chat.historyRowId as a cursor. Only a positive
     * cursor starts a load, so calls made while a load runs (-1) or after the end (0) do nothing
     * and send no event. Example: the cursor is 500 and the query returns 20 rows whose first
     * rowid is 480; they are prepended and the next call uses 480. If only 7 rows come back, the
     * cursor becomes 0.
     */
    public static void loadHistory(final Chat chat) {
        Debug.log("MiscUtils::loadHistory chat.jid=" + chat.jid + ", chat.historyRowId=" + chat.historyRowId);

        // historyRowId: -1 while loading, 0 when there is nothing more to load
        if (chat.historyRowId > 0) {

            // The cursor is copied before it is set to -1, which blocks a second load in parallel;
            // the background query uses the copy.
            final long historyRowId = chat.historyRowId;
            chat.historyRowId = -1;

            new AsyncTask<String, Void, List<HistoryChatMessage>>() {
                @Override
                protected List<HistoryChatMessage> doInBackground(String... params) {
                    return Global.db.getHistory(chat.jid, NUMBER_OF_HISTORY_MESSAGES, historyRowId);
                }

                @Override
                protected void onPostExecute(List<HistoryChatMessage> list) {
                    // This runs on the UI thread. The first row becomes the new cursor and the
                    // list is inserted at index 0, which relies on getHistory returning rows
                    // oldest first.
                    if (list.size() > 0) {
                        long rowid = list.get(0).rowid;

                        Debug.log("Miscutils::loadHistory onPostExecute list.size=" + list.size() + ", rowid=" + rowid + ", historyRowId=" + historyRowId);
                        Debug.log("Miscutils::loadHistory onPostExecute ::2");

                        chat.historyRowId = rowid;

                        chat.messageList.addAll(0, list);

                        Global.eventListener.sendEvent(EventListener.CHAT_MESSAGE_ADDED, chat.jid, null);
                    }

                    // A short page ends paging. An empty result also lands here, so the -1 set
                    // above is always replaced, either by a rowid or by 0.
                    if (list.size() < NUMBER_OF_HISTORY_MESSAGES) {
                        chat.historyRowId = 0;
                    }

                    // Уведомляем о загрузке истории
                    Bundle data = new Bundle();
                    // HISTORY_LOADED is sent even for an empty page and carries the page size,
                    // which is 0 in that case.
                    data.putInt("history_list_size", list.size());
                    Global.eventListener.sendEvent(EventListener.HISTORY_LOADED, chat.jid, data);
                    Debug.log("Miscutils::loadHistory onPostExecute::end");
                }

            }.execute();
        }
    }

    /**
     * Splits text into plain and smile elements. smileFromText returns the position of a smile in
     * the remaining text and writes its text into smileText[0], or returns -1. Example, if ":)" is
     * a known smile: "hi :) ok" gives "hi ", the smile ":)" and " ok". Smile elements set both
     * text and smile; plain elements set only text.
     */
    public static List<ChatMessageElement> parseSmiles(String text)
    {
        List <ChatMessageElement> result = new ArrayList<ChatMessageElement>();
        // One-element array used as an out parameter for the matched smile text.
        String [] smileText = new String [] {""};
        int smilesCount = 0;

        while (true) {
            int smilePos = Global.smiles.smileFromText(text, smileText);
            if (smilePos == -1) break;
            // At most 20 smiles are split out. The check runs after a match, so the 21st smile and
            // everything after it stay in the trailing plain element.
            if (smilesCount >= 20) break;

            String part1 = text.substring(0, smilePos);
            if (part1.length() > 0)  {
                ChatMessageElement wt = new ChatMessageElement();
                wt.text = part1;
                result.add(wt);
            }

            ChatMessageElement wt = new ChatMessageElement();
            wt.text = smileText[0];
            wt.smile = smileText[0];
            result.add(wt);
            smilesCount++;

            // Continues after the matched smile; text gets shorter each round, so the loop ends.
            text = text.substring(smilePos + smileText[0].length());
        }

        if (text.length() > 0) {
            ChatMessageElement wt = new ChatMessageElement();
            wt.text = text;
            result.add(wt);
        }

        return result;
    }

    /**
     * Splits text into plain, bold (*...*) and italic (_..._) elements. posBold and posItalic hold
     * the index just after an opening marker, or -1 when none is open. offset is the start of text
     * not yet emitted, and substring(offset, pos - 1) stops before the opening marker. An opener
     * counts only at the start or after a space, a newline or one of ?!.,;:, and a closer only at
     * the end or before one of these, so "snake_case" stays plain. An unclosed marker, together
     * with its text, ends up in the trailing plain element.
     */
    public static List<ChatMessageElement> parseCustomFonts(String text)
    {
        List <ChatMessageElement> result = new ArrayList<ChatMessageElement>();
        int len = text.length();
        int i = 0;
        int offset = 0;
        int posBold = -1;
        int posItalic = -1;
        List<Integer> boldList = new ArrayList<Integer>();
        List<Integer> italicList = new ArrayList<Integer>();

        // *text* is bold, _text_ is italic; markers may be nested
        for (i = 0; i < len; i++) {
            char c = text.charAt(i);

            // A "_" closing an italic that was opened inside an open bold. Example "x *a _b_ c*":
            // here "x " is emitted plain, then "a " and the italic "b" are emitted. Their indexes
            // are queued in boldList because the bold is not closed yet.
            if (c == '_' && posBold < posItalic && posBold >= 0 && posBold < i && posItalic >= 0 && posItalic < i) {
                if (i < len - 1) {
                    char p = text.charAt(i + 1);

                    if (p != ' ' && p != '\n' && p != '?' && p != '!' && p != '.' && p != ',' && p != ';' && p != ':') {
                        continue;
                    }
                }

                if (offset < posBold) {
                    ChatMessageElement wt = new ChatMessageElement();
                    wt.text = text.substring(offset, posBold - 1);
                    result.add(wt);
                }

                ChatMessageElement wt = new ChatMessageElement();
                wt.text = text.substring(posBold, posItalic - 1);
                boldList.add(result.size());
                result.add(wt);

                wt = new ChatMessageElement();
                wt.text = text.substring(posItalic, i);
                wt.italic = true;
                boldList.add(result.size());
                result.add(wt);

                // The bold stays open and its content restarts after this "_". In the example, the
                // closing "*" later emits " c" as bold and marks the queued "a " and "b" bold as
                // well.
                posItalic = -1;
                posBold = i + 1;
                offset = i + 1;
            } else if (c == '*' && posItalic < posBold && posBold >= 0 && posBold < i && posItalic >= 0 && posItalic < i) {
                if (i < len - 1) {
                    char p = text.charAt(i + 1);

                    if (p != ' ' && p != '\n' && p != '?' && p != '!' && p != '.' && p != ',' && p != ';' && p != ':') {
                        continue;
                    }
                }

                if (offset < posItalic) {
                    ChatMessageElement wt = new ChatMessageElement();
                    wt.text = text.substring(offset, posItalic - 1);
                    result.add(wt);
                }

                ChatMessageElement wt = new ChatMessageElement();
                wt.text = text.substring(posItalic, posBold - 1);
                italicList.add(result.size());
                result.add(wt);

                wt = new ChatMessageElement();
                wt.text = text.substring(posBold, i);
                wt.bold = true;
                italicList.add(result.size());
                result.add(wt);

                posBold = -1;
                posItalic = i + 1;
                offset = i + 1;
            } else if (c == '*' && posBold == -1) {
                if (i > 0) {
                    char p = text.charAt(i - 1);

                    if (p != ' ' && p != '\n' && p != '?' && p != '!' && p != '.' && p != ',' && p != ';' && p != ':') {
                        continue;
                    }
                }

                posBold = i + 1;
            } else if (c == '*' && posBold >= 0 && posBold < i) {
                if (i < len - 1) {
                    char p = text.charAt(i + 1);

                    if (p != ' ' && p != '\n' && p != '?' && p != '!' && p != '.' && p != ',' && p != ';' && p != ':') {
                        continue;
                    }
                }

                if (offset < posBold) {
                    ChatMessageElement wt = new ChatMessageElement();
                    wt.text = text.substring(offset, posBold - 1);
                    result.add(wt);
                }

                ChatMessageElement wt = new ChatMessageElement();
                wt.text = text.substring(posBold, i);
                wt.bold = true;
                result.add(wt);

                // Теперь надо перейти назад по результирующему массиву и отметить ранее добавленный текст как жирный
                if (boldList.size() > 0) {
                    for (int j = 0; j < boldList.size(); j++) {
                        int pos = boldList.get(j);
                        ChatMessageElement x = result.get(pos);
                        x.bold = true;
                        result.set(pos, x);
                    }

                    boldList.clear();
                }

                // Closing a bold also drops any pending italic marks and resets both positions. An
                // outer italic still open at this point is therefore never applied to the queued
                // parts.
                if (italicList.size() > 0) {
                    italicList.clear();
                }

                posBold = -1;
                posItalic = -1;
                offset = i + 1;
            } else if (c == '_' && posItalic == -1) {
                if (i > 0) {
                    char p = text.charAt(i - 1);

                    if (p != ' ' && p != '\n' && p != '?' && p != '!' && p != '.' && p != ',' && p != ';' && p != ':') {
                        continue;
                    }
                }

                posItalic = i + 1;
            } else if (c == '_' && posItalic >= 0 && posItalic < i) {
                if (i < len - 1) {
                    char p = text.charAt(i + 1);

                    if (p != ' ' && p != '\n' && p != '?' && p != '!' && p != '.' && p != ',' && p != ';' && p != ':') {
                        continue;
                    }
                }

                if (offset < posItalic) {
                    ChatMessageElement wt = new ChatMessageElement();
                    wt.text = text.substring(offset, posItalic - 1);
                    result.add(wt);
                }

                ChatMessageElement wt = new ChatMessageElement();
                wt.text = text.substring(posItalic, i);
                wt.italic = true;
                result.add(wt);

                // Теперь надо перейти назад по результирующему массиву и отметить ранее добавленный текст как курсив
                if (italicList.size() > 0) {
                    for (int j = 0; j < italicList.size(); j++) {
                        int pos = italicList.get(j);
                        ChatMessageElement x = result.get(pos);
                        x.italic = true;
                        result.set(pos, x);
                    }

                    italicList.clear();
                }

                if (boldList.size() > 0) {
                    boldList.clear();
                }

                posItalic = -1;
                posBold = -1;
                offset = i + 1;
            }
        }

        // Грузим все то, что не является bold или italic
        if (offset < len) {
            ChatMessageElement wt = new ChatMessageElement();
            wt.text = text.substring(offset, len);
            result.add(wt);
        }

        return result;
    }

    /**
     * Global.smiles serves as the Html.ImageGetter, so it resolves each img src produced by
     * toHtml; no tag handler is given.
     */
    public static Spanned fromHtml(String html)
    {
        return Html.fromHtml(html, Global.smiles, null);
    }

    /**
     * Builds the HTML that fromHtml renders. Smiles become img tags whose src is the smile text.
     * Every other segment is split into font runs, XML-escaped, given <br/> for each newline and
     * wrapped in tags. Bold is wrapped first, so a bold italic run becomes <i><b>text</b></i>.
     */
    public static String toHtml(String msg)
    {
        String html = "";
        List <ChatMessageElement> vSmiles = parseSmiles(msg);

        for (int j = 0; j < vSmiles.size(); j++) {
            ChatMessageElement wt = vSmiles.get(j);

            if (wt.smile.length() > 0) {
                html += "<img src='" + wt.smile + "'/>";
            } else {
                List <ChatMessageElement> vCustomFonts = parseCustomFonts(wt.text);

                for (int k = 0; k < vCustomFonts.size(); k++) {
                    ChatMessageElement wt1 = vCustomFonts.get(k);
                    String text = Utils.xmlEscape(wt1.text);
                    text = Utils.strReplace(text, "\n", "<br/>");
                    // &apos; is not an HTML 4 entity, so it is turned into the numeric form before
                    // the string goes to Html.fromHtml.
                    text = Utils.strReplace(text, "&apos;", "&#39;");

                    if (wt1.bold) text = "<b>" + text + "</b>";
                    if (wt1.italic) text = "<i>" + text + "</i>";

                    html += text;
                }
            }
        }

        Debug.log("MiscUtils::toHtml!!!!!!!!!!!!! msg=" + msg + ", html=" + html);
        return html;
    }

    static void updateBalance(Button b)
    {
        // The button stays hidden while Global.telnobex_timestamp is 0.
        b.setVisibility((Global.telnobex_timestamp == 0 ? View.GONE : View.VISIBLE));
        // The sign goes before the dollar sign: -3.5 becomes "-$3.50" and 12 becomes "$12.00".
        // String.format uses the default locale, so the decimal separator can differ.
        String balance = (Global.telnobex_balance < 0 ? "-$" : "$") + String.format("%.2f", Math.abs(Global.telnobex_balance));
        b.setText(Html.fromHtml("Balance: " + balance + "&nbsp;&nbsp;<u><b>Buy credits</b></u>"));
    }

    static View.OnClickListener balanceClick(final Activity activity) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, WebViewActivity.class);
                // The payment action is appended with "&", so the stored URL is expected to
                // already carry a query string.
                intent.putExtra("url", Global.telnobex_url + "&act=payment");
                intent.putExtra("title", "TELNOBEX personal page");
                activity.startActivity(intent);

                // Besides opening the page, the listener sends a "mypage" message on a background
                // task, and its outcome is not checked.
                new AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... params) {
                        Global.xmpp.sendTelnoBexMessage("service@telnobex.com", "mypage");
                        return null;
                    }
                }.execute();
            }
        };
    }


    /**
     * Copies the url.txt asset into the app's private files directory only when no such file
     * exists there. An existing file is never overwritten, so later changes to the asset do not
     * reach it.
     */
    static void checkAndCreateAppFiles(Context context)
    {
        Debug.log("MiscUtils::checkAndCreateAppFiles");
        try {
            File f = new File(context.getFilesDir(), "url.txt");
            if (!f.exists()) {
                Debug.log("MiscUtils::checkAndCreateAppFiles NEED COPY");
                InputStream in = context.getResources().getAssets().open("url.txt");
                OutputStream out = new FileOutputStream(f);
                // The buffer is sized by available() and filled by a single read, and only the
                // byte count that read returns is written.
                byte[] buf = new byte[in.available()];
                out.write(buf, 0, in.read(buf));
                in.close();
                out.close();
                Debug.log("MiscUtils::checkAndCreateAppFiles::COPIED buf.length=" + buf.length);
            } else {
                Debug.log("MiscUtils::checkAndCreateAppFiles url.txt already exists");
            }
        } catch (Throwable e) {
            // Any failure is logged and swallowed, so the caller continues without the file.
            Debug.log("MiscUtils::checkAndCreateAppFiles ERROR e=" + e + ", msg=" + e.getMessage());
        }
        Debug.log("MiscUtils::checkAndCreateAppFiles::end");
    }

    /**
     * Returns Global.normalStart. When it is false, SplashActivity is started and this activity is
     * finished, so the caller should stop its own setup. Activities other than MainActivity also
     * pass finish_when_ready to the splash screen.
     */
    static boolean checkNormalStartAndFinish(Activity activity) {
        boolean result = Global.normalStart;
        if (!result) {
            Debug.log("MiscUtils::checkNormalStartAndFinish FINISH CURRENT ACTIVITY AND SHOW SPLASH");
            Intent intent = new Intent(activity, SplashActivity.class);
            if (!activity.getClass().equals(MainActivity.class)) intent.putExtra("finish_when_ready", true);
            activity.startActivity(intent);
            activity.finish();
        }
        return result;
    }

    static boolean isBluetoothHeadsetConnected()
    {
        try {
            // android.permission.BLUETOOTH needs to be set

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null on devices without Bluetooth.
            if (bluetoothAdapter == null) return false;

            // True only when Bluetooth is on and the headset profile reports a connected device.
            // Any exception, such as one caused by a missing permission, gives false in the catch
            // below.
            return bluetoothAdapter.isEnabled()
                   && bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)
                   == BluetoothHeadset.STATE_CONNECTED;
        } catch (Throwable e) {
            Debug.log("MiscUtils::isBluetoothHeadsetConnected ERROR e=" + e + ", msg=" + e.getMessage());
            return false;
        }
    }
}
