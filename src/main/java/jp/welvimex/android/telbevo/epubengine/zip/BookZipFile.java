package jp.welvimex.android.telbevo.epubengine.zip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/**
 * ZIP archive reader working over a {@link RandomAccessFile}, so that a subclass such as the
 * DRM-decrypting DrmRandomAccessFile can supply the bytes. Only seek, read(byte[], int, int) and
 * length() of the file are used. The central directory is read on first use; every read seeks
 * first and holds the file's lock, so entry streams may be read from several threads.
 */
public class BookZipFile {
	private static final int LOCAL_HEADER_SIGNATURE = 0x04034b50;
	private static final int CENTRAL_HEADER_SIGNATURE = 0x02014b50;
	private static final int END_HEADER_SIGNATURE = 0x06054b50;
	private static final int END_HEADER_SIZE = 22;
	private static final int LOCAL_HEADER_SIZE = 30;
	private static final int CENTRAL_HEADER_SIZE = 46;
	private static final int MAX_COMMENT_SIZE = 0xFFFF;
	private static final int FLAG_UTF8 = 0x800;

	public static final int STORED = 0;
	public static final int DEFLATED = 8;

	private final RandomAccessFile mFile;
	/** Entries by name in central directory order; null until the directory has been read. */
	private Map<String, BookZipEntry> mEntries;

	public BookZipFile(RandomAccessFile file) {
		mFile = file;
	}

	/**
	 * @return every entry of the archive, in central directory order
	 * @throws ZipException the file is not a readable ZIP archive
	 * @throws IOException the file could not be read
	 */
	public Enumeration<? extends BookZipEntry> entries() throws IOException {
		return Collections.enumeration(new ArrayList<BookZipEntry>(loadEntries().values()));
	}

	/**
	 * @param name entry path inside the archive
	 * @return the entry, or null when there is none or the archive cannot be read
	 */
	public BookZipEntry getEntry(String name) {
		try {
			return loadEntries().get(name);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Opens the uncompressed data of an entry. Stored and deflated entries are supported.
	 */
	public InputStream getInputStream(BookZipEntry entry) throws IOException {
		byte[] header = new byte[LOCAL_HEADER_SIZE];
		readFully(entry.getLocalHeaderOffset(), header, 0, header.length);
		if (readInt(header, 0) != LOCAL_HEADER_SIGNATURE) {
			throw new ZipException("invalid local header: " + entry.getName());
		}
		long dataStart = entry.getLocalHeaderOffset() + LOCAL_HEADER_SIZE
				+ readShort(header, 26) + readShort(header, 28);
		InputStream raw = new RegionInputStream(dataStart, entry.getCompressedSize());
		switch (entry.getMethod()) {
			case STORED:
				return raw;
			case DEFLATED:
				return new EntryInflaterInputStream(raw, entry.getSize());
			default:
				raw.close();
				throw new ZipException("unsupported compression method " + entry.getMethod() + ": " + entry.getName());
		}
	}

	public void close() throws IOException {
		mFile.close();
	}

	private synchronized Map<String, BookZipEntry> loadEntries() throws IOException {
		if (mEntries != null) {
			return mEntries;
		}
		long fileLength = mFile.length();
		if (fileLength < END_HEADER_SIZE) {
			throw new ZipException("file too short for a zip archive");
		}
		// The end record sits within the last 22 + 65535 (comment) bytes; it is searched backwards.
		int tailLength = (int) Math.min(fileLength, END_HEADER_SIZE + MAX_COMMENT_SIZE);
		byte[] tail = new byte[tailLength];
		readFully(fileLength - tailLength, tail, 0, tailLength);
		int end = -1;
		for (int i = tailLength - END_HEADER_SIZE; i >= 0; i--) {
			if (readInt(tail, i) == END_HEADER_SIGNATURE) {
				end = i;
				break;
			}
		}
		if (end < 0) {
			throw new ZipException("end of central directory not found");
		}
		int count = readShort(tail, end + 10);
		long directorySize = readInt(tail, end + 12) & 0xFFFFFFFFL;
		long directoryOffset = readInt(tail, end + 16) & 0xFFFFFFFFL;
		if (count == 0xFFFF || directorySize == 0xFFFFFFFFL || directoryOffset == 0xFFFFFFFFL) {
			throw new ZipException("zip64 archives are not supported");
		}
		if (directoryOffset + directorySize > fileLength) {
			throw new ZipException("central directory out of range");
		}
		byte[] directory = new byte[(int) directorySize];
		readFully(directoryOffset, directory, 0, directory.length);

		Map<String, BookZipEntry> entries = new LinkedHashMap<String, BookZipEntry>();
		int p = 0;
		for (int i = 0; i < count; i++) {
			if (p + CENTRAL_HEADER_SIZE > directory.length || readInt(directory, p) != CENTRAL_HEADER_SIGNATURE) {
				throw new ZipException("invalid central directory entry " + i);
			}
			int flags = readShort(directory, p + 8);
			int method = readShort(directory, p + 10);
			long compressedSize = readInt(directory, p + 20) & 0xFFFFFFFFL;
			long size = readInt(directory, p + 24) & 0xFFFFFFFFL;
			int nameLength = readShort(directory, p + 28);
			int extraLength = readShort(directory, p + 30);
			int commentLength = readShort(directory, p + 32);
			long localHeaderOffset = readInt(directory, p + 42) & 0xFFFFFFFFL;
			if (p + CENTRAL_HEADER_SIZE + nameLength > directory.length) {
				throw new ZipException("invalid central directory entry " + i);
			}
			String name = decodeName(directory, p + CENTRAL_HEADER_SIZE, nameLength, (flags & FLAG_UTF8) != 0);
			entries.put(name, new BookZipEntry(name, method, compressedSize, size, localHeaderOffset));
			p += CENTRAL_HEADER_SIZE + nameLength + extraLength + commentLength;
		}
		mEntries = entries;
		return mEntries;
	}

	/**
	 * Names flagged as UTF-8 are decoded so; others are tried as UTF-8 and otherwise read as
	 * Shift_JIS (windows-31j), which Japanese archivers write.
	 */
	private static String decodeName(byte[] b, int off, int len, boolean utf8) {
		if (utf8) {
			return new String(b, off, len, StandardCharsets.UTF_8);
		}
		try {
			return StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(b, off, len)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, off, len, Charset.forName("windows-31j"));
		}
	}

	private void readFully(long position, byte[] b, int off, int len) throws IOException {
		int done = 0;
		while (done < len) {
			int n = read(position + done, b, off + done, len - done);
			if (n <= 0) {
				throw new EOFException("unexpected end of zip file");
			}
			done += n;
		}
	}

	private int read(long position, byte[] b, int off, int len) throws IOException {
		synchronized (mFile) {
			mFile.seek(position);
			return mFile.read(b, off, len);
		}
	}

	private static int readShort(byte[] b, int off) {
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
	}

	private static int readInt(byte[] b, int off) {
		return readShort(b, off) | (readShort(b, off + 2) << 16);
	}

	/**
	 * The stored bytes of one entry, read at their own position on every call.
	 */
	private class RegionInputStream extends InputStream {
		private long mPosition;
		private long mRemaining;

		RegionInputStream(long start, long length) {
			mPosition = start;
			mRemaining = length;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			int n = read(one, 0, 1);
			return n == 1 ? (one[0] & 0xFF) : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (mRemaining <= 0) {
				return -1;
			}
			if (len == 0) {
				return 0;
			}
			int n = BookZipFile.this.read(mPosition, b, off, (int) Math.min(len, mRemaining));
			if (n <= 0) {
				throw new EOFException("unexpected end of zip entry");
			}
			mPosition += n;
			mRemaining -= n;
			return n;
		}

		@Override
		public int available() {
			return (int) Math.min(Integer.MAX_VALUE, mRemaining);
		}
	}

	/**
	 * Inflates raw deflate data. Once the stored bytes are used up, one dummy byte is given to the
	 * inflater, which it may need to finish a raw (nowrap) stream.
	 */
	private static class EntryInflaterInputStream extends InflaterInputStream {
		private boolean mDummyGiven;
		private long mRemaining;
		private boolean mClosed;

		EntryInflaterInputStream(InputStream in, long size) {
			super(in, new Inflater(true), 4096);
			mRemaining = size;
		}

		@Override
		protected void fill() throws IOException {
			if (mDummyGiven) {
				throw new EOFException("unexpected end of deflated zip entry");
			}
			len = in.read(buf, 0, buf.length);
			if (len == -1) {
				buf[0] = 0;
				len = 1;
				mDummyGiven = true;
			}
			inf.setInput(buf, 0, len);
		}

		@Override
		public int read(byte[] b, int off, int length) throws IOException {
			int n = super.read(b, off, length);
			if (n > 0) {
				mRemaining -= n;
			}
			return n;
		}

		@Override
		public int available() throws IOException {
			if (mClosed || mRemaining <= 0) {
				return 0;
			}
			return (int) Math.min(Integer.MAX_VALUE, mRemaining);
		}

		@Override
		public void close() throws IOException {
			if (!mClosed) {
				mClosed = true;
				super.close();
				inf.end();
			}
		}
	}
}
