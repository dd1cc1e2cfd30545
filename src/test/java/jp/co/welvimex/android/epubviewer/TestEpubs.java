/*
 * Builds a minimal EPUB archive in one pass. The mimetype entry goes first and uncompressed, as
 * the EPUB container format requires. container.xml then points to OEBPS/content.opf. The loop
 * writes each page's XHTML and PNG while gathering manifest, spine and nav fragments in
 * StringBuilders, which are emitted only afterwards into content.opf and nav.xhtml. put and png
 * are public so other tests can assemble their own archives.
 */
package jp.co.welvimex.android.epubviewer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes small fixed-layout EPUBs for the tests: page i is OEBPS/text/p{i}.xhtml showing
 * OEBPS/images/p{i}.png (width x height pixels), listed in a nav document.
 */
public final class TestEpubs {
	private TestEpubs() {
	}

	/**
	 * @param spreads itemref page-spread property of each page ("left", "right", "center" or null)
	 */
	public static File write(File file, boolean rtl, String[] spreads, int width, int height) throws IOException {
		// These builders collect one fragment per page inside the loop; they can only be written
		// out after it, because content.opf and nav.xhtml each enclose all pages.
		StringBuilder manifest = new StringBuilder();
		StringBuilder spine = new StringBuilder();
		StringBuilder nav = new StringBuilder();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		try {
			byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry entry = new ZipEntry("mimetype");
			// A STORED entry needs its size and CRC set before putNextEntry, otherwise
			// ZipOutputStream rejects it.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(mimetype);
			// The rootfile path must match the name content.opf is written under below.
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>"
					+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
					+ "</rootfiles></container>");
			// Index i names everything for a page: for i = 2 the ids are p2 and i2, and the hrefs
			// are text/p2.xhtml and images/p2.png.
			for (int i = 0; i < spreads.length; i++) {
				manifest.append("<item id=\"p").append(i).append("\" href=\"text/p").append(i)
						.append(".xhtml\" media-type=\"application/xhtml+xml\"/>")
						.append("<item id=\"i").append(i).append("\" href=\"images/p").append(i)
						.append(".png\" media-type=\"image/png\"/>");
				spine.append("<itemref idref=\"p").append(i).append('"');
				// With null no properties attribute is written; "right" gives
				// properties="page-spread-right".
				if (spreads[i] != null) {
					spine.append(" properties=\"page-spread-").append(spreads[i]).append('"');
				}
				spine.append("/>");
				nav.append("<li><a href=\"text/p").append(i).append(".xhtml\">Chapter ").append(i).append("</a></li>");
				// The img src is relative to OEBPS/text, so ../images resolves to
				// OEBPS/images/p{i}.png.
				put(zip, "OEBPS/text/p" + i + ".xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
						+ "<head><title>p</title></head><body><img src=\"../images/p" + i + ".png\"/></body></html>");
				// putNextEntry also closes the previous entry, so the open entry left by put needs
				// no explicit close.
				zip.putNextEntry(new ZipEntry("OEBPS/images/p" + i + ".png"));
				zip.write(png(width, height));
			}
			// The nav item is in the manifest but not in the spine, so only the page documents
			// count as pages; rtl adds the progression direction to the spine element.
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?>"
					+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
					+ "<metadata/><manifest>"
					+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
					+ manifest + "</manifest><spine" + (rtl ? " page-progression-direction=\"rtl\"" : "") + ">"
					+ spine + "</spine></package>");
			put(zip, "OEBPS/nav.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\""
					+ " xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>nav</title></head><body>"
					+ "<nav epub:type=\"toc\"><ol>" + nav + "</ol></nav></body></html>");
		} finally {
			zip.close();
		}
		return file;
	}

	/**
	 * Uses the default DEFLATED method and leaves the entry open; the caller must close the stream
	 * to finish the archive.
	 */
	public static void put(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A new TYPE_INT_RGB image has all pixels zero, so every page is a black PNG of the given
	 * size; non-positive sizes make BufferedImage throw.
	 */
	public static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
