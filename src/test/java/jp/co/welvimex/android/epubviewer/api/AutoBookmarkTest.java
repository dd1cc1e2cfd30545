/*
 * Stores auto-bookmarks through both insert forms, single and array, then checks lookups keyed by
 * title id and volume, a delete confined to one key, and clear removing every entry.
 */
package jp.co.welvimex.android.epubviewer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoBookmarkTest {

	@Test
	public void keepsOnePagePerTitleAndVolumeAndPurgesTheSampleAlone() {
		Context context = RuntimeEnvironment.getApplication();
		AutoBookmark.insert(context, new AutoBookmark.Data("T1", "3", 7));
		AutoBookmark.insert(context, new AutoBookmark.Data[] {
				new AutoBookmark.Data("T1@sample", "3", 2), new AutoBookmark.Data("T2", "3", 0) });

		assertEquals(7, AutoBookmark.query(context, "T1", "3").getNowPage());
		// page 0 is a stored page, not a missing one
		assertEquals(0, AutoBookmark.query(context, "T2", "3").getNowPage());
		// The same title under another volume finds nothing, so the volume is part of the key.
		assertNull(AutoBookmark.query(context, "T1", "4"));

		// the viewer purges a sample's bookmark under its own title id
		AutoBookmark.delete(context, "T1@sample", "3");
		assertNull(AutoBookmark.query(context, "T1@sample", "3"));
		// Deleting "T1@sample" leaves "T1" intact, so the suffixed id is a key of its own.
		assertEquals(7, AutoBookmark.query(context, "T1", "3").getNowPage());

		AutoBookmark.clear(context);
		assertNull(AutoBookmark.query(context, "T1", "3"));
	}
}
