/*
 * Checks SoundSystem against Robolectric's media player: loaded music starts, starts again after
 * stopAllMusic, and release takes the player to its END state.
 */
package ru.cylaren.GameEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;

import com.solsavex.penguinjump.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundSystemTest {

	@Test
	public void musicStoppedPlaysAgainAndReleaseFreesItsPlayer() {
		Application app = RuntimeEnvironment.getApplication();
		// the host knows the menu music as a one-second track
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ app.getPackageName() + "/" + R.raw.menu_1), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The shadow player can prepare only a data source that has media info, so the info is
		// registered first; its 0 is the preparation delay.
		SoundSystem sounds = new SoundSystem(app);
		MediaPlayer music = sounds.loadMusic(R.raw.menu_1);
		// a call the player's state does not allow fails, as on a device
		shadowOf(music).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		// Under ASSERT, the second playMusic passes only if stopAllMusic leaves the player in a
		// state from which starting is allowed.
		sounds.playMusic(music);
		assertTrue(music.isPlaying());

		sounds.stopAllMusic();
		sounds.playMusic(music);
		assertTrue(music.isPlaying());

		sounds.release();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
	}
}
