package com.norvinex.snapshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.SignInAccountActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Sign-in, the profile, settings, account deletion and the token refresh.
 */
public class AccountTest extends AppTest {

    /**
     * Every test signs in with this one address, so uid(EMAIL) names the same database and storage
     * paths in each test.
     */
    private static final String EMAIL = "ann@mail.example";

    /**
     * A first sign-in through the picker. The uid is computed up front so that internal/uid and
     * the matching files under files/image can be seeded before the user exists.
     */
    @Test
    public void signInShowsTabsSendsNewUserToProfileClearsInternalAndSignsOut() throws Exception {
        String uid = uid(EMAIL);
        // k1 is listed under internal/uid and has both a plain copy and a .jpeg copy on disk; k2
        // is on disk only, and the assertions expect it to survive the cleanup.
        put("internal/" + uid + "/k1/y", "T");
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "image");
        dir.mkdirs();
        File copy = touch(new File(dir, "k1")), share = touch(new File(dir, "k1.jpeg"));
        File other = touch(new File(dir, "k2"));

        // setup() runs the activity through create, start and resume; idle then drains the work
        // posted to the main looper.
        ActivityController<MainHomeActivity> home = Robolectric.buildActivity(MainHomeActivity.class).setup();
        idle();
        MainHomeActivity main = home.get();
        main.findViewById(R.id.mainhomesignin).performClick();
        // The sign-in button must start the account picker; this intent is reused below to route
        // the result back.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(SignInAccountActivity.class.getName(), pick.getComponent().getClassName());
        Activity account = open(SignInAccountActivity.class, pick);
        // The picker's form is the first child of the content view: child 0 takes the email and
        // child 1 submits it.
        ViewGroup form = (ViewGroup) ((ViewGroup) account.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(EMAIL);
        form.getChildAt(1).performClick();
        // Delivers the picker's own result code and data to MainHomeActivity, as the system would
        // on return.
        shadowOf(main).receiveResult(pick, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        idle();

        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertTrue(main.findViewById(R.id.viewPager).isShown());
        assertEquals(3, ((TabLayout) main.findViewById(R.id.mTabLayout)).getTabCount());
        assertFalse(main.findViewById(R.id.mainhomesignin).isShown());
        // No Email is on record for this uid, so the user counts as new and ProfileActivity is
        // started.
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(copy.exists());
        assertFalse(share.exists());
        assertTrue(other.exists());
        // The whole internal/uid branch is gone, not only its k1 entry.
        assertNull(get("internal/" + uid));

        // The token is compared only after the activity has gone through pause and resume.
        home.pause().resume();
        idle();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), get("fcmtoken/" + uid + "/token"));

        // Signing out from the app bar brings back the signed-out state: sign-in button shown,
        // pager hidden.
        shadowOf(main).clickMenuItem(R.id.appbarsignout);
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(main.findViewById(R.id.mainhomesignin).isShown());
        assertFalse(main.findViewById(R.id.viewPager).isShown());
    }

    /**
     * Two flows run on one activity: a cancelled pick, then a known user signing in with no
     * network.
     */
    @Test
    public void cancelledPickerKeepsStubAndKnownUserOfflineStaysHome() throws Exception {
        MainHomeActivity main = open(MainHomeActivity.class, null);
        main.findViewById(R.id.mainhomesignin).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        // A cancelled pick carries no data; the assertions expect no user and the sign-in button
        // still shown.
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(main.findViewById(R.id.mainhomesignin).isShown());

        // A user whose Email is on record signs in offline: no profile screen, local copies kept.
        String uid = uid(EMAIL);
        // An Email under user/uid marks the account as known, which is what skips the profile
        // screen.
        put("user/" + uid + "/Email", EMAIL);
        put("internal/" + uid + "/k1/y", "T");
        File dir = new File(main.getFilesDir(), "image");
        dir.mkdirs();
        File copy = touch(new File(dir, "k1"));
        // offline() runs before the click, so the whole sign-in happens with no active network.
        offline();
        main.findViewById(R.id.mainhomesignin).performClick();
        pick = shadowOf(main).getNextStartedActivity();
        // Here the result is built by hand with an email extra instead of running the picker
        // activity.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("email", EMAIL));
        idle();
        assertTrue(main.findViewById(R.id.viewPager).isShown());
        // Null here means that no ProfileActivity was started for the known user.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(copy.exists());
        assertEquals("T", get("internal/" + uid + "/k1/y"));
    }

    /**
     * The storage permission and a gallery app are set up first, so that the gallery button's
     * GET_CONTENT intent resolves.
     */
    @Test
    public void profileRegistersSavesNameUploadsCroppedPhotoAndRemovesIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        installGallery();
        String uid = signIn(EMAIL);
        // A new user lands on the profile screen, which follow opens from the intent
        // MainHomeActivity started.
        ProfileActivity profile = (ProfileActivity) follow(open(MainHomeActivity.class, null));

        assertEquals(EMAIL, ((TextView) profile.findViewById(R.id.emailTextView)).getText().toString());
        assertEquals(EMAIL, get("user/" + uid + "/Email"));
        // Registration also writes the storage object emailUid/EMAIL, whose bytes are the uid in
        // UTF-8.
        assertEquals(uid, new String(stored("emailUid/" + EMAIL), "UTF-8"));

        EditText name = profile.findViewById(R.id.editText);
        // Leading and trailing spaces are expected to be trimmed when the keyboard's Done action
        // saves the name.
        name.setText("  Ann Lee ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Ann Lee", get("user/" + uid + "/Name"));

        profile.findViewById(R.id.profilegallery).performClick();
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A 200 by 120 pick; the assertions below expect a square crop of 120, the shorter side.
        File photo = jpeg(new File(profile.getCacheDir(), "pick.jpg"), 200, 120);
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        byte[] uploaded = cropAndUpload(profile, uid);
        Bitmap bitmap = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(120, bitmap.getWidth());
        assertEquals(120, bitmap.getHeight());
        assertNotNull(stored("ThumbIMG/" + uid));
        // The gallery button is enabled again once the upload has finished.
        assertTrue(profile.findViewById(R.id.profilegallery).isEnabled());

        // Removing while online deletes both the photo and the thumbnail, and the placeholder
        // stays hidden (GONE).
        profile.findViewById(R.id.removeButton).performClick();
        idle();
        assertNull(stored("ProfileIMG/" + uid));
        assertNull(stored("ThumbIMG/" + uid));
        assertEquals(View.GONE, profile.findViewById(R.id.profileplaceholder).getVisibility());
    }

    /**
     * The camera path: the photo arrives through the content Uri the app put in EXTRA_OUTPUT, then
     * goes through the same crop and upload.
     */
    @Test
    public void profileCameraPhotoIsCroppedAndUploaded() throws Exception {
        cameraApp();
        String uid = signIn(EMAIL);
        ProfileActivity profile = (ProfileActivity) follow(open(MainHomeActivity.class, null));

        // The camera app writes the full photo to the output Uri it was given and returns no data.
        profile.findViewById(R.id.profilecamera).performClick();
        Intent capture = shadowOf(profile).getNextStartedActivity();
        // Without an EXTRA_OUTPUT Uri the written photo would have nowhere to go, so the test
        // requires one.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        File taken = jpeg(new File(profile.getCacheDir(), "taken.jpg"), 160, 240);
        // Writes the JPEG through the content resolver, as a camera app writes to a content Uri
        // handed to it.
        try (OutputStream out = profile.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(taken.toPath()));
        }
        // RESULT_OK with null data, so the activity has to read the photo from its own output Uri.
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, null);
        byte[] uploaded = cropAndUpload(profile, uid);
        // The 160 by 240 photo crops to 160 wide, the shorter side again.
        assertEquals(160, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
    }

    /**
     * Removal while offline is refused: the placeholder is shown (VISIBLE) and the stored photo is
     * kept.
     */
    @Test
    public void profileOfflineRemoveShowsPlaceholderAndKeepsPhoto() throws Exception {
        String uid = signIn(EMAIL);
        // A one-byte object is enough, since only its presence is checked.
        FirebaseStorage.getInstance().getReference().child("ProfileIMG").child(uid).putBytes(new byte[] {1});
        ProfileActivity profile = (ProfileActivity) follow(open(MainHomeActivity.class, null));
        offline();
        profile.findViewById(R.id.removeButton).performClick();
        idle();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profileplaceholder).getVisibility());
        assertNotNull(stored("ProfileIMG/" + uid));
    }

    /**
     * Each settings menu entry and the preference row are checked by the intent or screen they
     * start.
     */
    @Test
    public void settingsMenuAndPreferencesStartWhatTheyBuild() throws Exception {
        String uid = signIn(EMAIL);
        put("user/" + uid + "/Email", EMAIL);
        MainHomeActivity main = open(MainHomeActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.settings);
        SettingsActivity settings = (SettingsActivity) follow(main);

        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingsPrefeference);
        // The defaults are offline copies on and Wi-Fi only off.
        assertTrue(((CheckBoxPreference) prefs.findPreference(settings.getString(R.string.pref_offline_key))).isChecked());
        assertFalse(((CheckBoxPreference) prefs.findPreference(settings.getString(R.string.pref_wifi_key))).isChecked());
        ((ListView) prefs.getView().findViewById(android.R.id.list)).performItemClick(null, 2, 2);
        // The click on list position 2, the third row, must start MoreSettingsActivity.
        assertEquals(MoreSettingsActivity.class.getName(), started(settings).getComponent().getClassName());

        shadowOf(settings).clickMenuItem(R.id.feedback);
        // Feedback and invite are wrapped in a chooser, so the mail intent is the EXTRA_INTENT of
        // the started one.
        Intent mail = started(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        shadowOf(settings).clickMenuItem(R.id.inviteafriend);
        Intent invite = started(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        // The invite text must carry the app's package id.
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.norvinex.snapshot"));

        shadowOf(settings).clickMenuItem(R.id.termspolicymenu);
        // follow opens the terms screen, whose tab layout must have two tabs.
        Activity terms = follow(settings);
        assertEquals(2, ((TabLayout) terms.findViewById(R.id.termspolicytablayout)).getTabCount());
        shadowOf(settings).clickMenuItem(R.id.about);
        assertEquals(LicenseActivity.class.getName(), started(settings).getComponent().getClassName());
        shadowOf(settings).clickMenuItem(R.id.deleteaccount);
        assertEquals(DeleteAccountActivity.class.getName(), started(settings).getComponent().getClassName());
    }

    /**
     * Cancel and then confirm on the same seeded data: cancel must leave everything in place, and
     * confirm must remove only this user's entries.
     */
    @Test
    public void deleteAccountConfirmRemovesDataAndSignsOutCancelKeepsAll() throws Exception {
        String uid = signIn(EMAIL);
        put("user/" + uid + "/Email", EMAIL);
        // Another user's record and photo act as controls that deletion must not touch.
        put("user/bob/Email", "bob@mail.example");
        // The three storage objects tied to this account, plus bob's photo as a control.
        for (String path : new String[] {"ProfileIMG/" + uid, "ThumbIMG/" + uid, "emailUid/" + EMAIL, "ProfileIMG/bob"}) {
            FirebaseStorage.getInstance().getReference().child(path).putBytes(new byte[] {1});
        }
        SettingsActivity settings = open(SettingsActivity.class, null);

        shadowOf(settings).clickMenuItem(R.id.deleteaccount);
        Activity ask = follow(settings);
        // Cancel finishes the confirmation screen and changes nothing.
        ask.findViewById(R.id.deleteaccountcancel).performClick();
        idle();
        assertTrue(ask.isFinishing());
        assertEquals(EMAIL, get("user/" + uid + "/Email"));
        assertNotNull(stored("ProfileIMG/" + uid));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        shadowOf(settings).clickMenuItem(R.id.deleteaccount);
        ask = follow(settings);
        ask.findViewById(R.id.deleteaccountdelete).performClick();
        idle();
        assertNull(get("user/" + uid));
        assertEquals("bob@mail.example", get("user/bob/Email"));
        assertNull(stored("ProfileIMG/" + uid));
        assertNull(stored("ThumbIMG/" + uid));
        assertNull(stored("emailUid/" + EMAIL));
        assertNotNull(stored("ProfileIMG/bob"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After deletion the app returns to MainHomeActivity with CLEAR_TOP set, so the screens
        // above it are cleared, and the delete screen finishes.
        Intent back = started(ask);
        assertEquals(MainHomeActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(ask.isFinishing());
    }

    /**
     * The refresh service is started twice. The first start, before any sign-in, must write
     * nothing under fcmtoken; the second, after signIn, must store the current token under
     * fcmtoken/uid/token.
     */
    @Test
    public void tokenRefreshWritesTokenOnlyWhenSignedIn() {
        ServiceController<MyFirebaseInstanceIDService> service = Robolectric.buildService(
                MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create();
        service.startCommand(0, 1);
        idle();
        assertNull(get("fcmtoken"));

        String uid = signIn(EMAIL);
        service.startCommand(0, 2);
        idle();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), get("fcmtoken/" + uid + "/token"));
    }

    /** The uid the Auth stand-in gives an email (its UUID without dashes), known before sign-in. */
    private static String uid(String email) {
        // nameUUIDFromBytes hashes the UTF-8 bytes, so one email always yields the same uid;
        // dropping the four dashes leaves 32 hex characters.
        return UUID.nameUUIDFromBytes(email.getBytes(Charset.forName("UTF-8"))).toString().replace("-", "");
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static byte[] stored(String path) {
        // 1 << 24 caps the read at 16 MiB. A task that did not succeed, as for a missing object,
        // is returned as null.
        Task<byte[]> task = FirebaseStorage.getInstance().getReference().child(path).getBytes(1 << 24);
        return task.isSuccessful() ? task.getResult() : null;
    }

    /** Runs the crop screen the profile started, hands its result back and returns the uploaded photo. */
    private static byte[] cropAndUpload(Activity profile, String uid) {
        // The profile must have started CropImageActivity with the picked or captured photo.
        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Activity cropper = open(CropImageActivity.class, crop);
        // The cropper's result is passed back to the profile, and idle lets the upload finish
        // before the bytes are read.
        shadowOf(profile).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        return stored("ProfileIMG/" + uid);
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app reads as being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static File touch(File file) throws IOException {
        // The result of createNewFile is ignored, because an existing file serves as well as a new
        // one.
        file.createNewFile();
        return file;
    }

    private static File jpeg(File file, int width, int height) throws IOException {
        // A solid-colour bitmap of the requested size, written as JPEG at quality 90, gives a
        // decodable photo of known dimensions.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc3300);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A gallery app, so that ProfileActivity's pick intent resolves. */
    private static void installGallery() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = "Gallery";
        info.activityInfo.packageName = "com.example.gallery";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.example.gallery";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), info);
    }
}
