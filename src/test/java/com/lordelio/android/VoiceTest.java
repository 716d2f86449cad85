/*
 * Robolectric tests of recording, sending, receiving and playing voice messages, driving the app's
 * screens with clicks and the main looper's clock. The @Before hook keeps every MediaPlayer the
 * app creates in player and gives each clip a duration taken from the bytes it points at, so
 * playback ends at a known time once idle moves the clock. Recording is faked by writing CLIP at
 * the recorder's output path between two clicks of the record button. Tests that send or receive
 * go through Host and wait on a message's status with Host.waitFor, because delivery is not
 * finished when a click returns; what a recipient got is read back from the server's archive.
 */
package com.lordelio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lordelio.android.activity.DeleteMessagesActivity;
import com.lordelio.android.activity.MessagesActivity;
import com.lordelio.android.activity.NewMessageActivity;
import com.lordelio.android.activity.RecordingActivity;
import com.lordelio.android.model.Message;
import com.lordelio.android.model.Recording;
import com.lordelio.android.util.PhoneUtils;
import com.lordelio.android.xmpp.vm.VoiceMessage;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

	/**
	 * Fourteen bytes, so every clip lasts 140 ms, and tests idle for that plus 50 ms to reach
	 * completion.
	 */
	static final byte[] CLIP = "recorded voice".getBytes();
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * Only the newest player is kept here, so a test that needs an earlier one must copy it before
	 * the next is created.
	 */
	MediaPlayer player;

	/** The speaker: a clip plays 10 ms per byte of what its file or URL holds; nothing plays without data. */
	@Before
	public void speaker() {
		ShadowMediaPlayer.setCreateListener((mp, s) -> player = mp);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			// The provider gets only the DataSource, so the path or URL string is read from its
			// private field by reflection.
			String p = ReflectionHelpers.getField(ds, "dataSource");
			try {
				byte[] b = p.startsWith("http") ? new URL(p).openStream().readAllBytes() : Files.readAllBytes(new File(p).toPath());
				// For example, 14 bytes give a 140 ms clip.
				return b.length > 0 ? new ShadowMediaPlayer.MediaInfo(b.length * 10, 0) : null;
			} catch (Exception e) {
				// A missing file or an unreachable URL gives null, the same as an empty one.
				return null;
			}
		});
	}

	/**
	 * Runs every task posted with a delay that falls due within ms, which is how countdowns,
	 * recording limits and playback completions happen in these tests.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Runs what the click posted before returning, so assertions see its effects; delayed tasks
	 * still wait for idle.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Records a clip: the microphone's part is the bytes written at the path MediaRecorder was given. */
	static void record(RecordingActivity a) throws Exception {
		click(a, R.id.record_btn);
		// ShadowMediaRecorder writes no file, so without this write the recording would be empty
		// and the speaker would find nothing to play.
		Files.write(new File(Recording.getInstance(a).getFileName()).toPath(), CLIP);
		click(a, R.id.record_btn);
	}

	/**
	 * Newest message of the conversation with contact, or null when there is none.
	 */
	Message last(String contact) {
		List<Message> l = Message.getConversationWith(app, contact);
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	/**
	 * Gives false instead of throwing while no message exists yet, so waitFor can call it before
	 * the message is stored.
	 */
	boolean status(String contact, int status) {
		Message m = last(contact);
		return m != null && m.status == status;
	}

	static RecordingActivity recorder(String contact, Class<?> caller) {
		// calling_activity carries the class name, not the class, of the screen that opened the
		// recorder.
		Intent i = new Intent().putExtra("contact", contact).putExtra("calling_activity", caller.getName());
		// setup runs create, start and resume and makes the activity visible, so its views can be
		// clicked at once.
		return Robolectric.buildActivity(RecordingActivity.class, i).setup().get();
	}

	@Test
	public void recordWithCountdownPlayBackAndCancel() throws Exception {
		Host.start(null, null);
		RecordingActivity a = recorder("09174000001", MessagesActivity.class);
		Recording rec = Recording.getInstance(a);
		// Pressing send with nothing recorded must keep the screen open.
		click(a, R.id.send);
		assertFalse(a.isFinishing());
		click(a, R.id.record_btn);
		// The recorder is private to Recording, so it is read by reflection to check its shadow's
		// state, limit and output path.
		MediaRecorder r = ReflectionHelpers.getField(rec, "mRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(r).getState());
		assertEquals(20000, shadowOf(r).getMaxDuration());
		assertEquals(rec.getFileName(), shadowOf(r).getOutputPath());
		idle(5500);
		// 5.5 s into the 20 s limit, 14.5 s remain and the label is expected to show 14, so whole
		// seconds rounded down.
		assertEquals("14 secs.", text(a, R.id.timer_countdown));
		Files.write(new File(rec.getFileName()).toPath(), CLIP);
		// Brings the clock to 20 s, the limit, after the clip is already in place.
		idle(14500);
		// The shadow recorder never stops by itself, so reaching the limit is signalled by calling
		// the app's info listener directly.
		shadowOf(r).getInfoListener().onInfo(r, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(r).getState());
		assertFalse(rec.isRecording);
		assertEquals("20 secs.", text(a, R.id.timer_countdown));

		click(a, R.id.play_btn);
		assertTrue(rec.isPlaying);
		assertEquals(DataSource.toDataSource(rec.getFileName()), shadowOf(player).getDataSource());
		// 140 ms of clip plus a 50 ms margin lets the completion fire.
		idle(CLIP.length * 10 + 50);
		assertFalse(rec.isPlaying);
		assertTrue(rec.isCompleted);

		click(a, R.id.cancel);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// Cancel must leave no message stored for the contact.
		assertEquals(null, last("09174000001"));
	}

	@Test
	public void pausePlayAgainAndCancelLeaveNoPlayerBehind() throws Exception {
		Host.start(null, null);
		// as on a device, a call in the wrong state puts the player in error, which ends as a completion
		ShadowMediaPlayer.setCreateListener((mp, s) -> {
			player = mp;
			s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		});
		RecordingActivity a = recorder("09174000050", MessagesActivity.class);
		Recording rec = Recording.getInstance(a);
		record(a);
		click(a, R.id.play_btn);
		// Kept so the test can check below that it is released once playback restarts on a new
		// player.
		MediaPlayer first = player;
		// A second click while playing is expected to pause.
		click(a, R.id.play_btn);
		assertFalse(rec.isPlaying);
		// playing on makes a new player
		click(a, R.id.play_btn);
		assertTrue(rec.isPlaying);
		// END is the state a MediaPlayer reaches once released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		click(a, R.id.cancel);
		assertFalse(rec.isPlaying);
		assertFalse(rec.isCompleted);
	}

	/** What the stand-in keeps for the recipient: the voice data its incoming archive entry points at. */
	static byte[] received(String number) {
		// The url of the first voice entry is fetched over HTTP and any read failure fails the
		// test; null means no voice entry reached that number.
		for (Map<String, Object> e : Host.server.archive(number))
			if ("voice".equals(e.get("type"))) try {
				return new URL((String) e.get("url")).openStream().readAllBytes();
			} catch (Exception x) {
				throw new AssertionError(x);
			}
		return null;
	}

	@Test
	public void sendFromThreadToOne() throws Exception {
		String me = "09174000010", peer = "09174000011";
		// Giving the peer an account makes it a recipient with an archive that received can read.
		Host.account(peer);
		Host.login(me);
		MessagesActivity thread = Robolectric.buildActivity(MessagesActivity.class, new Intent().putExtra("contact", peer)).setup().get();
		click(thread, R.id.vm);
		RecordingActivity a = Host.next(RecordingActivity.class);
		record(a);
		click(a, R.id.send);
		assertTrue(a.isFinishing());
		// Waits up to 10 s for the newest message to the peer to reach status 5.
		assertTrue(Host.waitFor(() -> status(peer, 5), 10000));
		assertEquals(0, last(peer).type);
		assertArrayEquals(CLIP, received(peer));
	}

	@Test
	public void sendToSeveralOneNotAllowed() throws Exception {
		// Two recipients joined by a comma: one with an account, and a +1 number that has no
		// account and, not being +639, no carrier on the server.
		String me = "09174000020", peer = "09174000021", to = peer + ",+15550001234";
		Host.account(peer);
		Host.login(me);
		RecordingActivity a = recorder(to, NewMessageActivity.class);
		record(a);
		click(a, R.id.send);
		// After sending from the new-message screen the app is expected to open the thread for the
		// whole recipient list.
		assertEquals(to, Host.next(MessagesActivity.class).getIntent().getStringExtra("contact"));
		assertTrue(Host.waitFor(() -> status(to, 5), 10000));
		// The number without an account is reported by toast, yet the peer still receives the
		// clip.
		assertEquals(app.getString(R.string.recipient_invalid1), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(CLIP, received(peer));
	}

	/** The thread's newest row. */
	static View row(Activity thread) {
		ListView lv = (ListView) thread.findViewById(android.R.id.list);
		// Robolectric does not lay the list out, so its children are made from the adapter first;
		// the last child is then the newest message.
		shadowOf(lv).populateItems();
		return lv.getChildAt(lv.getChildCount() - 1);
	}

	/** The other end, a plain XMPP client: asks the stand-in where to upload a voice message to the number, and uploads the clip. */
	void sendVoice(String from, String to) throws Exception {
		String token = Host.account(from);
		XMPPConnection c = Host.peer(from, token);
		VoiceMessage iq = new VoiceMessage();
		iq.setItems(Arrays.asList(PhoneUtils.formatNumber(to)));
		// The collector is made before the packet is sent, so the reply matched by packet id
		// cannot arrive unseen.
		PacketCollector pc = c.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		c.sendPacket(iq);
		// Waits up to 5 s for the reply carrying the upload URL; with no reply, nextResult gives
		// null and getUrl throws a NullPointerException.
		HttpPost p = new HttpPost(((VoiceMessage) pc.nextResult(5000)).getUrl());
		// The server takes the upload only with the sender's token in Authorization and a user
		// part that is the sender's number, answering 401 or 400 otherwise.
		p.setHeader("Authorization", token);
		MultipartEntity e = new MultipartEntity();
		e.addPart("voice_file", new ByteArrayBody(CLIP, "clip.mp4"));
		e.addPart("user", new StringBody(from));
		p.setEntity(e);
		// On the first upload of an id the server also stores the clip and delivers it to the
		// recipients.
		assertEquals(200, new DefaultHttpClient().execute(p).getStatusLine().getStatusCode());
		c.disconnect();
	}

	@Test
	public void receiveDownloadPlayStopAndPlayAgain() throws Exception {
		String me = "09174000030", peer = "09174000031";
		Host.login(me);
		sendVoice(peer, me);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Status 3 and a posted notification together show the message arrived before any screen
		// is opened.
		assertTrue(Host.waitFor(() -> status(peer, 3) && !shadowOf(nm).getAllNotifications().isEmpty(), 10000));
		assertEquals(0, last(peer).type);

		Recording rec = Recording.getInstance(app);
		// The thread opens with the intent the notification's PendingIntent holds, as a tap on the
		// notification would.
		MessagesActivity thread = Robolectric.buildActivity(MessagesActivity.class, shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent()).setup().get();
		row(thread).findViewById(R.id.received_play_btn).performClick();
		// Playback and status 5 on the row's message may come after the click returns, so the test
		// waits for both.
		assertTrue(Host.waitFor(() -> rec.isPlaying && ((Message) row(thread).getTag(R.id.message_key)).status == 5, 10000));
		// The message body holds the local file path the player was given.
		assertEquals(DataSource.toDataSource(last(peer).body), shadowOf(player).getDataSource());
		assertArrayEquals(CLIP, Files.readAllBytes(new File(last(peer).body).toPath()));
		row(thread).findViewById(R.id.received_stop_btn).performClick();
		assertFalse(rec.isPlaying);
		row(thread).findViewById(R.id.received_play_btn).performClick();
		assertTrue(rec.isPlaying);
		assertEquals(DataSource.toDataSource(last(peer).body), shadowOf(player).getDataSource());
		// Playing again uses the same file and completes after 140 ms.
		idle(CLIP.length * 10 + 50);
		assertTrue(rec.isCompleted);
	}

	@Test
	public void sendBeforeSignInFails() throws Exception {
		Host.start(null, null);
		String to = "09174000050";
		RecordingActivity a = recorder(to, MessagesActivity.class);
		record(a);
		click(a, R.id.send);
		assertTrue(a.isFinishing());
		// Without sign-in the message is expected to end at status 2.
		assertTrue(Host.waitFor(() -> status(to, 2), 10000));
	}

	@Test
	public void resendFailedFromThread() throws Exception {
		String me = "09174000040", to = "+19174000041";
		Host.login(me);
		RecordingActivity a = recorder(to, MessagesActivity.class);
		record(a);
		click(a, R.id.send);
		assertTrue(Host.waitFor(() -> status(to, 2), 10000));
		assertEquals(app.getString(R.string.recipient_invalid1), ShadowToast.getTextOfLatestToast());

		// The account is created only now, so the resend has a recipient that the first send
		// lacked.
		Host.account(to);
		MessagesActivity thread = Robolectric.buildActivity(MessagesActivity.class, new Intent().putExtra("contact", to)).setup().get();
		// Clicking the failed message's bubble in the thread resends it.
		row(thread).findViewById(R.id.bubble_sent).performClick();
		assertTrue(Host.waitFor(() -> status(to, 5), 10000));
		assertArrayEquals(CLIP, received(to));
	}

	@Test
	public void deleteScreenShowsPauseOnThePlayingRowOnly() throws Exception {
		Host.start(null, null);
		String peer = "09174000050";
		for (String id : new String[] {"vm1", "vm2"}) {
			// Each clip is a real file in the cache dir, so the speaker finds 14 bytes to play.
			File f = new File(app.getCacheDir(), id + ".mp4");
			Files.write(f.toPath(), CLIP);
			Message.addNewReceivedVoiceMessage(app, peer, f.getPath(), null, id);
		}
		DeleteMessagesActivity d = Robolectric.buildActivity(DeleteMessagesActivity.class, new Intent().putExtra("contact", peer)).setup().get();
		ListView lv = (ListView) d.findViewById(R.id.list_messages);
		// The list may get its adapter and both rows only after setup returns, so the test waits
		// up to 5 s.
		assertTrue(Host.waitFor(() -> lv.getAdapter() != null && lv.getCount() == 2, 5000));
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.received_play_btn).performClick();
		assertTrue(Recording.getInstance(app).isPlaying);
		// A fresh view for the second row must still show the play icon while the first row plays.
		ImageButton other = (ImageButton) lv.getAdapter().getView(1, null, lv).findViewById(R.id.received_play_btn);
		assertEquals(R.drawable.ic_action_play, shadowOf(other.getDrawable()).getCreatedFromResId());
		idle(CLIP.length * 10 + 50);
		assertTrue(Recording.getInstance(app).isCompleted);
	}

	@Test
	public void closedRecorderLeavesALaterRecordingRunning() throws Exception {
		Host.start(null, null);
		Intent i = new Intent().putExtra("contact", "09174000051").putExtra("calling_activity", MessagesActivity.class.getName());
		ActivityController<RecordingActivity> first = Robolectric.buildActivity(RecordingActivity.class, i).setup();
		click(first.get(), R.id.record_btn);
		idle(5000);
		click(first.get(), R.id.cancel);
		// The first screen goes through pause, stop and destroy, as it would once closed.
		first.pause().stop().destroy();
		RecordingActivity second = recorder("09174000051", MessagesActivity.class);
		click(second, R.id.record_btn);
		// 16 s after the second start is under the 20 s limit but 21 s after the first recording
		// began, so a countdown left over from the first screen would have run out by now.
		idle(16000);
		assertTrue(Recording.getInstance(second).isRecording);
		click(second, R.id.cancel);
	}
}
