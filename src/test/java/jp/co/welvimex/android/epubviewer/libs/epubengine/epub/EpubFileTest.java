/*
 * Builds EPUBs with TestEpubs and parses them with EpubFile through DrmDecoderDummy. The first
 * test checks spine reading, spread pairing in right-to-left order, index mapping both ways, the
 * navigation list and page-image lookup through FxlPagerAdapterEpubImpl. The second test feeds two
 * unreadable inputs and expects a different exception type for each.
 */
package jp.co.welvimex.android.epubviewer.libs.epubengine.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipOutputStream;

import jp.co.welvimex.android.epubviewer.TestEpubs;
import jp.co.welvimex.android.epubviewer.drm.DrmDecoderDummy;
import jp.co.welvimex.android.epubviewer.fxl.app.FxlPagerAdapterEpubImpl;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.ImageInfo;

@RunWith(RobolectricTestRunner.class)
public class EpubFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsSpineSpreadsNavigationAndPageImages() throws Exception {
		// Five pages with spreads null, null, right, right, left and 8x12 images, read
		// right-to-left.
		File file = TestEpubs.write(tmp.newFile("b.epub"), true, new String[] { null, null, "right", "right", "left" }, 8, 12);
		EpubFile epub = new EpubFile(new DrmDecoderDummy(file), null);

		assertTrue(epub.isRTL());
		assertEquals(5, epub.getSinglePages().size());
		// rtl: a spread starts on the right; page 2 has no left partner, so it stands alone
		List<Page> spreads = epub.getSpreadPages();
		// Traced: p0 takes the right side and p1 the left; p2 is "right" and so is p3, so p2
		// stands alone; p3 right and p4 left form the third spread.
		assertEquals(3, spreads.size());
		assertEquals("OEBPS/text/p1.xhtml", spreads.get(0).getLeftItem().getHref());
		assertEquals("OEBPS/text/p0.xhtml", spreads.get(0).getRightItem().getHref());
		assertNull(spreads.get(1).getLeftItem());
		assertEquals("OEBPS/text/p2.xhtml", spreads.get(1).getRightItem().getHref());
		// Single page 4 lies in spread 2 (p3 and p4), and spread 2 maps back to its first page, 3.
		assertEquals(2, epub.getSpreadIndexFromSingleIndex(4));
		assertEquals(3, epub.getSingleIndexFromSpreadIndex(2));

		List<EpubFile.NavPoint> nav = epub.getNavMap();
		// One nav entry per page, since TestEpubs lists every page under "Chapter i".
		assertEquals(5, nav.size());
		assertEquals("Chapter 3", nav.get(3).title);
		assertEquals(3, epub.getSingleIndex(nav.get(3).item));

		// the page image is found through the XHTML's img element
		FxlPagerAdapterEpubImpl adapter = new FxlPagerAdapterEpubImpl(epub);
		ImageInfo info = adapter.getSinglePageList().get(2).getCenterFilePath();
		// A non-null stream shows the resolved path exists inside the archive.
		assertNotNull(adapter.getInputStream(info));
		assertEquals("OEBPS/images/p2.png", info.filepath);
	}

	@Test
	public void fileThatIsNoEpubGivesTheParsersError() throws Exception {
		File text = tmp.newFile("text.epub");
		FileOutputStream out = new FileOutputStream(text);
		// Plain text is no zip at all, which must surface as OtherContentsException.
		out.write("not a zip".getBytes(StandardCharsets.UTF_8));
		out.close();
		try {
			new EpubFile(new DrmDecoderDummy(text), null);
			fail();
		} catch (OtherContentsException expected) {
		}

		File broken = tmp.newFile("broken.epub");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(broken));
		// This archive is a zip but has no mimetype entry, its package document has no closing
		// tag, and its spine refers to an id absent from the empty manifest; the test requires
		// only that parsing ends in ParserException.
		TestEpubs.put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"a.opf\"/></rootfiles></container>");
		TestEpubs.put(zip, "a.opf", "<package><manifest></manifest><spine><itemref idref=\"x\"/></spine>");
		zip.close();
		try {
			new EpubFile(new DrmDecoderDummy(broken), null);
			fail();
		} catch (ParserException expected) {
		}
	}
}
