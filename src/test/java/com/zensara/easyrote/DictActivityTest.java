/*
 * Builds the phone and the tablet dictionary activities as a visitor and types a prefix into the
 * word field. It then checks the matching list, what opening a match puts in the question and
 * answer panels, and the result a back press sets. The phone screen trades its list for the word
 * panels when a word is picked, while the tablet screen already shows the first match as the user
 * types.
 */
package com.zensara.easyrote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J13: look a word up in the shipped dictionary, on the phone and the tablet screen. */
@RunWith(RobolectricTestRunner.class)
public class DictActivityTest {

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		TestApp.enterVisitor();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	/** Types after the prompt, one key at a time, as the user does. */
	private static ListView type(Activity a, String keys) {
		EditText et = (EditText) a.findViewById(R.id.etword);
		for (char c : keys.toCharArray()) {
			et.append(String.valueOf(c));
		}
		return (ListView) a.findViewById(R.id.listViewDict);
	}

	/**
	 * Joins the adapter items' strings with commas and returns an empty string for an empty list,
	 * which is what the unknown-word test compares against.
	 */
	private static String items(ListView list) {
		ListAdapter ad = list.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ad.getCount(); i++) {
			sb.append(i > 0 ? "," : "").append(ad.getItem(i));
		}
		return sb.toString();
	}

	/**
	 * Clicks with a freshly built row view and uses the position as the id too.
	 */
	private static void open(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void phoneLooksUpByPrefixAndOpensTheWord() {
		DictActivity a = Robolectric.buildActivity(DictActivity.class).setup().get();
		ListView list = type(a, "ab");
		assertEquals("abandon,ability", items(list));

		open(list, 1);
		// Once a word is open on the phone the list is hidden, and the field is rewritten with the
		// chosen word.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.dict_questionContainer).getVisibility());
		assertEquals("ability", text(a, R.id.questionPanel));
		assertEquals("ability", text(a, R.id.etword));
		assertEquals("n. 能力；才能", text(a, R.id.answerPanel));

		a.findViewById(R.id.dictBackbtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletShowsTheFirstMatchWhileTypingAndOpensAChosenWord() {
		DictFlatActivity a = Robolectric.buildActivity(DictFlatActivity.class).setup().get();
		ListView list = type(a, "ab");
		assertEquals("abandon,ability", items(list));
		// Before any click, the tablet's question panel already holds the first match.
		assertEquals("abandon", text(a, R.id.questionPanel));

		open(list, 1);
		assertEquals("ability", text(a, R.id.questionPanel));

		a.findViewById(R.id.backbtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void unknownWordGivesAnEmptyList() {
		DictActivity a = Robolectric.buildActivity(DictActivity.class).setup().get();
		assertEquals("", items(type(a, "zebra")));
	}
}
