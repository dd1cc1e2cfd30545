/*
 * Checks BookZipFile against files written with java.util.zip. One file is a real archive with a
 * stored entry, whose size and CRC are set beforehand, a deflated entry with a non-ASCII name, and
 * an archive comment at the end. The other is plain text. Entries are listed, looked up by name,
 * and read back through readAll, which copies a stream in 100-byte chunks until read returns -1
 * and then closes it.
 */
package jp.welvimex.android.telbevo.epubengine.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class BookZipFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsStoredAndDeflatedEntriesFromTheCentralDirectory() throws Exception {
		byte[] stored = "stored bytes".getBytes(StandardCharsets.UTF_8);
		// 500 copies of an 11-byte string give 5500 bytes of repeated text, so this entry is
		// written with real compression.
		byte[] deflated = String.join("", Collections.nCopies(500, "deflate me ")).getBytes(StandardCharsets.UTF_8);
		File file = tmp.newFile("a.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		ZipEntry entry = new ZipEntry("mimetype");
		// A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
		// throws.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(stored.length);
		CRC32 crc = new CRC32();
		crc.update(stored);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(stored);
		// ZipOutputStream writes entry names as UTF-8, so reading this name back checks how the
		// reader decodes names.
		zip.putNextEntry(new ZipEntry("OEBPS/日本語.txt"));
		zip.write(deflated);
		// The comment follows the end of central directory record, so that record is not in the
		// file's last 22 bytes and has to be searched for.
		zip.setComment("a comment after the directory");
		zip.close();

		BookZipFile zipFile = new BookZipFile(new RandomAccessFile(file, "r"));
		List<String> names = new ArrayList<String>();
		for (BookZipEntry e : Collections.list(zipFile.entries())) {
			names.add(e.getName());
		}
		// Entries come back in the order they were written.
		assertEquals(List.of("mimetype", "OEBPS/日本語.txt"), names);
		BookZipEntry big = zipFile.getEntry("OEBPS/日本語.txt");
		// getSize gives the uncompressed length, 5500, and not the compressed one.
		assertEquals(deflated.length, big.getSize());
		assertArrayEquals(stored, readAll(zipFile.getInputStream(zipFile.getEntry("mimetype"))));
		assertArrayEquals(deflated, readAll(zipFile.getInputStream(big)));
		// A name that is not in the archive gives null rather than an exception.
		assertNull(zipFile.getEntry("missing"));
		zipFile.close();
	}

	@Test
	public void fileThatIsNoZipHasNoEntries() throws Exception {
		File file = tmp.newFile("not.zip");
		FileOutputStream out = new FileOutputStream(file);
		out.write("plain text, not an archive".getBytes(StandardCharsets.UTF_8));
		out.close();

		BookZipFile zipFile = new BookZipFile(new RandomAccessFile(file, "r"));
		// On a file with no zip directory, a lookup by name gives null, while listing the entries
		// throws ZipException.
		assertNull(zipFile.getEntry("META-INF/container.xml"));
		try {
			zipFile.entries();
			fail();
		} catch (ZipException expected) {
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[100];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
