/*
 * Exercises the three puzzle screens, which share DisplayOneActivity as their base and expose its
 * piece views (mImages) and place views (mPlace). puzzle() seeds a received entry under
 * type/me/FR/key and its image in storage, then builds the intent a list tab would send; fromList
 * reaches that intent instead by tapping the first row in DisplayActivity. swipe and drag feed
 * input, layout and pieces read the board back as piece numbers, and row reads a saved layout from
 * the app's SQLite tables. Each test signs in first, because every path includes the signed-in uid
 * held in me.
 */
package com.norvinex.snapshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.storage.FirebaseStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import layout.DisplayMixFragment;
import layout.DisplayOneFragment;
import layout.DisplayTwoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Received puzzles of type one (4x4 sliding), two (2x2 drag) and mix (3x3 sliding).
 */
public class DisplayTypesTest extends AppTest {

    /**
     * The sender's uid: every seeded puzzle sits under type/me/FR/key, with its image under
     * folder/FR/key.
     */
    private static final String FR = "fr0uid";
    // Swipes that solve the fixed starting layouts: R, L, U, D as the finger moves.
    private static final String ONE_SOLUTION = "RDLDRRDLURURULDLDRRULLULDDDRRRULDRUUULDLUL";
    /**
     * Solves MIX_START, using the same R, L, U, D letters as ONE_SOLUTION.
     */
    private static final String MIX_SOLUTION = "RDLURDRULLDDRURDLULURDLU";
    /**
     * Piece numbers in the nine places, row by row, with 9 as the blank. A D swipe on this board
     * gives {4,3,8,1,6,9,2,5,7}, so a down swipe moves the blank up one row.
     */
    private static final int[] MIX_START = {4, 3, 8, 1, 6, 7, 2, 5, 9};

    /**
     * The uid of the user each test signed in; puzzle() and the asserted paths are built on it.
     */
    private String me;

    @Test
    public void oneOpenedFromItsTabIsSolvedBySwipesAndStaysSolvedAfterRestart() {
        Intent intent = fromList("one", "One", DisplayOneFragment.class, R.id.displayOneRecyclerView);
        assertEquals(DisplayOneActivity.class.getName(), intent.getComponent().getClassName());
        // The tab passes key, sender, text and time in a Bundle under Bundling, the same shape
        // puzzle() builds by hand.
        Bundle extras = intent.getBundleExtra("Bundling");
        assertEquals(Arrays.asList("k1", FR, "Hello", "t1"), Arrays.asList(extras.getString("Key"),
                extras.getString("Uid"), extras.getString("Text"), extras.getString("Time")));
        solvedAndKept(DisplayOneActivity.class, intent, ONE_SOLUTION);
    }

    @Test
    public void mixOpenedFromItsTabIsSolvedBySwipesAndStaysSolvedAfterRestart() {
        Intent intent = fromList("mix", "Mix", DisplayMixFragment.class, R.id.displayMixRecyclerView);
        assertEquals(DisplayMixActivity.class.getName(), intent.getComponent().getClassName());
        solvedAndKept(DisplayMixActivity.class, intent, MIX_SOLUTION);
    }

    @Test
    public void twoOpenedFromItsTabIsSolvedByDragsAndStaysSolvedAfterRestart() {
        Intent intent = fromList("two", "Two", DisplayTwoFragment.class, R.id.displayTwoRecyclerView);
        assertEquals(DisplayTwoActivity.class.getName(), intent.getComponent().getClassName());
        solvedAndKept(DisplayTwoActivity.class, intent, null);
    }

    /**
     * Edge swipes, the lock once the puzzle is solved, and replay, all on the 3x3 board.
     */
    @Test
    public void swipesAgainstAnEdgeMoveNothingAndSolvingLocksUntilReplay() {
        me = signIn("me@example.com");
        DisplayMixActivity a = open(DisplayMixActivity.class, puzzle(DisplayMixActivity.class, "mix", "Mix", "k1"));
        // The blank starts in the bottom-right corner: nothing is right of or below it.
        swipe(a, "LU");
        assertArrayEquals(MIX_START, layout(a));
        // Trace: two D swipes lift the blank from index 8 to index 2, and two R swipes move it
        // left to index 0, which gives the corner layout.
        swipe(a, "DDRR");
        int[] corner = {9, 4, 3, 1, 6, 8, 2, 5, 7};
        assertArrayEquals(corner, layout(a));
        // Now in the top-left corner: nothing is left of or above it.
        swipe(a, "RD");
        assertArrayEquals(corner, layout(a));
        // These 21 moves leave the board one step short, so the text stays empty until the final L
        // solves it.
        swipe(a, "ULDRUULDRDLURULLDRRUL");
        assertEquals("", text(a));
        swipe(a, "L");
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, layout(a));
        assertEquals("Hello", text(a));
        // With the blank at index 8, R would normally move it left; the unchanged board shows that
        // a solved puzzle takes no more swipes.
        swipe(a, "R");
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, layout(a));

        // Replay, confirmed in its dialog, restores MIX_START, empties the text, hides the replay
        // button and makes swipes work again.
        clickAndConfirm(a, R.id.puzzlereplay);
        assertArrayEquals(MIX_START, layout(a));
        assertEquals("", text(a));
        assertEquals(View.GONE, a.findViewById(R.id.puzzlereplay).getVisibility());
        swipe(a, "D");
        assertArrayEquals(new int[]{4, 3, 8, 1, 6, 9, 2, 5, 7}, layout(a));
    }

    /**
     * On the 2x2 board the pieces start in the holder in the fixed order 3, 1, 4, 2.
     */
    @Test
    public void dropsOnAFullPlaceOrTheHolderSendPiecesBackToTheHolder() {
        me = signIn("me@example.com");
        DisplayTwoActivity a = open(DisplayTwoActivity.class, puzzle(DisplayTwoActivity.class, "two", "Two", "k1"));
        ViewGroup holder = a.findViewById(R.id.puzzlepieceholder);
        assertArrayEquals(new int[]{3, 1, 4, 2}, pieces(a, holder));
        drag(a, 2, a.mPlace[0]);
        // Dropping 1 on place 0, which already holds 2, leaves 1 there and puts 2 at the holder's
        // end, giving holder 3, 4, 2.
        drag(a, 1, a.mPlace[0]);
        assertArrayEquals(new int[]{1, 0, 0, 0}, layout(a));
        assertArrayEquals(new int[]{3, 4, 2}, pieces(a, holder));
        drag(a, 3, a.mPlace[2]);
        // Dropping a placed piece on the holder takes it off the board and appends it, giving
        // holder 4, 2, 3.
        drag(a, 3, holder);
        assertArrayEquals(new int[]{1, 0, 0, 0}, layout(a));
        assertArrayEquals(new int[]{4, 2, 3}, pieces(a, holder));
        assertEquals("", text(a));
    }

    /**
     * Layouts survive destroy and recreate, and each puzzle keeps a single row: table three plus
     * uid for mix, four plus uid for two.
     */
    @Test
    public void layoutIsKeptInItsTableOneRowPerPuzzle() {
        me = signIn("me@example.com");
        Intent mix = puzzle(DisplayMixActivity.class, "mix", "Mix", "k1");
        // The controller is kept so the activity can be destroyed explicitly; the layout is then
        // expected back on the next setup.
        ActivityController<DisplayMixActivity> c = Robolectric.buildActivity(DisplayMixActivity.class, mix).setup();
        swipe(c.get(), "D");
        c.pause().stop().destroy();
        c = Robolectric.buildActivity(DisplayMixActivity.class, mix).setup();
        assertArrayEquals(new int[]{4, 3, 8, 1, 6, 9, 2, 5, 7}, layout(c.get()));
        swipe(c.get(), "D");
        c.pause().stop().destroy();
        // A second D from {4,3,8,1,6,9,...} lifts the blank to index 2; row also asserts that k1
        // has exactly one row after two saves.
        assertArrayEquals(new int[]{4, 3, 9, 1, 6, 8, 2, 5, 7}, row("three" + me, "k1", 9));

        // An empty place is saved as 0; pieces left out return to the holder in the fixed order.
        Intent two = puzzle(DisplayTwoActivity.class, "two", "Two", "k2");
        ActivityController<DisplayTwoActivity> t = Robolectric.buildActivity(DisplayTwoActivity.class, two).setup();
        // Only piece 2 is placed, in place 1, so the other three places save as 0.
        drag(t.get(), 2, t.get().mPlace[1]);
        t.pause().stop().destroy();
        assertArrayEquals(new int[]{0, 2, 0, 0}, row("four" + me, "k2", 4));
        DisplayTwoActivity b = open(DisplayTwoActivity.class, two);
        assertArrayEquals(new int[]{0, 2, 0, 0}, layout(b));
        // The holder refills in the fixed order without the placed piece: 3, 1, 4.
        assertArrayEquals(new int[]{3, 1, 4}, pieces(b, (ViewGroup) b.findViewById(R.id.puzzlepieceholder)));
    }

    /**
     * For each type, the favourite entry stores text, time, the sender as o, and the type, under
     * favourite/me/key.
     */
    @Test
    public void favouriteKeepsThePuzzleWithItsType() {
        me = signIn("me@example.com");
        Map<Class<? extends DisplayOneActivity>, String> types = new HashMap<>();
        types.put(DisplayOneActivity.class, "one");
        types.put(DisplayTwoActivity.class, "two");
        types.put(DisplayMixActivity.class, "mix");
        for (Map.Entry<Class<? extends DisplayOneActivity>, String> type : types.entrySet()) {
            // The keys kone, ktwo and kmix keep the three favourites apart.
            String key = "k" + type.getValue();
            open(type.getKey(), puzzle(type.getKey(), type.getValue(), "X", key))
                    .findViewById(R.id.puzzlefavourite).performClick();
            idle();
            Map<String, Object> saved = new HashMap<>();
            saved.put("text", "Hello");
            saved.put("time", "t1");
            saved.put("o", FR);
            saved.put("type", type.getValue());
            assertEquals(saved, get("favourite/" + me + "/" + key));
        }
    }

    /**
     * Three deletes: one with another receiver left, the last receiver first offline and then
     * online, and a copy with no counter.
     */
    @Test
    public void deleteLowersTheCounterOrRemovesTheLastCopyAndNeedsANetwork() {
        me = signIn("me@example.com");
        put("delete/" + FR + "/k1/number", 2L);
        put("favourite/" + me + "/k1/type", "mix");
        DisplayMixActivity a = open(DisplayMixActivity.class, puzzle(DisplayMixActivity.class, "mix", "Mix", "k1"));
        // Opening the puzzle has left a local copy under files/image, named by its key.
        File copy = new File(new File(a.getFilesDir(), "image"), "k1");
        assertTrue(copy.exists());
        clickAndConfirm(a, R.id.puzzledelete);
        assertTrue(a.isFinishing());
        assertFalse(copy.exists());
        assertNull(get("mix/" + me + "/" + FR + "/k1"));
        assertNull(get("favourite/" + me + "/k1"));
        // The counter drops from 2 to 1, and the image stays in storage for the other receiver.
        assertEquals(1L, get("delete/" + FR + "/k1/number"));
        assertTrue(stored("Mix/" + FR + "/k1"));

        // The last receiver: the image and the counter go too, but only with a network.
        put("delete/" + FR + "/k2/number", 1L);
        // A counter of 1 makes this the last copy, so the image and the counter must go with it.
        DisplayTwoActivity b = open(DisplayTwoActivity.class, puzzle(DisplayTwoActivity.class, "two", "Two", "k2"));
        ConnectivityManager cm = (ConnectivityManager) b.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no network the delete is refused: the screen stays open, shows its placeholder and
        // leaves the counter at 1.
        shadowOf(cm).setActiveNetworkInfo(null);
        clickAndConfirm(b, R.id.puzzledelete);
        assertFalse(b.isFinishing());
        assertEquals(View.VISIBLE, b.findViewById(R.id.puzzleplaceholder).getVisibility());
        assertEquals(1L, get("delete/" + FR + "/k2/number"));
        // The saved network is put back so that the second confirmation runs online.
        shadowOf(cm).setActiveNetworkInfo(network);
        clickAndConfirm(b, R.id.puzzledelete);
        assertNull(get("two/" + me + "/" + FR + "/k2"));
        assertNull(get("delete/" + FR + "/k2"));
        assertFalse(stored("Two/" + FR + "/k2"));

        // A copy whose counter is gone already goes as the last one does.
        clickAndConfirm(open(DisplayOneActivity.class, puzzle(DisplayOneActivity.class, "one", "One", "k3")), R.id.puzzledelete);
        // k3 has no delete counter, yet its entry is still removed.
        assertNull(get("one/" + me + "/" + FR + "/k3"));
    }

    /** Opens the puzzle, solves it, then checks the solved layout comes back after a restart. */
    private static <T extends DisplayOneActivity> void solvedAndKept(Class<T> type, Intent intent, String swipes) {
        // setup() creates, starts and resumes the activity; the controller is kept for the destroy
        // below.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        idle();
        T a = c.get();
        assertEquals("", text(a));
        assertEquals(View.GONE, a.findViewById(R.id.puzzlereplay).getVisibility());
        // Null swipes means the drag board, where dropping each piece n on place n-1 solves it.
        if (swipes != null) {
            swipe(a, swipes);
        } else {
            for (int piece = 1; piece <= 4; piece++) {
                drag(a, piece, a.mPlace[piece - 1]);
            }
            // Once the puzzle is solved a piece no longer takes a touch, so no drag can start.
            assertFalse(a.mImages[0].dispatchTouchEvent(touch()));
        }
        assertEquals("Hello", text(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.puzzlereplay).getVisibility());
        // Destroying and reopening with the same intent must show the text again, from the saved
        // layout.
        c.pause().stop().destroy();
        assertEquals("Hello", text(open(type, intent)));
    }

    /**
     * Stores a received puzzle from FR as its sender would, then taps it in its tab of FR's
     * DisplayActivity; returns the intent that the tap started.
     */
    private Intent fromList(String type, String folder, Class<? extends Fragment> tab, int list) {
        // puzzle() here only seeds the entry and the image; the intent under test comes from the
        // tap.
        me = signIn("me@example.com");
        puzzle(DisplayActivity.class, type, folder, "k1");
        Bundle friend = new Bundle();
        // Key is the sender's uid FR, whose received puzzles the tabs list.
        friend.putString("Key", FR);
        friend.putString("Key1", "Fred");
        friend.putString("Key2", "chat1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class);
        DisplayActivity display = open(DisplayActivity.class, intent.putExtra("Bundling", friend));
        for (Fragment f : display.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                RecyclerView rows = f.getView().findViewById(list);
                // RecyclerView creates its rows only during layout, so the list is measured and
                // laid out at 720 by 1000 before its first row is clicked.
                rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
                rows.layout(0, 0, 720, 1000);
                rows.getChildAt(0).performClick();
                idle();
            }
        }
        // The tap has rewritten o from the n that puzzle() stored to ff.
        assertEquals("ff", get(type + "/" + me + "/" + FR + "/k1/o"));
        return shadowOf(display).getNextStartedActivity();
    }

    /** Writes type/me/FR/key and the image in folder/FR/key; returns the intent a tab builds. */
    private Intent puzzle(Class<? extends Activity> screen, String type, String folder, String key) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("text", "Hello");
        entry.put("time", "t1");
        entry.put("o", "n");
        put(type + "/" + me + "/" + FR + "/" + key, entry);
        // A 90 by 90 solid blue JPEG is uploaded to folder/FR/key for the screen to load.
        Bitmap image = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        FirebaseStorage.getInstance().getReference().child(folder).child(FR).child(key).putBytes(jpeg.toByteArray());
        idle();
        Bundle bundle = new Bundle();
        bundle.putString("Key", key);
        bundle.putString("Uid", FR);
        bundle.putString("Text", "Hello");
        bundle.putString("Time", "t1");
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("Bundling", bundle);
    }

    /** A finger swipe per letter (R, L, U, D), sent to the activity as no view takes it. */
    private static void swipe(Activity a, String moves) {
        // Each letter is one gesture of down, move and up, travelling 500 pixels from (600, 600)
        // in that direction, with the move at the halfway point.
        for (char m : moves.toCharArray()) {
            float dx = m == 'R' ? 500 : m == 'L' ? -500 : 0;
            float dy = m == 'D' ? 500 : m == 'U' ? -500 : 0;
            a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 600, 0));
            a.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 600 + dx / 2, 600 + dy / 2, 0));
            a.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 600 + dx, 600 + dy, 0));
        }
    }

    /** Touches the piece and drops it on target through the listeners the screen installed. */
    private static void drag(DisplayOneActivity a, int piece, View target) {
        // A true result from dispatchTouchEvent means the piece's touch listener took the touch
        // and began a drag.
        assertTrue(a.mImages[piece - 1].dispatchTouchEvent(touch()));
        dragEvent(target, DragEvent.ACTION_DROP);
        dragEvent(target, DragEvent.ACTION_DRAG_ENDED);
    }

    private static void dragEvent(View v, int action) {
        // The event is built by reflection with mDragResult set to report a successful drop, then
        // handed straight to the drag listener installed on the target.
        DragEvent e = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
        ReflectionHelpers.setField(e, "mAction", action);
        ReflectionHelpers.setField(e, "mDragResult", true);
        Object listeners = ReflectionHelpers.getField(v, "mListenerInfo");
        View.OnDragListener listener = ReflectionHelpers.getField(listeners, "mOnDragListener");
        listener.onDrag(v, e);
    }

    private static MotionEvent touch() {
        // A press at (1, 1), inside the piece, for the piece's touch listener.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
    }

    private static void clickAndConfirm(Activity a, int button) {
        a.findViewById(button).performClick();
        // idle lets the confirmation dialog show; its positive button is then pressed, and idle
        // runs the resulting action.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(Activity a) {
        return ((TextView) a.findViewById(R.id.puzzletext)).getText().toString();
    }

    /** The piece number in each place, 0 for an empty place. */
    private static int[] layout(DisplayOneActivity a) {
        int[] places = new int[a.mPlace.length];
        for (int i = 0; i < places.length; i++) {
            // indexOf gives -1 for an empty place, so adding 1 maps it to 0; a place holding
            // mImages[2] reads as 3.
            places[i] = Arrays.asList(a.mImages).indexOf(a.mPlace[i].getChildAt(0)) + 1;
        }
        return places;
    }

    private static int[] pieces(DisplayOneActivity a, ViewGroup holder) {
        int[] pieces = new int[holder.getChildCount()];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = Arrays.asList(a.mImages).indexOf(holder.getChildAt(i)) + 1;
        }
        return pieces;
    }

    /** The only saved row for key in table: the first n places. */
    private static int[] row(String table, String key, int n) {
        // Opens FeedReader.db read-only, straight from the app's database folder.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("FeedReader.db").getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT * FROM " + table + " WHERE puzzle = ?", new String[]{key});
        assertEquals(1, c.getCount());
        c.moveToFirst();
        int[] places = new int[n];
        for (int i = 0; i < n; i++) {
            // The place columns follow the puzzle column in order, so column puzzle+1+i holds
            // place i.
            places[i] = c.getInt(c.getColumnIndex("puzzle") + 1 + i);
        }
        c.close();
        db.close();
        return places;
    }

    private static boolean stored(String path) {
        // 1 << 20 caps the read at 1 MiB; a successful read means the object exists.
        return FirebaseStorage.getInstance().getReference().child(path).getBytes(1 << 20).isSuccessful();
    }
}
