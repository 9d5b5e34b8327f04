/*
 * Opens the Audio562218 screen through the shared Screens helper. The cases check that its rows
 * and title come from its own resources, and that tapping a row plays that track with the
 * playlist's folder set to the screen's name. tearDown closes what the helper opened after each
 * case.
 */
package com.dalvodex.mdee;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The fifth section screen, through its own arrays, manager names and service calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class Audio562218Test {

    private final Screens screens = new Screens();

    @After
    public void tearDown() {
        screens.close();
    }

    @Test
    public void itsListOpensFromItsOwnArrays() {
        Audio562218 screen = screens.open(Audio562218.class, null).get();

        // The expected string lists the four row titles in order, separated by "|".
        assertEquals("C chime|G chime|Jingle (download)|Local radio", Screens.rows(screen));
        assertEquals("Sounds", screen.getSupportActionBar().getTitle());
    }

    @Test
    public void aTappedTrackPlaysFromItsSectionFolder() {
        Audio562218 screen = screens.open(Audio562218.class, null).get();

        // Row 1 is the second row, G chime; settle runs the pending work so the playback state can
        // be read.
        Screens.row(screen, 1).performClick();
        screens.settle();

        assertEquals("G chime", screens.audio.getCurrentItem().title);
        assertEquals("Audio562218", screens.audio.getPlaylist().folder);
        assertEquals(AudioService.PlayerState.Playing, screens.audio.getPlayerState());
        // The screen's track title label shows the tapped track once it plays.
        assertEquals("G chime", Screens.text(screen, R.id.track_title));
    }
}
