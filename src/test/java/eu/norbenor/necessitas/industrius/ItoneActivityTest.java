/*
 * Runs ItoneActivity under Robolectric and talks to it through real loopback sockets on
 * ITONE_PORT. The first int a client sends picks the session: 129 streams raw PCM to AudioTrack,
 * 128 drives a MediaPlayer alarm (16 plays, 17 stops), and any other value is dropped. setUp hooks
 * the audio shadows so the tests can see what was played. Each test then polls with await while
 * idling the main looper.
 */
package eu.norbenor.necessitas.industrius;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ItoneActivityTest {
	private final ByteArrayOutputStream m_played = new ByteArrayOutputStream();
	private final List<MediaPlayer> m_players = new CopyOnWriteArrayList<>();
	private ActivityController<ItoneActivity> m_app;

	@Before
	public void setUp() {
		// Every AudioTrack write is appended here, so the tests can check both the byte count and
		// the byte order.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> m_played.writeBytes(data));
		// Any data source gets a 1000 ms duration and no preparation delay, so the alarm can
		// prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> m_players.add(player));
		m_app = Robolectric.buildActivity(ItoneActivity.class).setup();
	}

	@After
	public void tearDown() {
		// Some tests destroy the activity themselves, and this check keeps it from being destroyed
		// twice.
		if(!m_app.get().isDestroyed()){
			m_app.destroy();
		}
	}

	/**
	 * DataOutputStream writes each int as four big-endian bytes.
	 */
	private Socket send(Socket s, int... ints) throws IOException {
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		for(int i : ints){
			out.writeInt(i);
		}
		return s;
	}

	private Socket connect(int... ints) throws IOException {
		return send(new Socket(InetAddress.getLoopbackAddress(), ItoneActivity.ITONE_PORT), ints);
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds. Each round runs the tasks posted to
		// the main looper before the condition is checked again.
		for(int i = 0; i < 500 && !done.getAsBoolean(); i++){
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static byte[] pcm(int size) {
		byte[] data = new byte[size];
		// Seeding with the size makes each buffer repeatable.
		new Random(size).nextBytes(data);
		return data;
	}

	@Test
	public void destroyStopsListeningAndClosesSessions() throws Exception {
		Socket s = connect(129);
		s.getOutputStream().write(pcm(10));
		await(() -> m_played.size() == 10);

		m_app.destroy();
		s.setSoTimeout(5000);
		// After destroy the session socket is closed, so read returns -1 instead of hitting the 5
		// s timeout, and a new connect is refused.
		assertEquals(-1, s.getInputStream().read());
		assertThrows(ConnectException.class, () -> connect());
	}

	@Test
	public void voiceReachesAudioTrackInOrder() throws Exception {
		byte[] voice = pcm(100000);
		Socket s = connect(129);
		// a read that ends inside a sample keeps its last byte for the next write
		s.getOutputStream().write(voice, 0, 3);
		await(() -> m_played.size() > 0);
		// With 2-byte samples, 3 bytes give one whole sample, so 2 bytes are played.
		assertEquals(2, m_played.size());
		s.getOutputStream().write(voice, 3, voice.length - 3);
		// 100000 is even, so every byte is played once the rest arrives.
		await(() -> m_played.size() == voice.length);
		assertArrayEquals(voice, m_played.toByteArray());
	}

	@Test
	public void alarmPlaysStopsAndIsReleasedWhenClientCloses() throws Exception {
		// a stop with nothing playing and an unknown sub-command are ignored
		Socket s = connect(128, 17, 42, 16);
		// Only the final 16 should start playback, on the single player that was created.
		await(() -> m_players.size() == 1 && m_players.get(0).isPlaying());
		MediaPlayer player = m_players.get(0);
		send(s, 17);
		await(() -> !player.isPlaying());
		send(s, 16);
		// After being stopped, the same player can play again.
		await(player::isPlaying);
		s.close();
		// Closing the client releases the player, and release puts its shadow in the END state.
		await(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.END);
	}

	@Test
	public void unknownSessionIsDroppedAndListeningGoesOn() throws Exception {
		// The 1000 bytes after session type 7 must never reach AudioTrack, and no player may be
		// created for it.
		connect(7).getOutputStream().write(pcm(1000));
		byte[] voice = pcm(2000);
		connect(129).getOutputStream().write(voice);
		// Waiting with >= means stray extra bytes make the array check fail instead of making the
		// wait time out.
		await(() -> m_played.size() >= voice.length);
		assertArrayEquals(voice, m_played.toByteArray());
		assertTrue(m_players.isEmpty());
	}

	@Test
	public void busyPortIsRefused() {
		// A second listener cannot bind the port while the activity's listener holds it, so
		// StartServer returns false and isListen stays false.
		Itone_Service_Listen other = new Itone_Service_Listen(m_app.get());
		assertFalse(other.StartServer(ItoneActivity.ITONE_PORT));
		assertFalse(other.isListen());
	}
}
