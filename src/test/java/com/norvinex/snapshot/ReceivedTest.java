/*
 * Robolectric tests for the screens that show puzzles a friend sent and for the favourites list on
 * the home screen, checked against the records the app keeps. Each test signs in users, seeds
 * records under paths such as type/receiver/sender/key, opens an activity, and drives it with
 * clicks, drags and dialog confirmations. It then reads the records, files and started intents
 * back. The last user signed in is the one acting: three() files its entry under the current user,
 * and the tests read it back under the uid of the last signIn. The helpers at the end build
 * entries and intents, fake the network, and find list rows and the drag listeners.
 */
package com.norvinex.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Puzzles received from a friend, and favourites. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceivedTest extends AppTest {

    /**
     * Index i of PIECES pairs with index i of PLACES, and the solving test drags each piece to the
     * place at the same index.
     */
    private static final int[] PIECES = {R.id.imageone, R.id.imagetwo, R.id.imagethree, R.id.imagefour,
            R.id.imagefive, R.id.imagesix, R.id.imageseven, R.id.imageeight, R.id.imagenine};
    private static final int[] PLACES = {R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine};

    // Each of the four tabs flags an unopened puzzle, and a tap clears o and opens its screen.
    @Test
    public void receivedListsFlagNewPuzzlesAndOpenTheirScreens() {
        String fr = signIn("fr@x.com");
        // me is signed in last, so me is the receiver whose lists are shown.
        String me = signIn("me@x.com");
        // types, lists and screens are parallel by index: the mix entry is shown in the mix list
        // and opens DisplayMixActivity, and so on for each type.
        String[] types = {"mix", "two", "three", "one"};
        int[] lists = {R.id.displayMixRecyclerView, R.id.displayTwoRecyclerView,
                R.id.displayThreeRecyclerView, R.id.displayOneRecyclerView};
        Class<?>[] screens = {DisplayMixActivity.class, DisplayTwoActivity.class,
                DisplayThreeActivity.class, DisplayOneActivity.class};
        for (String type : types) {
            // Each entry has o set to "n", and its key is "k" plus the type, for example "kmix".
            put(type + "/" + me + "/" + fr + "/k" + type, entry("a " + type, "n"));
        }
        Activity display = open(DisplayActivity.class, displayIntent(fr));

        for (int i = 0; i < 4; i++) {
            View row = row(display, lists[i], R.id.displayText, "a " + types[i]);
            // The first argument is only the failure message, naming the type being checked.
            assertEquals(types[i], "NEW", text(row, R.id.displayindicator));
            row.performClick();
            idle();
            // The tap rewrites o from "n" to "ff", and a row whose o is "ff" shows no flag.
            assertEquals("ff", get(types[i] + "/" + me + "/" + fr + "/k" + types[i] + "/o"));
            Intent started = shadowOf(display).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            Bundle bundle = started.getBundleExtra("Bundling");
            assertEquals("k" + types[i], bundle.getString("Key"));
            assertEquals(fr, bundle.getString("Uid"));
            assertEquals("a " + types[i], bundle.getString("Text"));
            // Time comes from the entry's time field, which entry() fixes.
            assertEquals("1 Jan 2024 10:00:00", bundle.getString("Time"));
            // The row is looked up again after a fresh layout, because the list may have rebound
            // its rows after o changed.
            assertEquals("", text(row(display, lists[i], R.id.displayText, "a " + types[i]), R.id.displayindicator));
        }
    }

    // 49 entries stay; the 50th makes the oldest five go, each counted down in delete/.
    @Test
    public void receivedListDropsOldestFiveAtFifty() {
        String fr = signIn("fr@x.com");
        String me = signIn("me@x.com");
        Map<String, Object> puzzles = new HashMap<>();
        // Keys k10 to k58 make 49 entries, one short of the 50 that start a trim; starting at 10
        // keeps every key two digits, so string order matches numeric order.
        for (int i = 10; i < 59; i++) {
            puzzles.put("k" + i, entry("p" + i, "ff"));
            // A counter of 2 means another copy exists, so trimming counts it down instead of
            // removing it.
            put("delete/" + fr + "/k" + i + "/number", 2L);
        }
        put("three/" + me + "/" + fr, puzzles);
        open(DisplayActivity.class, displayIntent(fr));
        // 49 entries are below the limit, so opening the screen removes none.
        assertEquals(49, ((Map<?, ?>) get("three/" + me + "/" + fr)).size());

        // The counter is written before the entry, so it is already there when the fiftieth entry
        // starts the trim.
        put("delete/" + fr + "/k59/number", 2L);
        put("three/" + me + "/" + fr + "/k59", entry("p59", "n"));
        // 50 entries minus the five oldest, k10 to k14, leaves 45; k15 is the oldest that stays.
        assertEquals(45, ((Map<?, ?>) get("three/" + me + "/" + fr)).size());
        assertNull(get("three/" + me + "/" + fr + "/k14"));
        assertNotNull(get("three/" + me + "/" + fr + "/k15"));
        // A trimmed key's counter goes from 2 to 1, while k15, which was not trimmed, keeps 2.
        assertEquals(1L, get("delete/" + fr + "/k10/number"));
        assertEquals(2L, get("delete/" + fr + "/k15/number"));
    }

    // An entry stored without o shows no flag; keys trimmed after their counter is gone
    // are cleared like the last copy.
    @Test
    public void mixListTakesAnEntryWithoutOAndTrimsKeysWithoutACounter() {
        String fr = signIn("fr@x.com");
        String me = signIn("me@x.com");
        Map<String, Object> puzzles = new HashMap<>();
        for (int i = 10; i < 59; i++) {
            // k58 is stored with a null o, and its row must still show an empty flag.
            puzzles.put("k" + i, entry("p" + i, i == 58 ? null : "ff"));
        }
        put("mix/" + me + "/" + fr, puzzles);
        // A favourite for k10 of type mix; no delete/ counter exists for any of these keys, so
        // trimming k10 must clear this favourite as well.
        put("favourite/" + me + "/k10/type", "mix");
        Activity display = open(DisplayActivity.class, displayIntent(fr));
        assertEquals("", text(row(display, R.id.displayMixRecyclerView, R.id.displayText, "p58"), R.id.displayindicator));

        put("mix/" + me + "/" + fr + "/k59", entry("p59", "n"));
        // As in the three list, 50 entries are trimmed to 45.
        assertEquals(45, ((Map<?, ?>) get("mix/" + me + "/" + fr)).size());
        assertNull(get("mix/" + me + "/" + fr + "/k14"));
        assertNull(get("favourite/" + me + "/k10"));
    }

    // Dragging every piece home shows the text, replay, download and share.
    @Test
    public void draggingPiecesHomeSolvesThreeThenHelpShareDownloadReplay() throws Exception {
        String fr = signIn("fr@x.com");
        signIn("me@x.com");
        DisplayThreeActivity activity = open(DisplayThreeActivity.class, three(fr, "k1"));
        // Eight of the nine pieces are placed, and the puzzle must not count as solved yet.
        for (int i = 0; i < 8; i++) {
            drag(activity, PIECES[i], PLACES[i]);
        }
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.threetext));
        assertEquals(View.GONE, activity.findViewById(R.id.threereplay).getVisibility());
        // The ninth piece completes it, which reveals the text and the replay, download and share
        // buttons.
        drag(activity, PIECES[8], PLACES[8]);
        assertEquals("Hello", text(activity.getWindow().getDecorView(), R.id.threetext));
        for (int id : new int[] {R.id.threereplay, R.id.threedownload, R.id.threeshare}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }

        activity.findViewById(R.id.threehelp).performClick();
        assertEquals(GameInfoActivity.class, follow(activity).getClass());

        activity.findViewById(R.id.threeshare).performClick();
        idle();
        // Share starts a chooser whose wrapped SEND intent carries the image as a content URI
        // named from the key, here k1.jpeg.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.norvinex.snapshot/image/k1.jpeg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.threedownload).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The request was recorded but not answered, so the grant is passed to the activity by
        // hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Accepts the dialog shown after the permission is granted.
        confirm();
        String[] album = new File(Environment.getExternalStorageDirectory(), "Snapshot/Snapshot Images").list();
        // Exactly one image file is written to the album folder.
        assertEquals(1, album.length);

        activity.findViewById(R.id.threereplay).performClick();
        confirm();
        // Confirming replay puts all nine pieces back in the holder and hides the solved state
        // again.
        assertEquals(9, ((ViewGroup) activity.findViewById(R.id.pieceholder)).getChildCount());
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.threetext));
        assertEquals(View.GONE, activity.findViewById(R.id.threereplay).getVisibility());
    }

    // A dropped piece displaces the one in its place; onStop saves the places, a new start
    // puts them back.
    @Test
    public void threeLayoutIsKeptAcrossARestart() {
        String fr = signIn("fr@x.com");
        signIn("me@x.com");
        Intent intent = three(fr, "k1");
        ActivityController<DisplayThreeActivity> first = Robolectric.buildActivity(DisplayThreeActivity.class, intent).setup();
        idle();
        DisplayThreeActivity activity = first.get();
        // The holder starts with 9 pieces, and moving imagetwo into place one leaves 8.
        drag(activity, R.id.imagetwo, R.id.one);
        // imagethree displaces imagetwo from place one, and imagetwo goes back to the holder, so
        // the holder still has 8.
        drag(activity, R.id.imagethree, R.id.one);
        // imageone goes to place nine: 9 minus the two placed pieces leaves 7 in the holder.
        drag(activity, R.id.imageone, R.id.nine);
        assertEquals(7, ((ViewGroup) activity.findViewById(R.id.pieceholder)).getChildCount());
        // pause() then stop() runs onStop, which saves the layout before the activity is
        // destroyed.
        first.pause().stop().destroy();

        // A fresh activity with the same intent must lay the pieces out again from what was saved.
        DisplayThreeActivity again = open(DisplayThreeActivity.class, intent);
        assertEquals(again.findViewById(R.id.imagethree), ((ViewGroup) again.findViewById(R.id.one)).getChildAt(0));
        assertEquals(again.findViewById(R.id.imageone), ((ViewGroup) again.findViewById(R.id.nine)).getChildAt(0));
        assertEquals(0, ((ViewGroup) again.findViewById(R.id.two)).getChildCount());
        assertEquals(7, ((ViewGroup) again.findViewById(R.id.pieceholder)).getChildCount());
    }

    // Favourite; delete needs a network, counts down above 1 and removes the image at 1.
    @Test
    public void threeFavouriteAndDeleteFollowTheCounter() {
        String fr = signIn("fr@x.com");
        String you = signIn("you@x.com");
        // me is signed in last and acts first; you holds a second copy of the same puzzle.
        String me = signIn("me@x.com");
        Intent intent = three(fr, "k1");
        put("three/" + you + "/" + fr + "/k1", entry("Hello", "n"));
        // three() already ran and set the counter to 1, so it is raised to 2 here to match the two
        // copies.
        put("delete/" + fr + "/k1/number", 2L);
        DisplayThreeActivity activity = open(DisplayThreeActivity.class, intent);

        activity.findViewById(R.id.threefavourite).performClick();
        idle();
        assertEquals("three", get("favourite/" + me + "/k1/type"));
        assertEquals(fr, get("favourite/" + me + "/k1/o"));
        assertEquals("Hello", get("favourite/" + me + "/k1/text"));

        NetworkInfo online = connectivity().getActiveNetworkInfo();
        // The current network is kept so it can be restored, then cleared so the delete meets no
        // network.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        activity.findViewById(R.id.threedelete).performClick();
        confirm();
        // With no network the delete is refused: the placeholder shows, the entry stays and the
        // activity keeps running.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.threeplaceholder).getVisibility());
        assertNotNull(get("three/" + me + "/" + fr + "/k1"));
        assertFalse(activity.isFinishing());

        shadowOf(connectivity()).setActiveNetworkInfo(online);
        activity.findViewById(R.id.threedelete).performClick();
        confirm();
        assertTrue(activity.isFinishing());
        // With the counter above 1, deleting counts it down to 1 and removes only this user's
        // entry, favourite and local image file; the stored image stays for the other copy.
        assertEquals(1L, get("delete/" + fr + "/k1/number"));
        assertNull(get("three/" + me + "/" + fr + "/k1"));
        assertNull(get("favourite/" + me + "/k1"));
        assertFalse(new File(activity.getFilesDir(), "image/k1").exists());
        assertTrue(stored("Three/" + fr + "/k1"));

        // you becomes the acting user; the intent is reused, so three() does not run again, the
        // counter stays at 1 and the stored image stays.
        signIn("you@x.com");
        DisplayThreeActivity last = open(DisplayThreeActivity.class, intent);
        last.findViewById(R.id.threedelete).performClick();
        confirm();
        assertNull(get("three/" + you + "/" + fr + "/k1"));
        // At a counter of 1, delete removes the whole counter node and the stored image along with
        // the entry.
        assertNull(get("delete/" + fr + "/k1"));
        assertFalse(stored("Three/" + fr + "/k1"));

        // A copy whose counter is gone already goes as the last one does.
        put("three/" + you + "/" + fr + "/k1", entry("Hello", "n"));
        // The counter node is now gone, and delete still removes the entry.
        open(DisplayThreeActivity.class, intent).findViewById(R.id.threedelete).performClick();
        confirm();
        assertNull(get("three/" + you + "/" + fr + "/k1"));
    }

    // The offline and Wi-Fi-only preferences decide whether an offline copy is saved; an
    // existing copy is used even with no network.
    @Test
    public void threePreferencesDecideTheOfflineCopy() throws Exception {
        String fr = signIn("fr@x.com");
        signIn("me@x.com");
        Context app = RuntimeEnvironment.getApplication();
        File images = new File(app.getFilesDir(), "image");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // On a mobile network with default preferences, opening the puzzle saves an offline copy
        // under files/image.
        network(ConnectivityManager.TYPE_MOBILE);
        open(DisplayThreeActivity.class, three(fr, "k1"));
        assertTrue(new File(images, "k1").exists());

        // With Wi-Fi only on and a mobile network, a toast is shown and no copy is saved for k2.
        prefs.edit().putBoolean(app.getString(R.string.pref_wifi_key), true).commit();
        open(DisplayThreeActivity.class, three(fr, "k2"));
        assertEquals("No Wi-Fi connection found.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(images, "k2").exists());
        // On Wi-Fi the Wi-Fi-only preference is met, so k3 is saved.
        network(ConnectivityManager.TYPE_WIFI);
        open(DisplayThreeActivity.class, three(fr, "k3"));
        assertTrue(new File(images, "k3").exists());

        // With offline copies turned off, k4 is not saved to a file, but its piece still gets its
        // image.
        prefs.edit().putBoolean(app.getString(R.string.pref_offline_key), false).commit();
        DisplayThreeActivity remote = open(DisplayThreeActivity.class, three(fr, "k4"));
        assertFalse(new File(images, "k4").exists());
        assertTrue(loaded(remote.findViewById(R.id.imageone)));

        // With no network at all, k1 still shows, using the file saved earlier in this test.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertTrue(loaded(open(DisplayThreeActivity.class, three(fr, "k1")).findViewById(R.id.imageone)));
    }

    // Favourites list on the home screen, a tap opens the screen of the type, remove deletes.
    @Test
    public void favouritesOpenByTypeAndRemove() {
        String fr = signIn("fr@x.com");
        String me = signIn("me@x.com");
        // Seeds the signed-in user's Email record under user/.
        put("user/" + me + "/Email", "me@x.com");
        String[] types = {"one", "two", "three", "mix"};
        Class<?>[] screens = {DisplayOneActivity.class, DisplayTwoActivity.class,
                DisplayThreeActivity.class, DisplayMixActivity.class};
        for (String type : types) {
            // In a favourite the o slot holds the sender's uid, which the row's tap passes on as
            // Uid.
            Map<String, Object> favourite = entry("f " + type, fr);
            favourite.put("type", type);
            put("favourite/" + me + "/k" + type, favourite);
        }
        Activity home = open(MainHomeActivity.class, new Intent(Intent.ACTION_MAIN));

        for (int i = 0; i < 4; i++) {
            row(home, R.id.favouriteRecyclerView, R.id.favouritetext, "f " + types[i]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            Bundle bundle = started.getBundleExtra("Bundling");
            assertEquals("k" + types[i], bundle.getString("Key"));
            assertEquals(fr, bundle.getString("Uid"));
            assertEquals("f " + types[i], bundle.getString("Text"));
        }

        // Taps the remove button inside the row, not the row itself.
        row(home, R.id.favouriteRecyclerView, R.id.favouritetext, "f two")
                .findViewById(R.id.favouriteremove).performClick();
        idle();
        assertNull(get("favourite/" + me + "/ktwo"));
        // After a fresh layout the removed favourite has no row.
        assertNull(row(home, R.id.favouriteRecyclerView, R.id.favouritetext, "f two"));
        // Only the tapped favourite is removed.
        assertNotNull(get("favourite/" + me + "/kone"));
    }

    // A second tap on remove, or a tap on the row, while its removal goes through does
    // nothing more.
    @Test
    public void favouriteTappedAgainWhileRemovedIsLeftAlone() {
        String fr = signIn("fr@x.com");
        String me = signIn("me@x.com");
        put("user/" + me + "/Email", "me@x.com");
        Map<String, Object> favourite = entry("f one", fr);
        favourite.put("type", "one");
        put("favourite/" + me + "/kone", favourite);
        Activity home = open(MainHomeActivity.class, new Intent(Intent.ACTION_MAIN));

        // The row is kept in a variable, so the later taps reach the same view after its removal
        // has started.
        View one = row(home, R.id.favouriteRecyclerView, R.id.favouritetext, "f one");
        one.findViewById(R.id.favouriteremove).performClick();
        idle();
        one.findViewById(R.id.favouriteremove).performClick();
        one.performClick();
        idle();
        // The whole favourite node for me is empty, so the extra taps did not write the favourite
        // back.
        assertNull(get("favourite/" + me));
        // The row tap after removal started no screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** A puzzle entry as CreationActivity writes it under type/receiver/sender/key. */
    private static Map<String, Object> entry(String text, String o) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("text", text);
        // A fixed time, which the tests compare against the Time extra.
        entry.put("time", "1 Jan 2024 10:00:00");
        // The tests use o as "n" for unopened, "ff" for opened, null, or the sender's uid in a
        // favourite.
        entry.put("o", o);
        return entry;
    }

    /** The intent HomeFragment builds for a friend's screen. */
    private static Intent displayIntent(String friend) {
        Bundle bundle = new Bundle();
        // Key carries the friend's uid; Key1 and Key2 carry fixed values.
        bundle.putString("Key", friend);
        bundle.putString("Key1", "Fred");
        bundle.putString("Key2", "chat1");
        return new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class).putExtra("Bundling", bundle);
    }

    /**
     * A 3x3 puzzle from the friend to the signed-in user (image, entry, counter), and the intent
     * DisplayThreeFragment opens it with.
     */
    private static Intent three(String friend, String key) {
        // A 90 by 90 single-colour bitmap, compressed as JPEG at quality 90, serves as the puzzle
        // image.
        Bitmap bitmap = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Uploads to Three/friend/key, the same path stored() checks.
        FirebaseStorage.getInstance().getReference().child("Three").child(friend).child(key).putBytes(jpeg.toByteArray());
        // Uses the current user, which is whoever signed in last.
        String me = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getUid();
        put("three/" + me + "/" + friend + "/" + key, entry("Hello", "n"));
        // An existing counter is kept, so calling again for the same key does not reset a count a
        // test has set.
        if (get("delete/" + friend + "/" + key) == null) {
            put("delete/" + friend + "/" + key + "/number", 1L);
        }
        Bundle bundle = new Bundle();
        bundle.putString("Key", key);
        bundle.putString("Time", "1 Jan 2024 10:00:00");
        bundle.putString("Text", "Hello");
        bundle.putString("Uid", friend);
        return new Intent(RuntimeEnvironment.getApplication(), DisplayThreeActivity.class).putExtra("Bundling", bundle);
    }

    /** Touches the piece (its own listener starts the drag) and drops it on the place's listener. */
    private static void drag(Activity activity, int piece, int place) {
        View view = activity.findViewById(piece);
        // A touch-down on the piece goes to the piece's own touch listener, which starts the drag.
        shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        View target = activity.findViewById(place);
        // View has no public getter for its drag listener, so it is read through reflection from
        // the view's listener info.
        Object info = ReflectionHelpers.callInstanceMethod(target, "getListenerInfo");
        View.OnDragListener listener = ReflectionHelpers.getField(info, "mOnDragListener");
        // A drop followed by a successful drag end is what the place's listener receives when the
        // piece lands.
        listener.onDrag(target, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        listener.onDrag(target, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setResult(true).build());
    }

    /**
     * Clicks the positive button of the most recent dialog, then idles so the work it starts can
     * finish.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Casts the found view to TextView, so the id must name a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list's row showing this text, after the list is laid out; null if none. */
    private static View row(Activity activity, int list, int textId, String text) {
        // Measuring and laying out at 720 by 1280 makes the list create its rows; only rows that
        // fit in that area are searched.
        idle();
        RecyclerView recycler = activity.findViewById(list);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1280);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (text.equals(text(recycler.getChildAt(i), textId))) {
                return recycler.getChildAt(i);
            }
        }
        return null;
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Makes a connected network of the given type the active one.
     */
    private static void network(int type) {
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static boolean stored(String path) {
        // Asks for up to 1 << 20 bytes, which is 1,048,576; the read succeeds only if an object is
        // stored at the path.
        Task<byte[]> bytes = FirebaseStorage.getInstance().getReference().child(path).getBytes(1 << 20);
        idle();
        return bytes.isSuccessful();
    }
}
