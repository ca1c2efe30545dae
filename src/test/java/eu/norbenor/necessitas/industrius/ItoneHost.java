// The Android host's part, run under Robolectric: starts ItoneActivity as the launcher would,
// keeps its main looper running for -Dseconds (60 by default), then destroys it. It prints
// what reaches Robolectric's AudioTrack and MediaPlayer stand-ins, which play the sound here.
package eu.norbenor.necessitas.industrius;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ItoneHost {
	@Test
	public void run() throws InterruptedException {
		List<MediaPlayer> players = new CopyOnWriteArrayList<>();
		Set<MediaPlayer> playing = new HashSet<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> System.out.println("PCM write: " + data.length + " bytes"));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		ActivityController<ItoneActivity> app = Robolectric.buildActivity(ItoneActivity.class).setup();
		System.out.println("listening on port " + ItoneActivity.ITONE_PORT);
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
		while(System.currentTimeMillis() < end){
			shadowOf(Looper.getMainLooper()).idle();
			for(MediaPlayer player : players){
				boolean now = player.isPlaying();
				if(now ? playing.add(player) : playing.remove(player)){
					System.out.println("alarm.mp3 " + (now ? "playing" : "stopped"));
				}
			}
			Thread.sleep(10);
		}
		app.destroy();
	}
}
