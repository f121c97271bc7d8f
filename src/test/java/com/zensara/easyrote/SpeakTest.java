package com.zensara.easyrote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zensara.controller.downloader.AudioFileDownloader;
import com.zensara.controller.downloader.AudoiImgFileDownLoadNotify;
import com.zensara.controller.speaker.Speaker;
import com.zensara.database.Database;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.pref.Pref;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * J30: a word is spoken from its mp3 in the voice folders, else from the bundled voice pack
 * (a segment of pack_kbase_1_voices.dat), else it is fetched from the server when online; while
 * learning, showing the answer speaks as the auto-speak setting says, and a word with no voice
 * offline brings the no-voice tip once.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakTest {
	private static final String BOOK2 = "5e0a1c00b000000000000002";
	private static final String BOOK7 = "5e0a1c00b000000000000007";
	private static final String BOOK8 = "5e0a1c00b000000000000008";
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		// every clip lasts 100 ms (TestApp.start)
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// a segment of the voice pack is told apart by its offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "voicepack@" + offset);
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void speaksTheVoiceFolderMp3ThenTheVoicePackOfflineAndFailsWithoutEither() throws Exception {
		TestApp.enterVisitor();
		Speaker speaker = Speaker.instance();

		// "book" (book 2, record 2) with its mp3 in the voice folder: the player gets that file
		Krecord book = record(BOOK2, "5e0a1c00c200000000000002");
		assertEquals("book", book.question);
		String mp3 = AudioFileDownloader.instance().getAudioFileLocalPath(book);
		Files.copy(new File("stubs/server/data/files/books/voices/1/voice/b/book.mp3").toPath(),
				new File(mp3).toPath(), StandardCopyOption.REPLACE_EXISTING);
		assertTrue(speaker.speakForMe(book, false));
		assertEquals(DataSource.toDataSource(mp3), playing().getDataSource());

		// "apple" has no mp3: asked for while "book" plays, its segment of the bundled voice pack
		// plays when "book" has finished
		Krecord apple = record(BOOK2, "5e0a1c00c200000000000001");
		int pos = voicePackPos("apple");
		assertTrue(speaker.speakForMe(apple, false));
		assertEquals(DataSource.toDataSource(mp3), playing().getDataSource());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals(DataSource.toDataSource("voicepack@" + pos), playing().getDataSource());

		// a recite line has neither, and offline nothing fetches it: speaking fails (the no-voice tip)
		Krecord line = record(BOOK7, "5e0a1c00c700000000000001");
		assertFalse(speaker.speakForMe(line, false));
	}

	@Test
	public void downloadsAMissingMp3FromTheServerWhenOnlineAndSpeaksItButNotWhatTheServerLacks() throws Exception {
		TestApp.registerAndLogin("speak@example.com", "speak", "secret1");
		// pack 8 is listed but not installed; its record 5 as the pack holds it
		Krecord passport = new Krecord();
		passport.krecordId = 5;
		passport.mongoId = "5e0a1c00c800000000000005";
		passport.book_mongoId = BOOK8;
		passport.question = "passport";
		String mp3 = AudioFileDownloader.instance().getAudioFileLocalPath(passport);
		assertFalse(new File(mp3).exists());

		assertTrue(Speaker.instance().speakForMe(passport, true));
		assertTrue("downloaded and spoken", TestApp.waitFor(() -> !players.isEmpty()
				&& players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 20000));
		assertEquals(DataSource.toDataSource(mp3), players.get(0).getDataSource());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/books/voices/1/voice/p/passport.mp3").toPath()),
				Files.readAllBytes(new File(mp3).toPath()));

		// a recite line the server has no mp3 for (404): the failure drops it, nothing is saved or played
		List<AudoiImgFileDownLoadNotify> notices = new ArrayList<AudoiImgFileDownLoadNotify>();
		AudioFileDownloader.instance().addObserver((o, data) -> notices.add((AudoiImgFileDownLoadNotify) data));
		Krecord line = record(BOOK7, "5e0a1c00c700000000000001");
		assertTrue(Speaker.instance().speakForMe(line, true));
		assertTrue(TestApp.waitFor(() -> !notices.isEmpty(), 20000));
		assertFalse(notices.get(0).downloadSuccess);
		assertFalse(new File(AudioFileDownloader.instance().getAudioFileLocalPath(line)).exists());
		assertEquals(DataSource.toDataSource(mp3), players.get(0).getDataSource());
	}

	@Test
	public void learningSpeaksAsTheSettingSaysAndTipsOnceWhenAWordHasNoVoiceOffline() throws Exception {
		TestApp.enterVisitor();
		LearnActivity learn = LearnTest.startFromOptions(LearnTest.B2, R.id.option1);
		assertTrue(TestApp.waitFor(() -> "0/6".equals(LearnTest.progress(learn)), 10000));

		// auto-speak on (the default): showing the answer speaks the word
		LearnTest.click(learn, R.id.btnAnswer);
		playing();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));

		// switched off on the question: the next answer is silent
		((ToggleButton) learn.findViewById(4)).performClick();
		assertFalse(Pref.instance().autoSpeak());
		LearnTest.gradeAndWait(learn, R.id.btnPass);
		LearnTest.click(learn, R.id.btnAnswer);
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(0).getState());

		// on again, and the voice pack lacks every word: offline, speaking fails with the tip
		((ToggleButton) learn.findViewById(4)).performClick();
		Database.instance().kbaseVoiceDb(1).execSQL("DELETE FROM voiceDb_1.voices");
		LearnTest.gradeAndWait(learn, R.id.btnPass);
		LearnTest.click(learn, R.id.btnAnswer);
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		assertEquals(learn.getString(R.string.learn_item_no_voice), ((TextView) tip.findViewById(R.id.chkbox_text)).getText().toString());
		((CheckBox) tip.findViewById(R.id.chkbox_button)).performClick();
		assertFalse("never shown again", Pref.instance().showNoVoiceTip());
		tip.dismiss();
		LearnTest.gradeAndWait(learn, R.id.btnPass);
		LearnTest.click(learn, R.id.btnAnswer);
		assertTrue(ShadowDialog.getLatestDialog() == tip);
		assertTrue(players.stream().noneMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
	}

	@Test
	public void anMp3ThatCannotBeReadIsNotStartedAndTheWordWaitingAfterItPlays() throws Exception {
		TestApp.enterVisitor();
		Speaker speaker = Speaker.instance();
		Krecord book = record(BOOK2, "5e0a1c00c200000000000002");
		String mp3 = AudioFileDownloader.instance().getAudioFileLocalPath(book);
		assertTrue(new File(mp3).createNewFile());
		ShadowMediaPlayer.addException(DataSource.toDataSource(mp3), new IOException("unreadable"));
		int pos = voicePackPos("cat");

		// "apple" plays from the voice pack while "cat" and then "book" are asked for: "book" comes
		// first, cannot be read, and "cat" plays after it
		assertTrue(speaker.speakForMe(record(BOOK2, "5e0a1c00c200000000000001"), false));
		assertTrue(speaker.speakForMe(record(BOOK2, "5e0a1c00c200000000000003"), false));
		assertTrue(speaker.speakForMe(book, false));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals(DataSource.toDataSource("voicepack@" + pos), playing().getDataSource());
	}

	/** Where a word's segment starts in the bundled voice pack. */
	private static int voicePackPos(String word) {
		Cursor c = Database.instance().kbaseVoiceDb(1).rawQuery("SELECT pos FROM voiceDb_1.voices WHERE name = ?", new String[] { word });
		assertTrue(c.moveToFirst());
		int pos = c.getInt(0);
		c.close();
		return pos;
	}

	private static Krecord record(String book, String mongoId) {
		return KrecordModel.instance().krecordByMongoId(book, mongoId, Krecord.KR_LOC_NORMAL);
	}

	private ShadowMediaPlayer playing() {
		assertEquals("one player, reused", 1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		return players.get(0);
	}
}
