/*
 * Exercises the friend features through real screens under Robolectric, using the database and
 * storage helpers of AppTest. Each test signs users in, seeds database paths with put and storage
 * objects with store or puzzle, opens a screen, and clicks views or selects menu items. It then
 * drains the main looper with idle or settle and reads the paths back with get or stored. The uid
 * from the last signIn is treated as the acting user. Private helpers find list rows by text,
 * press the positive button of confirm dialogs, and switch the shadow network between offline and
 * online.
 */
package com.norvinex.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.storage.FirebaseStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Adding friends, requests, the friends list, chat, a friend's screen, sent history. */
public class FriendsTest extends AppTest {

    /**
     * Wherever both users appear, ME is signed in after FR, so ME's uid is the one the tests hold
     * as me and FR only supplies the other side's keys.
     */
    private static final String ME = "mia@example.com";
    private static final String FR = "fred@example.com";

    /**
     * Adding a friend found by email writes the three entries the other tests start from: sent on
     * my side, and request and addstate on the friend's.
     */
    @Test
    public void searchOpensDialogAndAddWritesTheRequest() throws Exception {
        String fr = signIn(FR);
        String me = signIn(ME);
        put("user/" + fr + "/Email", FR);
        // The search resolves an email to a uid through the storage object emailUid/<email>, whose
        // bytes are the uid string; the next test leaves this out for its unknown email, which
        // then shows no results.
        store("emailUid/" + FR, fr.getBytes());

        Activity dialog = search(FR);
        // info_text shows the found user's email, and add is visible because fred is not me, has
        // not requested me and is not yet a friend.
        assertEquals(FR, text(dialog, R.id.info_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.addButton).getVisibility());
        dialog.findViewById(R.id.addButton).performClick();
        idle();
        // One click writes both sides: sent/<me>/<fred> holds fred's email, request/<fred>/<me>
        // holds mine, and addstate/<fred>/o becomes n, the value that turns the toolbar icon blue
        // in addFriendIconIsBlueWhileARequestIsPending.
        assertEquals(FR, get("sent/" + me + "/" + fr + "/email"));
        assertEquals(ME, get("request/" + fr + "/" + me + "/email"));
        assertEquals("n", get("addstate/" + fr + "/o"));
        // The dialog closes itself once the add has been written.
        assertTrue(dialog.isFinishing());
    }

    /**
     * Each case opens a fresh search, so the add and invite buttons depend only on the state
     * written just before it.
     */
    @Test
    public void dialogOffersAddOnlyToANewUser() throws Exception {
        String fr = signIn(FR);
        String me = signIn(ME);
        store("emailUid/" + FR, fr.getBytes());

        // Own email and empty text: no add, no invite.
        Activity own = search(ME);
        assertEquals(ME, text(own, R.id.info_text));
        assertEquals(View.INVISIBLE, own.findViewById(R.id.addButton).getVisibility());
        // Text of only spaces counts as empty: no results and no invite, whereas the unknown email
        // below does get an invite.
        Activity empty = search("   ");
        assertEquals("No results found.", text(empty, R.id.info_text));
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.inviteButton).getVisibility());

        // Unknown email: invite offered, and it shares the download link.
        Activity unknown = search("nobody@example.com");
        assertEquals("No results found.", text(unknown, R.id.info_text));
        assertEquals(View.INVISIBLE, unknown.findViewById(R.id.addButton).getVisibility());
        unknown.findViewById(R.id.inviteButton).performClick();
        // The invite starts a chooser that wraps an ACTION_SEND whose text carries the app's
        // package id, so checking the wrapped intent covers the share text without picking a
        // target.
        Intent chooser = shadowOf(unknown).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.norvinex.snapshot"));

        // A request from that user already waits, or we are friends already: no add.
        put("request/" + me + "/" + fr + "/email", FR);
        assertEquals(View.INVISIBLE, search(FR).findViewById(R.id.addButton).getVisibility());
        // Writing null removes the request, so that the friend case below is not also hidden by a
        // pending request.
        put("request/" + me + "/" + fr, null);
        put("friend/" + me + "/" + fr + "/email", FR);
        Activity friends = search(FR);
        assertEquals(FR, text(friends, R.id.info_text));
        assertEquals(View.INVISIBLE, friends.findViewById(R.id.addButton).getVisibility());

        // Offline: the connection message, nothing looked up.
        put("friend/" + me + "/" + fr, null);
        // The friend entry is removed before going offline, so the add button stays hidden here
        // only because there is no network.
        offline();
        Activity off = search(FR);
        assertEquals("No network connection.", text(off, R.id.info_text));
        assertEquals(View.INVISIBLE, off.findViewById(R.id.addButton).getVisibility());
    }

    /**
     * Seeds one sent request (to ann) and two received ones (from bob and cat), each in the shape
     * the add in the first test produces.
     */
    @Test
    public void sentRequestCancelsAndReceivedRequestsAcceptOrDecline() throws Exception {
        String a = signIn("ann@example.com");
        String b = signIn("bob@example.com");
        String c = signIn("cat@example.com");
        String me = signIn(ME);
        put("sent/" + me + "/" + a + "/email", "ann@example.com");
        put("request/" + a + "/" + me + "/email", ME);
        put("addstate/" + a + "/o", "n");
        // Each requester also gets a sent entry pointing at me, mirroring
        // request/<me>/<requester>, so accept and decline can be checked to clear both sides.
        for (String[] from : new String[][] {{b, "bob@example.com"}, {c, "cat@example.com"}}) {
            put("request/" + me + "/" + from[0] + "/email", from[1]);
            put("sent/" + from[0] + "/" + me + "/email", ME);
        }
        Activity screen = open(AddFriendActivity.class, new Intent());

        row(screen, R.id.mRecyclerView, "ann@example.com").findViewById(R.id.sentCancel).performClick();
        idle();
        assertNull(get("sent/" + me));
        assertNull(get("request/" + a));
        assertNull(get("addstate/" + a));

        // Accept writes friend entries in both directions, each holding the other user's email,
        // and drops both the request and bob's sent entry.
        row(screen, R.id.mRecyclerView2, "bob@example.com").findViewById(R.id.receiveAccept).performClick();
        idle();
        assertEquals("bob@example.com", get("friend/" + me + "/" + b + "/email"));
        assertEquals(ME, get("friend/" + b + "/" + me + "/email"));
        assertNull(get("request/" + me + "/" + b));
        assertNull(get("sent/" + b));

        // Decline drops the same two entries as accept but writes no friend; request/<me> is then
        // null as a whole because bob's request already went on accept.
        row(screen, R.id.mRecyclerView2, "cat@example.com").findViewById(R.id.receiveDecline).performClick();
        idle();
        assertNull(get("request/" + me));
        assertNull(get("sent/" + c));
        assertNull(get("friend/" + me + "/" + c));
    }

    /**
     * The toolbar's first menu item follows addstate/<uid>/o of the signed-in user: n shows the
     * blue icon, ff the black one.
     */
    @Test
    public void addFriendIconIsBlueWhileARequestIsPending() throws Exception {
        String me = signIn(ME);
        put("user/" + me + "/Email", ME);
        Activity home = open(MainHomeActivity.class, new Intent());
        Toolbar toolbar = home.findViewById(R.id.mToolbar);

        // settle advances the main looper by 100 ms, giving the database listener time to swap the
        // icon before icon reads it.
        put("addstate/" + me + "/o", "n");
        settle();
        assertEquals(R.drawable.ic_person_add_blue_24dp, icon(home, toolbar));
        put("addstate/" + me + "/o", "ff");
        settle();
        assertEquals(R.drawable.ic_person_add_black_24dp, icon(home, toolbar));
        put("addstate/" + me + "/o", "n");
        settle();
        // Opening the add-friend screen clears the pending state.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.addfriend));
        settle();
        // The whole addstate/<me> node is gone rather than set to ff, and the icon turns black.
        assertNull(get("addstate/" + me));
        assertEquals(R.drawable.ic_person_add_black_24dp, icon(home, toolbar));

        // Someone else signs in on the same screen: the first user's requests no longer show.
        shadowOf(home).clickMenuItem(R.id.appbarsignout);
        idle();
        signIn(FR);
        // Mia's pending state is written again after fred signs in, and the icon stays black, so
        // the home screen no longer follows mia's addstate path.
        put("addstate/" + me + "/o", "n");
        settle();
        assertEquals(R.drawable.ic_person_add_black_24dp, icon(home, toolbar));
    }

    /**
     * Each flag on the friend's row shows an indicator; clicking one writes the flag back to ff
     * and opens a screen with the same chat id.
     */
    @Test
    public void friendsListFlagsOpenDisplayAndChatWithOneChatId() throws Exception {
        String fr = signIn(FR);
        String me = signIn(ME);
        put("user/" + me + "/Email", ME);
        put("user/" + fr + "/Name", "Fred");
        put("friend/" + me + "/" + fr + "/email", FR);
        // With o and i both at n, homeindicator and messageindicator are both visible.
        put("friend/" + me + "/" + fr + "/o", "n");
        put("friend/" + me + "/" + fr + "/i", "n");
        Activity home = open(MainHomeActivity.class, new Intent());

        View row = row(home, R.id.homeRecyclerView, "Fred");
        assertEquals(View.VISIBLE, row.findViewById(R.id.homeindicator).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.messageindicator).getVisibility());
        // The click creates a chat id, stores it as oCid under both friend entries, and passes it
        // as Key2, with fred's uid as Key and his name as Key1.
        row.findViewById(R.id.homeindicator).performClick();
        idle();
        Intent display = shadowOf(home).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), display.getComponent().getClassName());
        Bundle extras = display.getBundleExtra("Bundling");
        assertEquals(fr, extras.getString("Key"));
        assertEquals("Fred", extras.getString("Key1"));
        String chatId = extras.getString("Key2");
        assertNotNull(chatId);
        assertEquals(chatId, get("friend/" + me + "/" + fr + "/oCid"));
        assertEquals(chatId, get("friend/" + fr + "/" + me + "/oCid"));
        assertEquals("ff", get("friend/" + me + "/" + fr + "/o"));

        // The row is fetched again after the change because the earlier view may have been
        // rebound; with o at ff, the home indicator is GONE.
        row = row(home, R.id.homeRecyclerView, "Fred");
        assertEquals(View.GONE, row.findViewById(R.id.homeindicator).getVisibility());
        // The message indicator reuses the stored chat id: the chat intent's Key2 equals it,
        // fred's oCid is unchanged, and i turns ff.
        row.findViewById(R.id.messageindicator).performClick();
        idle();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(chatId, chat.getBundleExtra("Bundling").getString("Key2"));
        assertEquals("ff", get("friend/" + me + "/" + fr + "/i"));
        assertEquals(chatId, get("friend/" + fr + "/" + me + "/oCid"));
    }

    /**
     * Nothing is stored under the imagekey value, so the email line stays empty while the name
     * comes straight from namekey.
     */
    @Test
    public void contactWithNoEmailOnRecordShowsNameAndNoEmail() throws Exception {
        signIn(ME);
        Bundle bundle = new Bundle();
        bundle.putString("imagekey", "gone");
        bundle.putString("namekey", "Gus");
        Activity contact = open(ViewContactActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewContactActivity.class).putExtra("viewbundle", bundle));
        assertEquals("Gus", text(contact, R.id.viewcontactname));
        assertEquals("", text(contact, R.id.viewcontactemail));
    }

    @Test
    public void chatMessageReachesTheFriendAndRaisesTheUnreadFlag() throws Exception {
        String fr = signIn(FR);
        String me = signIn(ME);
        Activity chat = open(ChatActivity.class, bundling(ChatActivity.class, fr, "Fred", "c1"));
        EditText input = chat.findViewById(R.id.chatInput);

        // A message of only spaces writes nothing: there is no chat node and no unread flag.
        input.setText("   ");
        chat.findViewById(R.id.chatSend).performClick();
        idle();
        assertNull(get("chat/c1"));
        assertNull(get("friend/" + fr + "/" + me + "/i"));

        input.setText("hello Fred");
        chat.findViewById(R.id.chatSend).performClick();
        idle();
        // One message gives exactly one child under chat/c1; fred's flag i on his entry for me
        // becomes n, the input clears, and my own message is labelled Me.
        assertEquals(1, ((Map<?, ?>) get("chat/c1")).size());
        assertEquals("n", get("friend/" + fr + "/" + me + "/i"));
        assertEquals("", input.getText().toString());
        assertEquals("Me", text(row(chat, R.id.chatRecyclerView, "hello Fred"), R.id.chatName));

        // After switching to fred, the same message shows the name passed as Key1, so the label
        // depends on who is signed in and not on the stored text.
        signIn(FR);
        Activity other = open(ChatActivity.class, bundling(ChatActivity.class, me, "Mia", "c1"));
        assertEquals("Mia", text(row(other, R.id.chatRecyclerView, "hello Fred"), R.id.chatName));
    }

    @Test
    public void friendScreenShowsFriendAndItsMenuOpensContactHistoryAndChat() throws Exception {
        String fr = signIn(FR);
        String me = signIn(ME);
        put("user/" + fr + "/Email", FR);
        // The friend's thumbnail is stored as ThumbIMG/<uid>, and the screen saves it to a file
        // named by that uid in its files directory.
        store("ThumbIMG/" + fr, jpeg());
        DisplayActivity screen = open(DisplayActivity.class, bundling(DisplayActivity.class, fr, "Fred", "c1"));

        assertEquals("Fred", text(screen, R.id.friendName));
        assertTrue(new File(screen.getFilesDir(), fr).exists());
        TabLayout tabs = screen.findViewById(R.id.displayTabLayout);
        // There are four tabs, running from Mix to the 4 × 4 puzzles.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Mix", tabs.getTabAt(0).getText().toString());
        assertEquals("4 × 4", tabs.getTabAt(3).getText().toString());

        // The view-contact item opens ViewContactActivity with the name from Key1 and the email
        // read from user/<fred>/Email.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.displaybarview));
        Activity contact = follow(screen);
        assertTrue(contact instanceof ViewContactActivity);
        assertEquals("Fred", text(contact, R.id.viewcontactname));
        assertEquals(FR, text(contact, R.id.viewcontactemail));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.displayhistory));
        Activity history = follow(screen);
        assertTrue(history instanceof DisplayHistory);
        // The history screen receives fred's uid, which is read back through returnOUid.
        assertEquals(fr, ((DisplayHistory) history).returnOUid());

        // The message item opens the chat with the same Key and Key2, marks i as ff on my entry
        // for fred, and closes the friend's screen.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.displaymessage));
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(fr, chat.getBundleExtra("Bundling").getString("Key"));
        assertEquals("c1", chat.getBundleExtra("Bundling").getString("Key2"));
        idle();
        assertEquals("ff", get("friend/" + me + "/" + fr + "/i"));
        assertTrue(screen.isFinishing());
    }

    /**
     * Deleting a friend clears both friend entries and the chat, and handles each shared puzzle by
     * its counter under delete/<sender>/<key>/number: a counter above 1 drops by one and the image
     * is kept, while a counter of 1 goes together with its image.
     */
    @Test
    public void deleteFriendRemovesFriendshipPuzzlesBothWaysAndChat() throws Exception {
        String fr = signIn(FR);
        String me = signIn(ME);
        put("friend/" + me + "/" + fr + "/oCid", "c1");
        put("friend/" + fr + "/" + me + "/oCid", "c1");
        put("chat/c1/m1/text", "hi");
        // Received from the friend: k1 also held by someone else, k2 only by me.
        puzzle("three/" + me + "/" + fr + "/k1", "delete/" + fr + "/k1/number", 2L, "Three/" + fr + "/k1");
        // Worked case: k1 starts at 2, so after the delete it is 1 and Three/<fred>/k1 stays; k2
        // starts at 1, so delete/<fred>/k2 and Mix/<fred>/k2 are both removed.
        puzzle("mix/" + me + "/" + fr + "/k2", "delete/" + fr + "/k2/number", 1L, "Mix/" + fr + "/k2");
        // Sent by me: k3 held only by the friend, k4 by two others as well.
        puzzle("one/" + fr + "/" + me + "/k3", "delete/" + me + "/k3/number", 1L, "One/" + me + "/k3");
        puzzle("two/" + fr + "/" + me + "/k4", "delete/" + me + "/k4/number", 3L, "Two/" + me + "/k4");
        // Received k5 whose counter is already gone.
        put("one/" + me + "/" + fr + "/k5/text", "no counter");
        DisplayActivity screen = open(DisplayActivity.class, bundling(DisplayActivity.class, fr, "Fred", "c1"));

        // Offline, confirming deletes nothing and the screen stays open; the same menu item is
        // then confirmed again once online.
        offline();
        confirm(() -> screen.onOptionsItemSelected(new RoboMenuItem(R.id.displaybardelete)));
        assertNotNull(get("friend/" + me + "/" + fr));
        assertFalse(screen.isFinishing());

        online();
        confirm(() -> screen.onOptionsItemSelected(new RoboMenuItem(R.id.displaybardelete)));
        assertTrue(screen.isFinishing());
        assertNull(get("friend/" + me + "/" + fr));
        assertNull(get("friend/" + fr + "/" + me));
        assertNull(get("chat/c1"));
        // Database paths use the lowercase type and storage paths the capitalised one, as in
        // three/ and Three/.
        assertNull(get("three/" + me));
        assertEquals(1L, get("delete/" + fr + "/k1/number"));
        assertTrue(stored("Three/" + fr + "/k1"));
        assertNull(get("mix/" + me));
        assertNull(get("delete/" + fr + "/k2"));
        assertFalse(stored("Mix/" + fr + "/k2"));
        assertNull(get("one/" + fr));
        assertNull(get("delete/" + me + "/k3"));
        assertFalse(stored("One/" + me + "/k3"));
        assertEquals("T", get("internal/" + fr + "/k3/y"));
        assertNull(get("two/" + fr));
        assertEquals(2L, get("delete/" + me + "/k4/number"));
        assertTrue(stored("Two/" + me + "/k4"));
        // k5, which had no counter, is still removed along with the rest of one/<me>.
        assertNull(get("one/" + me));
    }

    @Test
    public void historyListsOpensAndDeletesWhatISent() throws Exception {
        String fr = signIn(FR);
        String me = signIn(ME);
        // k1 is held by two receivers and k2 by one, so the deletes below show both counter cases
        // from the sender's history.
        puzzle("three/" + fr + "/" + me + "/k1", "delete/" + me + "/k1/number", 2L, "Three/" + me + "/k1");
        puzzle("mix/" + fr + "/" + me + "/k2", "delete/" + me + "/k2/number", 1L, "Mix/" + me + "/k2");
        DisplayActivity friend = open(DisplayActivity.class, bundling(DisplayActivity.class, fr, "Fred", "c1"));
        friend.onOptionsItemSelected(new RoboMenuItem(R.id.displayhistory));
        Activity history = follow(friend);

        // Rows are found by the text puzzle wrote, "text " plus the key; clicking one opens the
        // detail with that text and the placeholder hidden.
        row(history, R.id.displayThreeRecyclerView, "text k1").performClick();
        Activity detail = follow(history);
        assertTrue(detail instanceof DisplayHistoryActivity);
        assertEquals("text k1", text(detail, R.id.displayhistorytext));
        assertEquals(View.GONE, detail.findViewById(R.id.historyplaceholder).getVisibility());

        // Deleting from history removes fred's copy of k1, counts the counter down from 2 to 1,
        // writes internal/<fred>/k1/y as T, and keeps the image for the other holder.
        confirm(() -> row(history, R.id.displayThreeRecyclerView, "text k1")
                .findViewById(R.id.displayhistorydelete).performClick());
        assertNull(get("three/" + fr));
        assertEquals(1L, get("delete/" + me + "/k1/number"));
        assertEquals("T", get("internal/" + fr + "/k1/y"));
        assertTrue(stored("Three/" + me + "/k1"));

        // k2 is at 1, so it loses both its counter and its image.
        confirm(() -> row(history, R.id.displayMixRecyclerView, "text k2")
                .findViewById(R.id.displayhistorydelete).performClick());
        assertNull(get("mix/" + fr));
        assertNull(get("delete/" + me + "/k2"));
        assertFalse(stored("Mix/" + me + "/k2"));

        // The friend's copy goes while my confirm dialog is open: confirming changes nothing.
        puzzle("one/" + fr + "/" + me + "/k3", "delete/" + me + "/k3/number", 2L, "One/" + me + "/k3");
        // confirm runs the whole action, the click and the removal together, before pressing the
        // positive button, so the removal lands while the dialog is open.
        confirm(() -> {
            row(history, R.id.displayOneRecyclerView, "text k3").findViewById(R.id.displayhistorydelete).performClick();
            put("one/" + fr + "/" + me + "/k3", null);
        });
        // The counter stays at 2 and no internal entry is written.
        assertEquals(2L, get("delete/" + me + "/k3/number"));
        assertNull(get("internal/" + fr + "/k3"));

        // No counter left for k4: the friend's copy and favourite go as with the last one.
        puzzle("three/" + fr + "/" + me + "/k4", "delete/" + me + "/k4/number", 1L, "Three/" + me + "/k4");
        // delete/<me>/k4 is removed before the delete and favourite/<fred>/k4 points at the
        // puzzle, so the checks show what the delete does without a counter.
        put("delete/" + me + "/k4", null);
        put("favourite/" + fr + "/k4/type", "three");
        confirm(() -> row(history, R.id.displayThreeRecyclerView, "text k4")
                .findViewById(R.id.displayhistorydelete).performClick());
        assertNull(get("three/" + fr));
        assertNull(get("favourite/" + fr + "/k4"));
        assertEquals("T", get("internal/" + fr + "/k4/y"));
    }

    // AddFriendActivity's search box, with the IME search action; returns the dialog it opens.
    private static Activity search(String text) throws Exception {
        // Each call opens a new AddFriendActivity, so no search carries over the previous screen's
        // text or results.
        Activity screen = open(AddFriendActivity.class, new Intent());
        EditText input = screen.findViewById(R.id.searchInput);
        input.setText(text);
        // The IME search action, not a button, starts the lookup; follow then opens the activity
        // the screen started, and idle lets the dialog's lookups finish before it is returned.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Activity dialog = follow(screen);
        idle();
        return dialog;
    }

    // The extras HomeFragment builds for DisplayActivity and ChatActivity.
    private static Intent bundling(Class<?> screen, String key, String name, String chatId) {
        // Key carries the friend's uid, Key1 the name shown and Key2 the chat id, all inside the
        // Bundling bundle that both screens read.
        Bundle bundle = new Bundle();
        bundle.putString("Key", key);
        bundle.putString("Key1", name);
        bundle.putString("Key2", chatId);
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("Bundling", bundle);
    }

    // A puzzle as CreationActivity leaves it: the receiver's entry, the counter and the image.
    private static void puzzle(String entry, String counter, long number, String image) {
        // The key is the entry's last path segment: three/<me>/<fred>/k1 gives k1 and the text
        // "text k1", by which rows are found later.
        String key = entry.substring(entry.lastIndexOf('/') + 1);
        put(entry + "/text", "text " + key);
        put(entry + "/time", "Jan 1, 2024");
        put(entry + "/o", "n");
        // The counter is written as a long, the type the assertions compare with, as in 2L.
        put(counter, number);
        store(image, jpeg());
    }

    // The row of a list that shows this text, after laying the list out.
    private static View row(Activity screen, int listId, String text) {
        // Lays the list out at a fixed 720 by 1280 twice, idling after each pass, so rows for data
        // that arrives during the first pass are laid out by the second.
        RecyclerView list = screen.findViewById(listId);
        for (int pass = 0; pass < 2; pass++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            idle();
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        // The test fails when no laid-out row contains the text.
        throw new AssertionError("No row shows " + text);
    }

    private static String text(Activity screen, int id) {
        // A ClassCastException is thrown if the view with that id is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // The add-friend icon's drawable resource, told by the shared constant state.
    private static int icon(Activity home, Toolbar toolbar) {
        // Item 0 of the toolbar menu is taken as the add-friend item; drawables from the same
        // resource share one ConstantState, so an identity check against each candidate tells
        // which resource is shown.
        Object state = toolbar.getMenu().getItem(0).getIcon().getConstantState();
        for (int id : new int[] {R.drawable.ic_person_add_blue_24dp, R.drawable.ic_person_add_black_24dp}) {
            if (state == ContextCompat.getDrawable(home, id).getConstantState()) {
                return id;
            }
        }
        // 0 means neither icon matched, which makes the caller's equality checks fail.
        return 0;
    }

    // Runs the action, then presses the confirm dialog's positive button.
    private static void confirm(Runnable action) {
        action.run();
        idle();
        // The latest dialog is cast to the support AlertDialog, so the action must have shown one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A second idle lets work queued by the click handler's own callbacks run before the
        // caller asserts.
        idle();
    }

    private static void settle() {
        // Moves the main looper's clock forward 100 ms and runs the tasks that fall due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static void offline() {
        // A null active network is what the screens read as having no connection.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    private static void online() {
        // Reports a connected Wi-Fi network with subtype 0, marked as available.
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void store(String path, byte[] bytes) {
        FirebaseStorage.getInstance().getReference().child(path).putBytes(bytes);
        // idle lets the upload task complete before the test goes on.
        idle();
    }

    private static boolean stored(String path) {
        // Asks for at most 1 << 20 = 1,048,576 bytes and reads success at once, without idling, so
        // only a download that has already completed counts as stored.
        return FirebaseStorage.getInstance().getReference().child(path).getBytes(1 << 20).isSuccessful();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 8 bitmap compressed as JPEG at quality 90, far under the read limit in stored.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
