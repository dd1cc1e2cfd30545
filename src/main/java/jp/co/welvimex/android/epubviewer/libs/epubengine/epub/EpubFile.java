package jp.co.welvimex.android.epubviewer.libs.epubengine.epub;

import app.exception.DrmException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.welvimex.android.epubviewer.libs.util.LogUtil;
import jp.co.welvimex.android.epubviewer.libs.util.XmlUtil;

/**
 * An EPUB publication read from an {@link EpubSource}: the container (META-INF/container.xml),
 * the package document (manifest and spine), the pages in single and spread layout, and the
 * navigation (EPUB 3 nav document, or the EPUB 2 NCX).
 */
public class EpubFile {
	private static final String LOG_TAG = "EpubFile";

	private static final String CONTAINER_PATH = "META-INF/container.xml";
	private static final String ENCRYPTION_PATH = "META-INF/encryption.xml";
	private static final String MIMETYPE_PATH = "mimetype";
	private static final String EPUB_MIMETYPE = "application/epub+zip";
	private static final String OPF_MEDIA_TYPE = "application/oebps-package+xml";
	private static final String NCX_MEDIA_TYPE = "application/x-dtbncx+xml";
	private static final String OPS_NAMESPACE = "http://www.idpf.org/2007/ops";
	/** Font obfuscation algorithms (IDPF and Adobe); these leave the content readable. */
	private static final String[] FONT_OBFUSCATION_ALGORITHMS = {
			"http://www.idpf.org/2008/embedding", "http://ns.adobe.com/pdf/enc#RC" };

	private static final String SIDE_LEFT = "left";
	private static final String SIDE_RIGHT = "right";
	private static final String SIDE_CENTER = "center";

	/**
	 * A table of contents entry: the item it points at and its title.
	 */
	public static class NavPoint {
		public final Item item;
		public final String title;

		NavPoint(Item item, String title) {
			this.item = item;
			this.title = title;
		}

		@Override
		public String toString() {
			return "NavPoint(" + title + " -> " + item.getHref() + ")";
		}
	}

	private final EpubSource mSource;
	private final Map<String, Item> mItemsById = new LinkedHashMap<String, Item>();
	private final Map<String, Item> mItemsByHref = new HashMap<String, Item>();
	private final List<Page> mSinglePages = new ArrayList<Page>();
	private final List<Page> mSpreadPages = new ArrayList<Page>();
	private final Map<Item, Integer> mSingleIndexes = new IdentityHashMap<Item, Integer>();
	private int[] mSpreadIndexOfSingle;
	private final List<Integer> mFirstSingleOfSpread = new ArrayList<Integer>();
	private List<NavPoint> mNavMap = new ArrayList<NavPoint>();
	private boolean mRtl;
	/** The spine's toc attribute: manifest id of the NCX. */
	private String mTocId;

	/**
	 * Reads the publication.
	 *
	 * @param source the container's files
	 * @param packagePath path of the package document to read; null reads the one that
	 *            META-INF/container.xml names
	 * @throws OtherContentsException the file is not an EPUB (no container, another mimetype) or
	 *             has no pages
	 * @throws ParserException the container or the package document is malformed
	 * @throws FileNotFoundException the package document is not in the container
	 * @throws DrmException content files are encrypted
	 */
	public EpubFile(EpubSource source, String packagePath)
			throws ParserException, OtherContentsException, FileNotFoundException, DrmException {
		if (source == null) {
			throw new IllegalArgumentException("epub source is null");
		}
		mSource = source;

		checkMimetype();
		if (packagePath == null) {
			packagePath = readContainer();
		}
		checkEncryption();

		byte[] opf = source.getFileContents(packagePath);
		if (opf == null) {
			throw new FileNotFoundException("package document not found: " + packagePath);
		}
		List<String[]> spine = readPackage(opf, folderOf(packagePath));
		buildSinglePages(spine);
		buildSpreadPages(spine);

		try {
			mNavMap = readNavigation();
		} catch (Exception e) {
			// A broken table of contents leaves the book readable without one.
			LogUtil.w(LOG_TAG, "navigation could not be read", e);
			mNavMap = new ArrayList<NavPoint>();
		}
	}

	// ================================================================================
	// container
	// ================================================================================

	private void checkMimetype() throws OtherContentsException {
		if (!mSource.hasFile(MIMETYPE_PATH)) {
			return;
		}
		byte[] mimetype = mSource.getFileContents(MIMETYPE_PATH);
		String value = mimetype == null ? "" : new String(mimetype, StandardCharsets.US_ASCII).trim();
		if (!EPUB_MIMETYPE.equals(value)) {
			throw new OtherContentsException("not an epub: mimetype " + value);
		}
	}

	private String readContainer() throws OtherContentsException, ParserException {
		byte[] container = mSource.getFileContents(CONTAINER_PATH);
		if (container == null) {
			throw new OtherContentsException("not an epub: " + CONTAINER_PATH + " not found");
		}
		String fallback = null;
		try {
			XmlPullParser xpp = XmlUtil.newPullParser(container);
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event == XmlPullParser.START_TAG && "rootfile".equals(xpp.getName())) {
					String path = xpp.getAttributeValue(null, "full-path");
					if (path == null || path.length() == 0) {
						continue;
					}
					if (OPF_MEDIA_TYPE.equals(xpp.getAttributeValue(null, "media-type"))) {
						return decodePath(path);
					}
					if (fallback == null) {
						fallback = decodePath(path);
					}
				}
			}
		} catch (XmlPullParserException e) {
			throw new ParserException("container.xml is malformed", e);
		} catch (IOException e) {
			throw new ParserException("container.xml could not be read", e);
		}
		if (fallback == null) {
			throw new ParserException("container.xml names no package document");
		}
		return fallback;
	}

	private void checkEncryption() throws ParserException, DrmException {
		if (!mSource.hasFile(ENCRYPTION_PATH)) {
			return;
		}
		byte[] encryption = mSource.getFileContents(ENCRYPTION_PATH);
		if (encryption == null) {
			return;
		}
		try {
			XmlPullParser xpp = XmlUtil.newPullParser(encryption);
			String algorithm = null;
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event == XmlPullParser.START_TAG) {
					if ("EncryptedData".equals(xpp.getName())) {
						algorithm = null;
					} else if ("EncryptionMethod".equals(xpp.getName())) {
						algorithm = xpp.getAttributeValue(null, "Algorithm");
					} else if ("CipherReference".equals(xpp.getName()) && !isFontObfuscation(algorithm)) {
						throw new DrmException("encrypted content: " + xpp.getAttributeValue(null, "URI"));
					}
				}
			}
		} catch (XmlPullParserException e) {
			throw new ParserException("encryption.xml is malformed", e);
		} catch (IOException e) {
			throw new ParserException("encryption.xml could not be read", e);
		}
	}

	private static boolean isFontObfuscation(String algorithm) {
		for (String a : FONT_OBFUSCATION_ALGORITHMS) {
			if (a.equals(algorithm)) {
				return true;
			}
		}
		return false;
	}

	// ================================================================================
	// package document
	// ================================================================================

	/**
	 * Reads the manifest and the spine.
	 *
	 * @return the spine's itemrefs as {idref, linear, properties}
	 */
	private List<String[]> readPackage(byte[] opf, String folder) throws ParserException {
		List<String[]> spine = new ArrayList<String[]>();
		boolean hasPackage = false;
		boolean hasSpine = false;
		try {
			XmlPullParser xpp = XmlUtil.newPullParser(opf);
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = xpp.getName();
				if ("package".equals(name)) {
					hasPackage = true;
				} else if ("item".equals(name)) {
					String id = xpp.getAttributeValue(null, "id");
					String href = xpp.getAttributeValue(null, "href");
					if (id == null || href == null) {
						throw new ParserException("manifest item without id or href");
					}
					Item item = new Item(id, resolve(folder, href), xpp.getAttributeValue(null, "media-type"),
							xpp.getAttributeValue(null, "properties"), xpp.getAttributeValue(null, "fallback"));
					mItemsById.put(id, item);
					mItemsByHref.put(item.getHref(), item);
				} else if ("spine".equals(name)) {
					hasSpine = true;
					mRtl = "rtl".equals(xpp.getAttributeValue(null, "page-progression-direction"));
					mTocId = xpp.getAttributeValue(null, "toc");
				} else if ("itemref".equals(name)) {
					spine.add(new String[] { xpp.getAttributeValue(null, "idref"),
							xpp.getAttributeValue(null, "linear"), xpp.getAttributeValue(null, "properties") });
				}
			}
		} catch (XmlPullParserException e) {
			throw new ParserException("package document is malformed", e);
		} catch (IOException e) {
			throw new ParserException("package document could not be read", e);
		}
		if (!hasPackage || !hasSpine) {
			throw new ParserException("package document has no " + (hasPackage ? "spine" : "package element"));
		}
		for (String[] itemref : spine) {
			if (itemref[0] == null || !mItemsById.containsKey(itemref[0])) {
				throw new ParserException("spine refers to an unknown item: " + itemref[0]);
			}
		}
		linkFallbacks();
		return spine;
	}

	/**
	 * Links each item to its fallback; a chain that loops back is cut where it would repeat.
	 */
	private void linkFallbacks() {
		for (Item item : mItemsById.values()) {
			Item fallback = item.getFallbackId() == null ? null : mItemsById.get(item.getFallbackId());
			for (Item f = fallback; f != null; f = f.getFallback()) {
				if (f == item) {
					fallback = null;
					break;
				}
			}
			item.setFallback(fallback);
		}
	}

	private void buildSinglePages(List<String[]> spine) throws OtherContentsException {
		for (String[] itemref : spine) {
			if ("no".equals(itemref[1])) {
				continue;
			}
			Item item = mItemsById.get(itemref[0]);
			mSingleIndexes.put(item, mSinglePages.size());
			mSinglePages.add(new Page(item));
		}
		if (mSinglePages.isEmpty()) {
			throw new OtherContentsException("the spine has no pages");
		}
	}

	/**
	 * Pairs the pages into spreads by their page-spread-left/right/center properties. A spread
	 * begins on the right in right-to-left books and on the left otherwise; a page without a
	 * property takes the next free side, and a page that cannot be paired stands alone on its
	 * side.
	 */
	private void buildSpreadPages(List<String[]> spine) throws OtherContentsException {
		final String first = mRtl ? SIDE_RIGHT : SIDE_LEFT;
		final String second = mRtl ? SIDE_LEFT : SIDE_RIGHT;
		mSpreadIndexOfSingle = new int[mSinglePages.size()];

		List<String> sides = new ArrayList<String>();
		for (String[] itemref : spine) {
			if (!"no".equals(itemref[1])) {
				sides.add(spreadSide(itemref[2]));
			}
		}

		int pending = -1;
		for (int i = 0; i < mSinglePages.size(); i++) {
			String side = sides.get(i);
			if (SIDE_CENTER.equals(side)) {
				if (pending >= 0) {
					addHalfSpread(pending, first);
					pending = -1;
				}
				addSpread(new Page(singleItem(i)), i, i);
				continue;
			}
			if (side == null) {
				side = pending < 0 ? first : second;
			}
			if (pending >= 0) {
				if (side.equals(second)) {
					Item a = singleItem(pending);
					Item b = singleItem(i);
					addSpread(mRtl ? new Page(b, a) : new Page(a, b), pending, i);
					pending = -1;
					continue;
				}
				addHalfSpread(pending, first);
				pending = -1;
			}
			if (side.equals(first)) {
				pending = i;
			} else {
				addHalfSpread(i, side);
			}
		}
		if (pending >= 0) {
			addHalfSpread(pending, first);
		}
	}

	private Item singleItem(int singleIndex) {
		return mSinglePages.get(singleIndex).getSingleItem();
	}

	private void addHalfSpread(int singleIndex, String side) throws OtherContentsException {
		Item item = singleItem(singleIndex);
		addSpread(SIDE_LEFT.equals(side) ? new Page(item, null) : new Page(null, item), singleIndex, singleIndex);
	}

	private void addSpread(Page page, int fromSingle, int toSingle) {
		int spreadIndex = mSpreadPages.size();
		mSpreadPages.add(page);
		mFirstSingleOfSpread.add(fromSingle);
		for (int i = fromSingle; i <= toSingle; i++) {
			mSpreadIndexOfSingle[i] = spreadIndex;
		}
	}

	private static String spreadSide(String properties) {
		if (properties == null) {
			return null;
		}
		for (String p : properties.trim().split("\\s+")) {
			if (p.equals("page-spread-left") || p.equals("rendition:page-spread-left")) {
				return SIDE_LEFT;
			} else if (p.equals("page-spread-right") || p.equals("rendition:page-spread-right")) {
				return SIDE_RIGHT;
			} else if (p.equals("page-spread-center") || p.equals("rendition:page-spread-center")) {
				return SIDE_CENTER;
			}
		}
		return null;
	}

	// ================================================================================
	// navigation
	// ================================================================================

	private List<NavPoint> readNavigation() throws XmlPullParserException, IOException {
		for (Item item : mItemsById.values()) {
			if (item.hasProperty("nav")) {
				List<NavPoint> nav = readNavDocument(item);
				if (!nav.isEmpty()) {
					return nav;
				}
			}
		}
		Item ncx = mTocId == null ? null : mItemsById.get(mTocId);
		if (ncx == null) {
			for (Item item : mItemsById.values()) {
				if (NCX_MEDIA_TYPE.equals(item.getMediaType())) {
					ncx = item;
					break;
				}
			}
		}
		if (ncx != null) {
			return readNcx(ncx);
		}
		return new ArrayList<NavPoint>();
	}

	/**
	 * EPUB 3: the links of the nav element whose epub:type is "toc", in document order.
	 */
	private List<NavPoint> readNavDocument(Item navItem) throws XmlPullParserException, IOException {
		List<NavPoint> result = new ArrayList<NavPoint>();
		byte[] contents = mSource.getFileContents(navItem.getHref());
		if (contents == null) {
			return result;
		}
		String folder = folderOf(navItem.getHref());
		XmlPullParser xpp = XmlUtil.newPullParser(contents);
		int tocDepth = -1;
		String href = null;
		StringBuilder title = null;
		for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
			if (event == XmlPullParser.START_TAG) {
				if (tocDepth < 0 && "nav".equals(xpp.getName()) && hasToken(xpp.getAttributeValue(OPS_NAMESPACE, "type"), "toc")) {
					tocDepth = xpp.getDepth();
				} else if (tocDepth >= 0 && "a".equals(xpp.getName())) {
					href = xpp.getAttributeValue(null, "href");
					title = new StringBuilder();
				}
			} else if (event == XmlPullParser.TEXT) {
				if (title != null) {
					title.append(xpp.getText());
				}
			} else if (event == XmlPullParser.END_TAG) {
				if (title != null && "a".equals(xpp.getName())) {
					addNavPoint(result, folder, href, title.toString());
					title = null;
				} else if (tocDepth >= 0 && xpp.getDepth() == tocDepth && "nav".equals(xpp.getName())) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * EPUB 2: every navPoint's label and content, depth first.
	 */
	private List<NavPoint> readNcx(Item ncxItem) throws XmlPullParserException, IOException {
		List<NavPoint> result = new ArrayList<NavPoint>();
		byte[] contents = mSource.getFileContents(ncxItem.getHref());
		if (contents == null) {
			return result;
		}
		String folder = folderOf(ncxItem.getHref());
		XmlPullParser xpp = XmlUtil.newPullParser(contents);
		List<StringBuilder> labels = new ArrayList<StringBuilder>();
		boolean inLabelText = false;
		for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = xpp.getName();
				if ("navPoint".equals(name)) {
					labels.add(new StringBuilder());
				} else if ("text".equals(name) && !labels.isEmpty()) {
					inLabelText = true;
				} else if ("content".equals(name) && !labels.isEmpty()) {
					addNavPoint(result, folder, xpp.getAttributeValue(null, "src"),
							labels.get(labels.size() - 1).toString());
				}
			} else if (event == XmlPullParser.TEXT) {
				if (inLabelText) {
					labels.get(labels.size() - 1).append(xpp.getText());
				}
			} else if (event == XmlPullParser.END_TAG) {
				if ("text".equals(xpp.getName())) {
					inLabelText = false;
				} else if ("navPoint".equals(xpp.getName()) && !labels.isEmpty()) {
					labels.remove(labels.size() - 1);
				}
			}
		}
		return result;
	}

	private void addNavPoint(List<NavPoint> navMap, String folder, String href, String title) {
		if (href == null || href.length() == 0) {
			return;
		}
		Item item = mItemsByHref.get(resolve(folder, href));
		// Only points at pages of the book are kept, so every entry can be jumped to.
		if (item == null || !mSingleIndexes.containsKey(item)) {
			return;
		}
		navMap.add(new NavPoint(item, title.replaceAll("\\s+", " ").trim()));
	}

	private static boolean hasToken(String value, String token) {
		if (value == null) {
			return false;
		}
		for (String t : value.trim().split("\\s+")) {
			if (t.equals(token)) {
				return true;
			}
		}
		return false;
	}

	// ================================================================================
	// paths
	// ================================================================================

	private static String folderOf(String path) {
		int slash = path.lastIndexOf('/');
		return slash < 0 ? "" : path.substring(0, slash);
	}

	/**
	 * Resolves a relative URL of a document in folder to a path inside the container: the
	 * fragment is dropped, %-escapes decoded and "." / ".." segments applied.
	 */
	static String resolve(String folder, String href) {
		int hash = href.indexOf('#');
		if (hash >= 0) {
			href = href.substring(0, hash);
		}
		href = decodePath(href);
		List<String> segments = new ArrayList<String>();
		if (!href.startsWith("/") && folder.length() > 0) {
			Collections.addAll(segments, folder.split("/"));
		}
		for (String s : href.split("/")) {
			if (s.length() == 0 || s.equals(".")) {
				continue;
			} else if (s.equals("..")) {
				if (!segments.isEmpty()) {
					segments.remove(segments.size() - 1);
				}
			} else {
				segments.add(s);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String s : segments) {
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(s);
		}
		return sb.toString();
	}

	private static String decodePath(String path) {
		if (path.indexOf('%') < 0) {
			return path;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '%' && i + 2 < path.length()) {
				try {
					out.write(Integer.parseInt(path.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				} catch (NumberFormatException e) {
					// not an escape: kept as it is
				}
			}
			byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
			out.write(b, 0, b.length);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	// ================================================================================
	// public API
	// ================================================================================

	/**
	 * @return true when the spine's page-progression-direction is rtl
	 */
	public boolean isRTL() {
		return mRtl;
	}

	/**
	 * @return the pages one by one, in reading order
	 */
	public List<Page> getSinglePages() {
		return Collections.unmodifiableList(mSinglePages);
	}

	/**
	 * @return the pages paired into spreads, in reading order
	 */
	public List<Page> getSpreadPages() {
		return Collections.unmodifiableList(mSpreadPages);
	}

	/**
	 * @return the single-page index of the item, or -1 when it is not a page
	 */
	public int getSingleIndex(Item item) {
		Integer index = mSingleIndexes.get(item);
		return index == null ? -1 : index;
	}

	/**
	 * @return the index of the spread that holds the single page; indexes out of range are
	 *         clamped to the first or last spread
	 */
	public int getSpreadIndexFromSingleIndex(int singleIndex) {
		if (singleIndex < 0) {
			return 0;
		}
		if (singleIndex >= mSpreadIndexOfSingle.length) {
			return mSpreadPages.size() - 1;
		}
		return mSpreadIndexOfSingle[singleIndex];
	}

	/**
	 * @return the first (lowest) single-page index of the spread; indexes out of range are clamped
	 */
	public int getSingleIndexFromSpreadIndex(int spreadIndex) {
		if (spreadIndex < 0) {
			return 0;
		}
		if (spreadIndex >= mFirstSingleOfSpread.size()) {
			return mSinglePages.size() - 1;
		}
		return mFirstSingleOfSpread.get(spreadIndex);
	}

	/**
	 * @return the table of contents; empty when the book has none
	 */
	public List<NavPoint> getNavMap() {
		return mNavMap;
	}

	/**
	 * @return the whole file at the path inside the container, or null
	 */
	public byte[] get(String href) {
		return mSource.getFileContents(href);
	}

	/**
	 * @return a stream over the file at the path inside the container, or null
	 */
	public InputStream getInputStream(String path) {
		return mSource.getInputStream(path);
	}
}
