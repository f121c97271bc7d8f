/*
 * Checks, with native graphics so that real bitmap sizes are decoded, that a word's pictures are
 * fetched from the server and shown. The first test goes from BOOK6's word list to the first
 * word's detail page, then checks the picture and thumbnail files on disk, their sizes, and the
 * strip and gallery starting on the first picture. The second test starts a learning session and
 * checks that tapping the gallery opens the word's detail page with its extras. The find and shown
 * helpers walk and inspect the view trees.
 */
package com.zensara.view.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.zensara.controller.learn.LearnController;
import com.zensara.database.krecord.Krecord;
import com.zensara.easyrote.BookOperationActivity;
import com.zensara.easyrote.KrecordDetailActivity;
import com.zensara.easyrote.LearnActivity;
import com.zensara.easyrote.LearnOptionActivity;
import com.zensara.easyrote.R;
import com.zensara.easyrote.TestApp;
import com.zensara.view.customview.HorizontalListView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * J31: a picture word (book 6, qtype 1) shows its pictures, fetched from the server, over a strip
 * of thumbnails cut from them; tapping the picture while learning opens the word's detail page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureWordTest {
	/**
	 * Book id passed as the "book" extra and to PictureInfoParser.imgPathFromId; the detail intent
	 * is expected to carry it back unchanged.
	 */
	private static final String BOOK6 = "5e0a1c00b000000000000006";

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		TestApp.registerAndLogin("picture@example.com", "picture", "secret1");
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void aPictureWordsDetailPageShowsItsPicturesAndThumbnails() throws Exception {
		// book 6's word list; its first word "sun" has two pictures, 1(64x48) and 2(64x48)
		Intent open = new Intent(RuntimeEnvironment.getApplication(), BookOperationActivity.class).putExtra("book", BOOK6);
		BookOperationActivity book = Robolectric.buildActivity(BookOperationActivity.class, open).setup().get();
		ListView words = (ListView) book.findViewById(R.id.book_info_plain);
		assertTrue(TestApp.waitFor(() -> words.getChildCount() > 0, 10000));
		// the visible rows fetch their first pictures for the list
		File listPicture = new File(PictureInfoParser.imgPathFromId(BOOK6, 1, 1, true));
		// A last argument of true gives the full-size picture path, and false, used for thumbs
		// below, gives the thumbnail path; the decoded widths of 64 and 60 show the difference.
		assertTrue("row picture fetched", TestApp.waitFor(listPicture::exists, 20000));
		words.getChildAt(0).performClick();
		Intent shown = shadowOf(book).getNextStartedActivity();
		assertEquals(1, shown.getIntExtra("krecord", 0));
		KrecordDetailActivity detail = Robolectric.buildActivity(KrecordDetailActivity.class, shown).setup().get();

		ImageFrame frame = find((ViewGroup) detail.findViewById(R.id.question_container), ImageFrame.class);
		HorizontalListView strip = find(frame, HorizontalListView.class);
		File[] thumbs = new File[2];
		for (int i = 0; i < 2; i++)
			thumbs[i] = new File(PictureInfoParser.imgPathFromId(BOOK6, 1, i + 1, false));
		// One wait covers both downloads and the strip's two cells, since files, layout and
		// bitmaps arrive independently.
		assertTrue("pictures fetched, trimmed and shown in the strip", TestApp.waitFor(() -> thumbs[0].exists()
				&& thumbs[1].exists() && strip.getChildCount() == 2 && shown(strip.getChildAt(0)) && shown(strip.getChildAt(1)), 20000));
		for (int i = 0; i < 2; i++) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// inJustDecodeBounds reads only the size without allocating a bitmap; the same Options
			// object is reused because each decode overwrites outWidth and outHeight.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(PictureInfoParser.imgPathFromId(BOOK6, 1, i + 1, true), o);
			assertEquals(64, o.outWidth);
			BitmapFactory.decodeFile(thumbs[i].getPath(), o);
			// The thumbnail fits a 60x48 box: the width scale 60/64 = 0.9375 is tighter than the
			// height scale 48/48 = 1, so the height becomes 48 × 0.9375 = 45.
			assertEquals("fits 60x48 dp, aspect kept", 60, o.outWidth);
			assertEquals(45, o.outHeight);
		}
		// the first thumbnail highlighted, the gallery on the first picture
		assertTrue(strip.getChildAt(0).isSelected());
		ErGallery gallery = find(frame, ErGallery.class);
		assertEquals(0, gallery.getSelectedItemPosition());
		assertTrue(shown(gallery.getSelectedView()));
	}

	@Test
	public void tappingThePictureWhileLearningOpensTheWordsDetailPage() throws Exception {
		Intent options = new Intent(RuntimeEnvironment.getApplication(), LearnOptionActivity.class).putExtra("book", BOOK6);
		LearnOptionActivity option = Robolectric.buildActivity(LearnOptionActivity.class, options).setup().get();
		// option1 is chosen before start; the started intent then builds LearnActivity directly,
		// because Robolectric does not launch activities on its own.
		option.findViewById(R.id.option1).performClick();
		option.findViewById(R.id.start).performClick();
		LearnActivity learn = Robolectric.buildActivity(LearnActivity.class, shadowOf(option).getNextStartedActivity()).setup().get();
		ViewGroup screen = (ViewGroup) learn.getWindow().getDecorView();
		assertTrue(TestApp.waitFor(() -> LearnController.instance().getItem() != null && find(screen, ErGallery.class) != null, 10000));
		Krecord word = LearnController.instance().getItem();
		ErGallery gallery = find(screen, ErGallery.class);
		assertTrue("picture shown", TestApp.waitFor(() -> gallery.getSelectedView() != null && shown(gallery.getSelectedView()), 20000));

		// A down and an up at the same centre point 50 ms apart make a tap rather than a drag or a
		// long press, and this tap is expected to start the detail page.
		long t = SystemClock.uptimeMillis();
		float x = gallery.getWidth() / 2f, y = gallery.getHeight() / 2f;
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Intent opened = shadowOf(learn).getNextStartedActivity();
		// Resolving the intent shows which activity it would reach, whether or not it names that
		// class directly.
		assertEquals(KrecordDetailActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(opened, 0).activityInfo.name);
		assertEquals(BOOK6, opened.getStringExtra("book"));
		assertEquals(6, opened.getIntExtra("pkid", 0));
		assertEquals(word.krecordId, opened.getIntExtra("krecord", 0));
		assertTrue(opened.getBooleanExtra("single", false));
	}

	/** The first view of that class under root, or null. */
	private static <T extends View> T find(ViewGroup root, Class<T> type) {
		// Searches depth-first, testing each child before its own children, so the first match in
		// layout order wins; root itself is never tested.
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (type.isInstance(v))
				return type.cast(v);
			if (v instanceof ViewGroup) {
				T found = find((ViewGroup) v, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** An ImageCell showing its picture (its ImageView has a bitmap). */
	private static boolean shown(View cell) {
		// Assumes the cell is a ViewGroup whose first child is an ImageView; any other view throws
		// ClassCastException.
		ImageView image = (ImageView) ((ViewGroup) cell).getChildAt(0);
		return image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
	}
}
