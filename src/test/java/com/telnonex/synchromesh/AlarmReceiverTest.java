/*
 * Checks under Robolectric that delivering a broadcast to AlarmReceiver leaves its static player
 * playing the raw alarm sound on a loop, and that a second delivery replaces that player. Each
 * test registers media info for the sound's data source with ShadowMediaPlayer so the shadow
 * player will accept it, sends the broadcast, and idles the main looper so the receiver has run
 * before AlarmReceiver.player is inspected.
 */
package com.telnonex.synchromesh;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.valvator.applications.chronometer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmReceiverTest {
    @Test
    public void ringsTheAlarmSoundUntilStopped() {
        Context context = RuntimeEnvironment.getApplication();
        Uri alarm = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.buzzerexta);
        DataSource source = DataSource.toDataSource(context, alarm);
        // MediaInfo(400, 0) is a 400 ms sound whose preparation completes with no delay; it is
        // keyed to exactly the data source built from this URI.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(400, 0));

        // as the alarm set by AlarmListFragment delivers it, through the manifest's receiver
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        // Broadcasts are delivered on the main looper, so running its pending tasks is what makes
        // the receiver execute before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(AlarmReceiver.player);
        // The player must have been given the same resource URI, compared as the shadow's data
        // source.
        assertEquals(source, shadowOf(AlarmReceiver.player).getDataSource());
        assertTrue(AlarmReceiver.player.isPlaying());
        // Looping is what keeps the sound ringing until something stops the player.
        assertTrue(AlarmReceiver.player.isLooping());
    }

    @Test
    public void aSecondAlarmReplacesTheFirstSound() {
        Context context = RuntimeEnvironment.getApplication();
        Uri alarm = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.buzzerexta);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, alarm), new ShadowMediaPlayer.MediaInfo(400, 0));

        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Keep the first player, because the static field is overwritten by the next delivery.
        MediaPlayer first = AlarmReceiver.player;
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotSame(first, AlarmReceiver.player);
        // END is the shadow state after release, so the first player was released rather than left
        // playing beside the new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(AlarmReceiver.player.isPlaying());
    }
}
