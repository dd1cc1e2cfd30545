/*
 * Builds XmlPull parsers over a byte array or a stream, and turns a missing document into an
 * XmlPullParserException so callers handle it like any parse failure.
 */
package jp.co.welvimex.android.epubviewer.libs.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Namespace-aware pull parsers for the EPUB's XML documents; the encoding is taken from the
 * document itself.
 */
public final class XmlUtil {
	private XmlUtil() {
	}

	public static XmlPullParser newPullParser(byte[] contents) throws XmlPullParserException {
		if (contents == null) {
			throw new XmlPullParserException("no document");
		}
		// The array is wrapped, not copied, so it must not change while the parser reads it.
		return newPullParser(new ByteArrayInputStream(contents));
	}

	public static XmlPullParser newPullParser(InputStream in) throws XmlPullParserException {
		if (in == null) {
			throw new XmlPullParserException("no document");
		}
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		// Nothing is read yet; the stream stays open and the caller closes it once parsing is
		// done.
		parser.setInput(in, null);
		return parser;
	}
}
