/*
 * Tests creating, sending and playing puzzles by driving the activities under Robolectric with
 * native graphics, so cropped and stored images decode at their real sizes. Screens started for a
 * result are opened with follow, and their outcome is passed back explicitly with handBack; other
 * screens are opened directly with hand-built intents. Moves are fed as synthetic input: swipe
 * sends down, move and up events to the activity, and drag touches a piece and then dispatches
 * drag events to a slot. slotOf reads tile positions back through the PLAY id table.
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
import android.content.ClipDescription;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.storage.FirebaseStorage;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

/** Creating and sending a puzzle, public puzzles, and the try-it screens' own rules. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleTest extends AppTest {

    /** PlayActivity's slots, row by row. */
    private static final int[] PLAY = {R.id.playone, R.id.playtwo, R.id.playthree, R.id.playfour,
            R.id.playfive, R.id.playsix, R.id.playseven, R.id.playeight, R.id.playnine, R.id.playten,
            R.id.playeleven, R.id.playtwelve, R.id.playthirteen, R.id.playfourteen,
            R.id.playfifthteen, R.id.playsixteen};

    /**
     * Walks the whole path from the home screen's float button through pick, crop, try and send,
     * then checks the records each receiver gets.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void createAndSendPuzzle() throws Exception {
        // The friends are signed in before me, so me is the acting user.
        String bo = signIn("bo@x.com"), cy = signIn("cy@x.com"), dan = signIn("dan@x.com");
        String me = signIn("me@x.com");
        put("user/" + me + "/Email", "me@x.com");
        for (String[] f : new String[][] {{bo, "Bo"}, {cy, "Cy"}, {dan, "Dan"}}) {
            put("friend/" + me + "/" + f[0] + "/email", f[1] + "@x.com");
            put("user/" + f[0] + "/Name", f[1]);
        }
        MainHomeActivity home = open(MainHomeActivity.class, null);
        // Drains every activity the home screen started at launch, so that follow below gets the
        // creation screen.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        home.findViewById(R.id.homefloatbutton).performClick();
        CreationActivity creation = (CreationActivity) follow(home);
        // The returned Uri is the square the cropper made from the 120 by 80 photo.
        Uri cropped = pickAndCrop(creation);

        // Two has no try-it screen; one (4x4) tries in OwnMixFourActivity with the cropped image.
        creation.findViewById(R.id.creationtwo).performClick();
        // The two type leaves try disabled, since there is no try-it screen for it.
        assertFalse(creation.findViewById(R.id.creationtry).isEnabled());
        creation.findViewById(R.id.creationone).performClick();
        ((EditText) creation.findViewById(R.id.creationtext)).setText(" Guess me ");
        creation.findViewById(R.id.creationtry).performClick();
        Activity tryIt = follow(creation);
        assertEquals(OwnMixFourActivity.class, tryIt.getClass());
        // The try-it screen receives the cropped image as its data Uri.
        assertEquals(cropped, tryIt.getIntent().getData());

        // Send with nobody chosen: the contact list returns no result and nothing is written.
        creation.findViewById(R.id.creationsend).performClick();
        // Peeking leaves the request queued so follow can still open it, while the test keeps it
        // to pass the result back.
        Intent request = shadowOf(creation).peekNextStartedActivity();
        // thePuzzleID holds the fourbyfour string for the one type, and thePuzzle holds the
        // cropped Uri.
        assertEquals(creation.getString(R.string.fourbyfour), request.getStringExtra("thePuzzleID"));
        assertEquals(cropped, request.getParcelableExtra("thePuzzle"));
        Activity contacts = follow(creation);
        contacts.findViewById(R.id.contactsend).performClick();
        idle();
        handBack(creation, request, contacts);
        // With nobody chosen, no delete/<me> counter exists, so nothing was sent.
        assertNull(get("delete/" + me));

        // Send to Bo and Cy (Dan tapped twice is chosen and then dropped again).
        creation.findViewById(R.id.creationsend).performClick();
        request = shadowOf(creation).peekNextStartedActivity();
        contacts = follow(creation);
        RecyclerView friends = contacts.findViewById(R.id.contactRecyclerView);
        // Each tap toggles a contact, so Dan, tapped twice, ends unchosen and only Bo and Cy
        // receive the puzzle.
        for (String name : new String[] {"Bo", "Cy", "Dan", "Dan"}) {
            row(friends, name).performClick();
            idle();
        }
        contacts.findViewById(R.id.contactsend).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
        handBack(creation, request, contacts);

        // The only child of delete/<me> is the new puzzle's key, and its number counts the
        // receivers, here 2.
        String key = ((Map<String, Object>) get("delete/" + me)).keySet().iterator().next();
        assertEquals(2L, get("delete/" + me + "/" + key + "/number"));
        for (String fr : new String[] {bo, cy}) {
            // The text is stored trimmed (" Guess me " becomes "Guess me") under
            // one/<receiver>/<me>/<key> with o at n, and each receiver's friend entry for me also
            // gets o at n.
            assertEquals("Guess me", get("one/" + fr + "/" + me + "/" + key + "/text"));
            assertEquals("n", get("one/" + fr + "/" + me + "/" + key + "/o"));
            assertNotNull(get("one/" + fr + "/" + me + "/" + key + "/time"));
            assertEquals("n", get("friend/" + fr + "/" + me + "/o"));
        }
        // Dan received nothing, and no check/<me> node was written.
        assertNull(get("one/" + dan));
        assertNull(get("check/" + me));
        // The stored image is read straight from the task's result; its 80 by 80 size matches the
        // square cropped from the 120 by 80 photo.
        byte[] stored = FirebaseStorage.getInstance().getReference().child("One/" + me + "/" + key)
                .getBytes(1 << 20).getResult();
        Bitmap image = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(80, image.getWidth());
        assertEquals(80, image.getHeight());
        // The creation screen closes after a successful send.
        assertTrue(creation.isFinishing());

        // Bo finds it in my screen's 4x4 tab, opened as HomeFragment opens it.
        signIn("bo@x.com");
        Bundle extras = new Bundle();
        extras.putString("Key", me);
        extras.putString("Key1", "Me");
        extras.putString("Key2", "chat1");
        DisplayActivity display = open(DisplayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class).putExtra("Bundling", extras));
        // Bo, now signed in, finds the text in the one list of my display screen.
        assertNotNull(row(display.findViewById(R.id.displayOneRecyclerView), "Guess me"));
    }

    /**
     * The chosen state must follow the contact, not the row position, when the rows are bound
     * again.
     */
    @Test
    public void contactRowsShowOnlyTheirOwnContactAfterTheListChanges() throws Exception {
        String me = signIn("me@x.com");
        for (String[] f : new String[][] {{"a", "Al"}, {"b", "Bo"}, {"c", "Cy"}}) {
            put("user/" + f[0] + "/Name", f[1]);
        }
        put("friend/" + me + "/b/email", "bo@x.com");
        put("friend/" + me + "/c/email", "cy@x.com");
        // The screen is opened with the intent the send button builds, with no creation screen
        // behind it.
        Activity contacts = open(ContactListActivity.class, contactRequest());
        RecyclerView friends = contacts.findViewById(R.id.contactRecyclerView);
        // Bo is chosen before the list changes.
        row(friends, "Bo").performClick();
        idle();

        // Al sorts first, so every row is bound again one place down; then Bo changes his name.
        put("friend/" + me + "/a/email", "al@x.com");
        // row is called here only to lay the list out again after Al is added; its return value is
        // dropped.
        row(friends, "Cy"); // lays the rows out, bound anew
        idle();
        put("user/b/Name", "Bob");
        View al = row(friends, "Al"), bob = row(friends, "Bob");
        assertEquals(View.INVISIBLE, al.findViewById(R.id.contactlistclose).getVisibility());
        // Only Bob's row shows the close mark, so the choice stayed with Bo's contact through both
        // the reorder and the rename.
        assertEquals(View.VISIBLE, bob.findViewById(R.id.contactlistclose).getVisibility());
    }

    @Test
    public void contactListWithNoSignedInUserOnlyCloses() {
        // Online, with nobody signed in: the screen opens, and send and cancel close it unsent.
        Activity contacts = open(ContactListActivity.class, contactRequest());
        // With no user signed in, send closes the screen with RESULT_CANCELED.
        contacts.findViewById(R.id.contactsend).performClick();
        idle();
        assertTrue(contacts.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(contacts).getResultCode());
        contacts = open(ContactListActivity.class, contactRequest());
        // Cancel closes the screen as well.
        contacts.findViewById(R.id.contactcancel).performClick();
        assertTrue(contacts.isFinishing());
    }

    /**
     * A public puzzle listed from play/<id> opens in PlayActivity, keeps a half-done arrangement
     * in SQLite across a restart, and can be solved and replayed.
     */
    @Test
    public void publicPuzzle() throws Exception {
        String me = signIn("me@x.com");
        put("user/" + me + "/Email", "me@x.com");
        put("play/p7/info", "City lights");
        put("play/p7/number", "No. 7");
        put("play/p7/sponsor", "Norvinex");
        put("play/p7/text", "Well done");
        // The storage name Play/p7.jpg becomes the Key that PlayActivity receives.
        FirebaseStorage.getInstance().getReference().child("Play/p7.jpg").putBytes(jpeg(160, 160));
        MainHomeActivity home = open(MainHomeActivity.class, null);
        while (shadowOf(home).getNextStartedActivity() != null) { }

        View cell = row(home.findViewById(R.id.playRecyclerView), "No. 7");
        assertEquals("City lights", ((TextView) cell.findViewById(R.id.playinfo)).getText().toString());
        assertEquals("Norvinex", ((TextView) cell.findViewById(R.id.playsponsor)).getText().toString());
        // The cell's click opens PlayActivity with the image name as Key and the text as Message,
        // which is shown once the puzzle is solved.
        cell.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("p7.jpg", intent.getBundleExtra("Bundling").getString("Key"));
        assertEquals("Well done", intent.getBundleExtra("Bundling").getString("Message"));

        // The blank starts bottom right: swipes against the right and bottom edges do nothing.
        ActivityController<PlayActivity> first = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        // The activity is built through a controller so that the first instance can be paused,
        // stopped and destroyed explicitly.
        PlayActivity play = first.get();
        // A swipe moves the blank against its direction (R takes it from slot 15 to 14, as the
        // last check shows), so L and U from the bottom-right corner have no tile to move.
        swipe(play, "LU");
        assertEquals(15, slotOf(play, R.id.playsixteenimg));
        // The scramble is fixed: slot 14 starts with the eleventh image.
        assertEquals(R.id.playelevenimg, ((ViewGroup) play.findViewById(PLAY[14])).getChildAt(0).getId());
        // Half of a solution, then leave: the arrangement is kept in four<uid> and comes back.
        swipe(play, "RDLDRRDLURURULDLDRRU");
        // Twenty swipes leave the blank in slot 8 and the puzzle unsolved, so replay stays hidden.
        assertEquals(8, slotOf(play, R.id.playsixteenimg));
        assertEquals(View.GONE, play.findViewById(R.id.playreplay).getVisibility());
        first.pause().stop().destroy();
        // The arrangement is read from FeedReader.db, from the table named four plus my uid, in
        // the row keyed by the image name, with columns one to sixteen in slot order.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(play.getDatabasePath("FeedReader.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // 16, the blank, is ninth in the string, which is slot index 8 and matches slotOf above.
        assertEquals("6 3 4 8 2 1 7 12 16 5 14 15 9 13 10 11", DatabaseUtils.stringForQuery(db,
                "SELECT one||' '||two||' '||three||' '||four||' '||five||' '||six||' '||seven||' '||eight||' '||nine"
                        + "||' '||ten||' '||eleven||' '||twelve||' '||thirteen||' '||fourteen||' '||fifthteen||' '||sixteen"
                        + " FROM four" + me + " WHERE puzzle = ?", new String[] {"p7.jpg"}));
        db.close();

        // A second instance restores the blank to slot 8 from that row.
        play = open(PlayActivity.class, intent);
        assertEquals(8, slotOf(play, R.id.playsixteenimg));
        // Twenty-two more swipes solve the puzzle, which shows replay, download and share along
        // with the Message text.
        swipe(play, "LLULDDDRRRULDRUUULDLUL");
        assertEquals(View.VISIBLE, play.findViewById(R.id.playreplay).getVisibility());
        assertEquals(View.VISIBLE, play.findViewById(R.id.playdownload).getVisibility());
        assertEquals(View.VISIBLE, play.findViewById(R.id.playshare).getVisibility());
        assertEquals("Well done", ((TextView) play.findViewById(R.id.playtext)).getText().toString());
        // Solved tiles stay put; replay scrambles them again.
        swipe(play, "R");
        // The R swipe after solving leaves the blank at 15.
        assertEquals(15, slotOf(play, R.id.playsixteenimg));
        play.findViewById(R.id.playreplay).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming replay puts the sixth image into slot 0, hides replay again and makes swipes
        // move tiles once more: R takes the blank from 15 to 14.
        assertEquals(R.id.playsiximg, ((ViewGroup) play.findViewById(PLAY[0])).getChildAt(0).getId());
        assertEquals(View.GONE, play.findViewById(R.id.playreplay).getVisibility());
        swipe(play, "R");
        assertEquals(14, slotOf(play, R.id.playsixteenimg));
    }

    /**
     * Tries the three type, whose pieces are dragged onto slots, and the mix type, whose blank
     * slides.
     */
    @Test
    public void tryItScreens() throws Exception {
        signIn("me@x.com");
        MainHomeActivity home = open(MainHomeActivity.class, null);
        while (shadowOf(home).getNextStartedActivity() != null) { }
        home.findViewById(R.id.homefloatbutton).performClick();
        CreationActivity creation = (CreationActivity) follow(home);
        pickAndCrop(creation);
        creation.findViewById(R.id.creationthree).performClick();
        creation.findViewById(R.id.creationtry).performClick();
        OwnThreeActivity three = (OwnThreeActivity) follow(creation);
        int[] pieces = {R.id.ownthreeimageone, R.id.ownthreeimagetwo, R.id.ownthreeimagethree,
                R.id.ownthreeimagefour, R.id.ownthreeimagefive, R.id.ownthreeimagesix,
                R.id.ownthreeimageseven, R.id.ownthreeimageeight, R.id.ownthreeimagenine};
        int[] slots = {R.id.ownthreeone, R.id.ownthreetwo, R.id.ownthreethree, R.id.ownthreefour,
                R.id.ownthreefive, R.id.ownthreesix, R.id.ownthreeseven, R.id.ownthreeeight, R.id.ownthreenine};
        // A piece moved onto a taken slot sends the one there back to the holder, not to its old slot.
        drag(three, pieces[0], slots[1]);
        // Piece 1 first goes to the empty slot 0, then onto slot 1, where piece 0 sits.
        drag(three, pieces[1], slots[0]);
        drag(three, pieces[1], slots[1]);
        // Piece 0 ends in the holder, piece 1 in slot 1, and slot 0 is left empty.
        assertEquals(R.id.ownthreepieceholder, ((View) three.findViewById(pieces[0]).getParent()).getId());
        assertEquals(slots[1], ((View) three.findViewById(pieces[1]).getParent()).getId());
        assertEquals(0, ((ViewGroup) three.findViewById(slots[0])).getChildCount());
        // Placing each piece in its own slot solves the puzzle.
        for (int i = 0; i < 9; i++) {
            drag(three, pieces[i], slots[i]);
        }
        // Solved: the pieces no longer take a touch.
        assertFalse(three.findViewById(pieces[0]).dispatchTouchEvent(down()));

        // OwnMixThreeActivity: the blank starts bottom right; swipes against its edges do nothing.
        creation.findViewById(R.id.creationmix).performClick();
        creation.findViewById(R.id.creationtry).performClick();
        OwnMixThreeActivity mix = (OwnMixThreeActivity) follow(creation);
        // The blank starts in slot nine at the bottom right and stays there after L and U.
        swipe(mix, "LU");
        assertEquals(R.id.ownmixthreenine, ((View) mix.findViewById(R.id.ownmixthreenineimg).getParent()).getId());
        // RR moves the blank two columns left and DD two rows up, ending in slot one.
        swipe(mix, "RRDD");
        assertEquals(R.id.ownmixthreeone, ((View) mix.findViewById(R.id.ownmixthreenineimg).getParent()).getId());
        // From the top-left corner, R and D have nothing to move.
        swipe(mix, "RD");
        assertEquals(R.id.ownmixthreeone, ((View) mix.findViewById(R.id.ownmixthreenineimg).getParent()).getId());
        // L, U, U, L take the blank from slot one to two, two to five, five to eight, and eight to
        // nine.
        swipe(mix, "LUULR");
        // Solved after LUUL, whose last move brings the blank in from the left: the last swipe moved
        // nothing, and the last piece, cut to the blank's size, fills its place.
        assertEquals(R.id.ownmixthreenine, ((View) mix.findViewById(R.id.ownmixthreenineimg).getParent()).getId());
        assertEquals(R.id.ownmixthreeeightimg, ((ViewGroup) mix.findViewById(R.id.ownmixthreeeight)).getChildAt(0).getId());
        assertTrue(loaded(mix.findViewById(R.id.ownmixthreenineimg)));
    }

    @Test
    public void cameraPhotoGoesToTheCropper() throws Exception {
        cameraApp();
        signIn("me@x.com");
        CreationActivity creation = open(CreationActivity.class, null);

        // The camera app writes the photo to the output Uri it was given and returns no data.
        creation.findViewById(R.id.creationcamera).performClick();
        // The camera intent must carry an output Uri, since the photo is written there rather than
        // returned.
        Intent take = shadowOf(creation).getNextStartedActivity();
        Uri output = take.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        try (OutputStream out = creation.getContentResolver().openOutputStream(output)) {
            // An 80 by 120 portrait JPEG is written to that Uri, as a camera app would.
            out.write(jpeg(80, 120));
        }
        // The result has RESULT_OK with null data, so the screen must read the photo from the Uri
        // it gave.
        shadowOf(creation).receiveResult(take, Activity.RESULT_OK, null);
        Activity crop = follow(creation);
        // The cropper's result is 80 wide, the portrait photo's shorter side.
        assertEquals(80, BitmapFactory.decodeFile(CropImage.getActivityResult(shadowOf(crop).getResultIntent()).getUri().getPath()).getWidth());
    }

    /** Picks a landscape photo in the gallery and hands back the cropper's square; returns its Uri. */
    private static Uri pickAndCrop(CreationActivity creation) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        shadowOf(creation.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        creation.findViewById(R.id.creationgallery).performClick();
        Intent pick = shadowOf(creation).getNextStartedActivity();
        // The picked photo is a real 120 by 80 file in the cache directory, returned as a file
        // Uri.
        File photo = new File(creation.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(120, 80));
        }
        shadowOf(creation).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The crop request is peeked and kept for handBack before follow opens the cropper.
        Intent cropRequest = shadowOf(creation).peekNextStartedActivity();
        Activity crop = follow(creation);
        handBack(creation, cropRequest, crop);
        // The Uri is read from the cropper's result intent, not from the creation screen.
        return CropImage.getActivityResult(shadowOf(crop).getResultIntent()).getUri();
    }

    /** The intent CreationActivity's send button opens ContactListActivity with. */
    private static Intent contactRequest() {
        // The extras mirror those the send button puts, as checked in createAndSendPuzzle, so the
        // contact list can be opened on its own.
        return new Intent(RuntimeEnvironment.getApplication(), ContactListActivity.class)
                .putExtra("thePuzzleID", "3 × 3").putExtra("thePuzzle", Uri.fromFile(new File("puzzle.jpg")));
    }

    /** Hands the finished screen's result back to the screen that asked for it. */
    private static void handBack(Activity to, Intent request, Activity from) {
        // Passes the finished screen's result code and intent to the requester, and idle then lets
        // the requester act on them.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid blue bitmap of the given size, compressed as JPEG at quality 90; the tests check
        // only the decoded width and height.
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The list row (a child of the RecyclerView) that shows this text. */
    private static View row(RecyclerView list, String text) {
        // One layout pass at 720 by 1280 with no idle, so callers idle first when the data has
        // just changed.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    private static boolean shows(View view, String text) {
        // Only a TextView whose whole text equals the string matches; a substring does not.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The loop condition tests instanceof, so for a leaf view it runs zero times, while groups
        // are searched depth first.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the PLAY index of the slot holding the image, or -1 if its parent is not a PLAY
     * slot; 15 is the bottom right, and 8 is the first cell of the third row.
     */
    private static int slotOf(Activity play, int image) {
        View parent = (View) play.findViewById(image).getParent();
        for (int i = 0; i < PLAY.length; i++) {
            if (PLAY[i] == parent.getId()) {
                return i;
            }
        }
        return -1;
    }

    private static MotionEvent down() {
        // A touch down at (5, 5) at time 0, used to start a drag or to check that a solved piece
        // ignores touches.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
    }

    /** One finger swipe across the screen per letter: R(ight), L(eft), U(p), D(own), each laid out before the next. */
    private static void swipe(Activity activity, String moves) {
        // Each letter becomes one down, move, up sequence from the centre (360, 640): R gives dx
        // 300, L -300, D dy 300 and U -300, while any other letter is a tap with no movement.
        for (char move : moves.toCharArray()) {
            float dx = move == 'R' ? 300 : move == 'L' ? -300 : 0;
            float dy = move == 'D' ? 300 : move == 'U' ? -300 : 0;
            long t = android.os.SystemClock.uptimeMillis();
            // The events go straight to the activity's onTouchEvent, 20 ms apart, with the move
            // event halfway along.
            activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 360, 640, 0));
            activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 360 + dx / 2, 640 + dy / 2, 0));
            activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 360 + dx, 640 + dy, 0));
            // idle after each letter lets that move settle before the next one starts.
            idle();
        }
    }

    /** The finger touches the piece, and the system carries the drag to the slot and drops it. */
    private static void drag(Activity activity, int piece, int slot) {
        // Touching the piece starts the drag; the slot then receives started, drop and ended, in
        // that order, each with a plain-text clip description and result true.
        activity.findViewById(piece).dispatchTouchEvent(down());
        View target = activity.findViewById(slot);
        ClipDescription plain = new ClipDescription("", new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN});
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                    .setClipDescription(plain).setResult(true).build());
        }
        // idle lets the views moved by the drop settle before the next drag or check.
        idle();
    }
}
