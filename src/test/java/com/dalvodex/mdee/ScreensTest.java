/*
 * Drives the app's section screens under Robolectric through the Screens helper, which opens
 * activities, advances pending work with idle, settle and runNextService, and reads rows, menu
 * items and texts back. Each test opens one screen and acts on it with clicks, menu items, context
 * menus or dialogs. It then lets the work settle and checks the list rows, the player in
 * screens.audio, the intents started, or the toasts. Expandable screens expand their list from a
 * local HTTP feed built from the mutable episodes list, so a test can add episodes before a
 * refresh. tearDown closes the helper and stops any feed after every test.
 */
package com.dalvodex.mdee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the section screens, each on one screen, through the real service and managers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class ScreensTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own helper, application
     * state and player.
     */
    private final Screens screens = new Screens();
    /**
     * Kept mutable so a test can add episodes after the first expansion; the next expansion of the
     * feed then returns them too.
     */
    private final List<String> episodes = new ArrayList<>(List.of("Episode one", "Episode two"));
    /**
     * Set only by tests that serve a feed and null otherwise, which is why tearDown checks it
     * before stopping.
     */
    private HttpServer feed;

    @After
    public void tearDown() {
        // Runs after every test, failing ones included, so no screen or server carries over into
        // the next test.
        screens.close();
        if (feed != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
            feed.stop(0);
        }
    }

    /** An expandable section's screen, its list expanded from the test's feed. */
    private <T extends Activity> ActivityController<T> openExpandable(Class<T> screen, Intent intent) throws Exception {
        // Served before the screen opens, so the expansion that opening starts finds the feed
        // already running.
        feed = Screens.serveFeed(episodes);
        return screens.open(screen, intent);
    }

    @Test
    public void aPlainListOpensFromItsArrays() {
        // Audio562205 is a plain list: its rows come from resource arrays, with no feed behind
        // them.
        Audio562205 screen = screens.open(Audio562205.class, null).get();

        // Screens.rows joins the row titles with '|' in list order, so this is four rows.
        assertEquals("A tone|E tone|Welcome (download)|Local radio", Screens.rows(screen));
        assertEquals("Music", screen.getSupportActionBar().getTitle());
        // A null item means the menu has no refresh entry at all, not one that is hidden.
        assertNull(Screens.menuItem(screen, R.id.refresh));
    }

    @Test
    public void anExpandableListIsExpandedAndSavedThenLoadedFromItsFile() throws Exception {
        feed = Screens.serveFeed(episodes);
        // Built directly rather than through screens.open, so the test can run the service steps
        // one at a time and catch the moment the expansion is pending.
        ActivityController<Audio562227> first = Robolectric.buildActivity(Audio562227.class).setup();
        screens.idle(0);
        screens.runNextService(); // LOAD: no saved list yet, so the screen asks for EXPAND
        screens.idle(0);
        // The refresh item's action view is expanded while the expansion runs, and collapses once
        // the rows arrive.
        assertTrue(Screens.menuItem(first.get(), R.id.refresh).isActionViewExpanded());

        screens.settle();
        // Four array rows come first, then the two feed episodes in feed order: 4 + 2 = 6 rows.
        String expanded = "Intro|Outro|E tone (download)|Local radio|Episode one|Episode two";
        assertEquals(expanded, Screens.rows(first.get()));
        assertFalse(Screens.menuItem(first.get(), R.id.refresh).isActionViewExpanded());
        // The expanded list is saved in the app's files directory under the screen's class name
        // plus _playlist.json.
        assertTrue(screens.app.getFileStreamPath("Audio562227_playlist.json").isFile());

        // The first screen is destroyed and the feed stopped and set to null, so the second screen
        // can only get its six rows from the saved file, and tearDown does not stop the server a
        // second time.
        first.pause().stop().destroy();
        feed.stop(0);
        feed = null;
        screens.settle();
        assertEquals(expanded, Screens.rows(screens.open(Audio562227.class, null).get()));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Audio562228 screen = openExpandable(Audio562228.class, null).get();
        // Added after the first expansion, so only the refresh can bring this third episode into
        // the list.
        episodes.add("Episode three");

        shadowOf(screen).clickMenuItem(R.id.refresh);
        screens.idle(0);
        // The action view shows the refresh in progress until settle lets it finish.
        assertTrue(Screens.menuItem(screen, R.id.refresh).isActionViewExpanded());
        screens.settle();

        // Four array rows plus three episodes, seven rows in all.
        assertEquals("Welcome|Closing|G chime (download)|Local radio|Episode one|Episode two|Episode three",
                Screens.rows(screen));
        assertFalse(Screens.menuItem(screen, R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aRefreshEndingAfterTheScreenClosedReachesThePlayer() throws Exception {
        ActivityController<Audio562228> controller = openExpandable(Audio562228.class, null);
        // Rows 0 to 3 come from the arrays, so row 4 is the first feed episode, Episode one, which
        // starts playing.
        Screens.row(controller.get(), 4).performClick();
        screens.settle();
        // Inserted at the front, so after the refresh Episode one moves from row 4 to row 5.
        episodes.add(0, "Episode zero");

        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // The screen is destroyed right after asking for the refresh, before settle lets the
        // expansion end.
        controller.pause().stop().destroy();
        screens.settle();

        // The player goes on with the expanded list, on the track that plays, now a row further down.
        assertEquals(7, screens.audio.getPlaylist().size());
        // The current item stays Episode one rather than whatever now sits at its old index 4,
        // which would be Episode zero.
        assertEquals("Episode one", screens.audio.getPlaylist().getCurrentItem().title);
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowIt() throws Exception {
        Audio562244 screen = openExpandable(Audio562244.class, null).get();

        // Row 1 of this screen is the track titled Jingle.
        Screens.row(screen, 1).performClick();
        screens.settle();
        // Advances 2000 ms of playback, so the time reads 0:02 against a track of 5 seconds.
        screens.idle(2000);

        assertEquals("Jingle", screens.audio.getCurrentItem().title);
        assertEquals("Jingle", Screens.text(screen, R.id.track_title));
        assertEquals("0:02", Screens.text(screen, R.id.time_current));
        assertEquals("0:05", Screens.text(screen, R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The bar works in milliseconds: a max of 5000 matches the 0:05 total.
        assertEquals(5000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        TextView current = Screens.row(screen, 1).findViewById(R.id.title);
        TextView other = Screens.row(screen, 0).findViewById(R.id.title);
        // The playing row's title is bold and the other rows stay normal; comparing both as one
        // pair shows both styles when it fails.
        assertEquals(List.of(Typeface.BOLD, Typeface.NORMAL), List.of(current.getTypeface().getStyle(), other.getTypeface().getStyle()));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        Audio562205 screen = screens.open(Audio562205.class, null).get();
        Screens.row(screen, 0).performClick();
        screens.settle();
        // Plays 1.5 s before pausing, so the paused position is at least 1500 ms.
        screens.idle(1500);

        screen.findViewById(R.id.pause).performClick();
        screens.settle();
        int pausedAt = screens.audio.getCurrentPosition();
        View time = screen.findViewById(R.id.time_current);
        List<Integer> blinks = new ArrayList<>();
        // Four half-second steps while paused: the current time is hidden after the first and then
        // toggles on each step.
        for (int i = 0; i < 4; i++) {
            screens.idle(500);
            blinks.add(time.getVisibility());
        }
        assertEquals(List.of(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), blinks);
        assertEquals(AudioService.PlayerState.Paused, screens.audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.play).performClick();
        screens.settle();
        assertEquals(AudioService.PlayerState.Playing, screens.audio.getPlayerState());
        int resumedAt = screens.audio.getCurrentPosition();
        // Resuming goes on from where it paused: with pausedAt at 1500 or more, resumedAt must lie
        // in [pausedAt, pausedAt + 100), so playback neither went back to 0 nor ran on during the
        // pause.
        assertTrue(pausedAt >= 1500 && resumedAt >= pausedAt && resumedAt < pausedAt + 100);
        assertEquals("A tone", Screens.text(screen, R.id.track_title));
    }

    @Test
    public void previousAndNextGoThroughTheList() throws Exception {
        Audio562227 screen = openExpandable(Audio562227.class, null).get();
        // Row 1 of the expanded list is Outro.
        Screens.row(screen, 1).performClick();
        screens.settle();

        // Next from row 1 goes to row 2, E tone (download).
        screen.findViewById(R.id.next).performClick();
        screens.settle();
        assertEquals("E tone (download)", Screens.text(screen, R.id.track_title));
        // Two prev clicks from row 2 land on row 0, Intro.
        screen.findViewById(R.id.prev).performClick();
        screen.findViewById(R.id.prev).performClick();
        screens.settle();
        assertEquals("Intro", Screens.text(screen, R.id.track_title));
        // Stepping back keeps playback running rather than stopping it.
        assertTrue(screens.audio.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        Audio562228 screen = openExpandable(Audio562228.class, null).get();
        Screens.row(screen, 0).performClick();
        screens.settle();

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 3000 ms then reads
        // 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        screens.idle(0);

        assertEquals(3000, screens.audio.getCurrentPosition());
        assertEquals("0:03", Screens.text(screen, R.id.time_current));
        assertEquals(3000, seekBar.getProgress());
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        Audio562244 screen = openExpandable(Audio562244.class, null).get();
        Screens.row(screen, 0).performClick();
        screens.settle();

        shadowOf(screen).clickMenuItem(R.id.stop);
        screens.settle();

        // Stop sets the position back, so the time reads 0:00, and the play button replaces the
        // pause button.
        assertEquals(AudioService.PlayerState.Stopped, screens.audio.getPlayerState());
        assertEquals("0:00", Screens.text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    private static PorterDuffColorFilter tint(int color) {
        // SRC_IN paints the colour over the icon's own pixels only, which is the filter the
        // indicators are expected to carry.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptForTheNextStart() {
        ActivityController<Audio562205> first = screens.open(Audio562205.class, null);
        Audio562205 screen = first.get();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        int on = 0xFFFAFAFA, off = 0xFF90CAF9; // ToolbarTheme's primary and secondary text colours
        // Shuffle starts off on a fresh screen.
        assertEquals(tint(off), shuffle.getColorFilter());

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(on), shuffle.getColorFilter());
        // The first click gives repeat of the current track and the third returns to off, so the
        // indicator cycles through three states.
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(off), repeat.getColorFilter());
        // The menu sets the repeat mode too, and the indicator follows it.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(tint(on), repeat.getColorFilter());
        // Playing a track lets the test read both modes back from the player.
        Screens.row(screen, 0).performClick();
        screens.settle();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screens.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screens.audio.getShuffleMode());

        // A new screen opened after the first is destroyed still shows both modes, in the
        // indicator and as checked menu items, so the modes outlive the screen.
        first.pause().stop().destroy();
        Audio562205 next = screens.open(Audio562205.class, null).get();
        assertEquals(tint(on), ((ImageView) next.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(Screens.menuItem(next, R.id.repeat_mode_all).isChecked());
        assertTrue(Screens.menuItem(next, R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareWhatIsPlayingAndOneTrack() throws Exception {
        Audio562227 screen = openExpandable(Audio562227.class, null).get();
        Screens.row(screen, 0).performClick();
        screens.settle();

        // The menu's share names the track that is playing, Intro from row 0.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Intro", share.getStringExtra(Intent.EXTRA_TEXT));

        // Row 2's context menu shares that track by title and by the address of its asset on the
        // local server.
        screens.contextMenu(screen, 2);
        screens.pick("Share");
        assertEquals("Listening to E tone (download) http://localhost:8765/Audio562205/tone_e.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLaunchWithAutoPlayTrackPlaysThatTrack() throws Exception {
        // AutoPlayTrack 1 names row 1, Jingle, which plays as soon as the screen opens.
        Intent launch = new Intent(screens.app, Audio562244.class).putExtra("AutoPlayTrack", 1);
        Audio562244 screen = openExpandable(Audio562244.class, launch).get();

        assertEquals(AudioService.PlayerState.Playing, screens.audio.getPlayerState());
        assertEquals("Jingle", Screens.text(screen, R.id.track_title));
    }

    @Test
    public void setATrackAsAlarmSoundThroughThePermissionDialogs() throws Exception {
        // The media store of SetRingtoneServiceTest, registered again under the user-qualified
        // authority that RingtoneManager queries.
        SetRingtoneServiceTest.MediaStoreProvider media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        ShadowContentResolver.registerProviderInternal("0@media", media);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screens.app.getSystemService(Context.APP_OPS_SERVICE);
        // Changing system settings is refused at first, so the screen has to ask for it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screens.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio562228 screen = openExpandable(Audio562228.class, null).get();

        // Row 1 of this screen is Closing, the track that ends up inserted.
        screens.contextMenu(screen, 1);
        screens.pick("Set as alarm sound");
        // The screen asks to change the system settings, then opens their page.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screens.idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Allowed before the result comes back, as if the user had allowed it on the settings
        // page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screens.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then for storage, which the user grants.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Only external-storage write is asked for, and only after settings access is granted.
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
        // The grant is recorded on the shadow and the result delivered by hand, as Robolectric
        // shows no permission dialog.
        shadowOf(screens.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        screens.settle();

        assertTrue(media.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals("Closing", media.inserted.getAsString(MediaStore.MediaColumns.TITLE));
        // The provider gives every insert id 7, so the default alarm sound points at that row of
        // external audio.
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "7"),
                RingtoneManager.getActualDefaultRingtoneUri(screens.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aSoundIsRefusedForALiveStreamWithoutStorageAndTheRingtoneWithoutAPhone() {
        Audio562205 screen = screens.open(Audio562205.class, null).get();
        shadowOf(screens.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted and mounted, so the first refusal can only come from the track being
        // a live stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Row 3 is Local radio.
        screens.contextMenu(screen, 3);
        screens.pick("Set as notification sound");
        assertEquals("A live stream cannot be set as a sound.", ShadowToast.getTextOfLatestToast());

        // With storage removed, an ordinary track on row 0 is refused as well.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screens.contextMenu(screen, 0);
        screens.pick("Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) screens.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone the context menu lists these five entries and no ringtone entry.
        assertEquals(List.of("Track info", "Set as notification sound", "Set as alarm sound", "Share", "Play"),
                screens.contextMenu(screen, 0));
        // None of the refused requests started a service.
        assertNull(shadowOf(screens.app).getNextStartedService());
    }

    /** A screen that names a parent: one class that is no screen of the app, then Audio562227. */
    public static class WithParent extends Audio562205 {
        @Override
        public String[] getParentClassNamesArray() {
            // The unknown class name comes first, so up navigation has to pass over it and go to
            // Audio562227.
            return new String[] {"com.dalvodex.mdee.NoSuchScreen", Audio562227.class.getName()};
        }
    }

    @Test
    public void theToolbarTakesToolbarThemeAndShowsUpOnlyWithAParent() {
        Audio562205 plain = screens.open(Audio562205.class, null).get();
        // With no parent names the toolbar shows no up arrow.
        assertEquals(0, plain.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The music controls take the toolbar's colour once the screen's onCreate has inflated them.
        assertEquals(0xFF1565C0, ((ColorDrawable) plain.findViewById(R.id.music_controls).getBackground()).getColor());
        // The track title takes ToolbarTheme's primary text colour.
        assertEquals(0xFFFAFAFA, ((TextView) plain.findViewById(R.id.track_title)).getCurrentTextColor());

        WithParent child = screens.open(WithParent.class, null).get();
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, child.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Home starts the parent with CLEAR_TOP and finishes the child screen.
        shadowOf(child).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(child).getNextStartedActivity();
        assertEquals(Audio562227.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(child.isFinishing());
    }
}
