package com.zensara.view.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zensara.database.krecord.Krecord;
import com.zensara.easyrote.TestApp;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.view.customview.HorizontalListView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J31: a picture word's pictures are fetched from the server, cut into thumbnails, and shown in
 * the picture frame over its thumbnail strip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureWordTest {
	private static final String BOOK6 = "5e0a1c00b000000000000006";

	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void showsAPictureWordWithItsThumbnails() throws Exception {
		TestApp.registerAndLogin("picture@example.com", "picture", "secret1");
		// "sun" has two pictures, 1(64x48) and 2(64x48)
		Krecord sun = KrecordModel.instance().krecordByMongoId(BOOK6, "5e0a1c00c600000000000001", Krecord.KR_LOC_NORMAL);
		List<Integer> subIds = PictureInfoParser.getItems(sun.notes1);
		assertEquals(Arrays.asList(1, 2), subIds);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageFrame frame = new ImageFrame(activity, true, false);
		activity.setContentView(frame);
		frame.setImgList(sun, subIds, 0);

		File[] thumbs = new File[2];
		for (int i = 0; i < 2; i++)
			thumbs[i] = new File(PictureInfoParser.imgPathFromId(BOOK6, sun.krecordId, subIds.get(i), false));
		View strip = frame.getChildAt(1);
		HorizontalListView list = (HorizontalListView) ((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(0);
		assertTrue("pictures fetched, trimmed and shown in the strip", TestApp.waitFor(() -> thumbs[0].exists()
				&& thumbs[1].exists() && list.getChildCount() == 2 && shown(list.getChildAt(0)) && shown(list.getChildAt(1)), 20000));

		for (int i = 0; i < 2; i++) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(PictureInfoParser.imgPathFromId(BOOK6, sun.krecordId, subIds.get(i), true), o);
			assertEquals(64, o.outWidth);
			BitmapFactory.decodeFile(thumbs[i].getPath(), o);
			assertEquals("fits 60x48 dp, aspect kept", 60, o.outWidth);
			assertEquals(45, o.outHeight);
		}

		// the strip (two pictures) shows, the first thumbnail highlighted; the gallery the first picture
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertTrue(list.getChildAt(0).isSelected());
		ErGallery gallery = (ErGallery) frame.getChildAt(0);
		assertEquals(0, gallery.getSelectedItemPosition());
		assertTrue(shown(gallery.getSelectedView()));
		frame.release();
	}

	/** An ImageCell showing its picture (its ImageView has a bitmap). */
	private static boolean shown(View cell) {
		ImageView image = (ImageView) ((ViewGroup) cell).getChildAt(0);
		return image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
	}
}
