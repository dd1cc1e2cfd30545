/*
 * Checks the shared utilities the store, download and viewer code use: API encryption and the
 * token before its delimiter, zip extraction and entries that resolve outside the destination, the
 * Tokyo-time period check, and JSON and XML conversion into maps. A TemporaryFolder rule gives
 * each test its own directory. The zip helper builds archives in that directory.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.exception.ExtractException;

/** The foundation's rules that the store, download and viewer jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FoundationRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments come in pairs of entry name and text, so an odd count throws on the missing text.
     * try-with-resources closes the stream, which finishes the archive, before the file is
     * returned.
     */
    private File zip(String... namesAndTexts) throws Exception {
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void apiTokenEncryptedWithTheApiKeyDecryptsToTheTokenBeforeTheDelimiter() throws Exception {
        // encryptApiParam returns ASCII bytes. decryptApiToken keeps only the part before "|",
        // here "token-42".
        byte[] encrypted = CryptoUtils.encryptApiParam("token-42|shelf-7");
        assertEquals("token-42", AesCrypto.decryptApiToken(new String(encrypted, StandardCharsets.US_ASCII)));

        // The key is read from the resource bundle and trimmed before its bytes are taken.
        byte[] key = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources")
                .getString("APIAESKey").trim().getBytes();
        // The round trip uses non-ASCII text, so it shows the bytes come back unchanged through
        // Base64 and AES.
        byte[] plain = "本棚".getBytes(StandardCharsets.UTF_8);
        assertEquals("本棚", new String(AesCrypto.decryptBase64(CryptoUtils.encryptApiBytes(plain, key), key),
                StandardCharsets.UTF_8));
    }

    @Test
    public void tokenWithoutDelimiterGivesNoToken() throws Exception {
        byte[] encrypted = CryptoUtils.encryptApiParam("no-delimiter");
        // Without the delimiter no token is returned.
        assertNull(AesCrypto.decryptApiToken(new String(encrypted, StandardCharsets.US_ASCII)));
    }

    @Test
    public void unzipWritesEntriesAndDropsTheTopFolderWhenAsked() throws Exception {
        File dest = new File(tmp.getRoot(), "book");
        // With false, each entry keeps its full path below the destination.
        ZipExtractor.unzip(dest.getPath(), zip("OEBPS/text/p1.xhtml", "<p/>", "mimetype", "epub").getPath(), false);
        assertEquals("<p/>", new String(Files.readAllBytes(new File(dest, "OEBPS/text/p1.xhtml").toPath()), StandardCharsets.UTF_8));

        File flat = new File(tmp.getRoot(), "flat");
        // With true, the top folder is dropped, so the file lands at text/p1.xhtml.
        ZipExtractor.unzip(flat.getPath(), zip("OEBPS/text/p1.xhtml", "<p/>").getPath(), true);
        assertTrue(new File(flat, "text/p1.xhtml").isFile());
    }

    @Test
    public void unzipRefusesEntriesThatLeaveTheDestination() throws Exception {
        File dest = new File(tmp.getRoot(), "dest");
        // The first name points to the parent folder. The second points to a sibling, dest2, whose
        // path begins with the destination's name, so the containment check must compare whole
        // path components.
        for (String evil : new String[]{"../evil.txt", "../dest2/evil.txt"}) {
            try {
                ZipExtractor.unzip(dest.getPath(), zip(evil, "x").getPath(), false);
                fail("extracted " + evil);
            } catch (ExtractException expected) {
                // refused
            }
        }
        // No file may be left outside the destination after the refusal.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "dest2/evil.txt").exists());
    }

    @Test
    public void periodCheckUsesTokyoTimeAndTreatsUnreadableBoundsAsOpen() {
        // Both bounds are formatted in Tokyo time, one hour either side of now.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String past = f.format(new Date(System.currentTimeMillis() - 3600_000L));
        String future = f.format(new Date(System.currentTimeMillis() + 3600_000L));

        // Past to future is inside the period. A start still in the future with no end is outside,
        // as is a null start with an end already past.
        assertTrue(DateUtil.isWithinPeriod(past, future));
        assertFalse(DateUtil.isWithinPeriod(future, null));
        assertFalse(DateUtil.isWithinPeriod(null, past));
        // A period that starts and ends at the same past moment is already over.
        assertFalse(DateUtil.isWithinPeriod(past, past));
        // An unreadable start and an empty end are treated as open, as are two null bounds.
        assertTrue(DateUtil.isWithinPeriod("not a date", ""));
        assertTrue(DateUtil.isWithinPeriod(null, null));
    }

    @Test
    public void storeEnvelopeGivesItsDataWithValuesAsText() {
        // The "data" object is unwrapped from the envelope. Numbers come back as text, null as "",
        // and nested maps and lists keep their shape.
        HashMap data = JsonUtils.parseOrNull(
                "{\"data\":{\"result_cd\":0,\"message\":null,\"result\":{\"list\":[{\"vol_no\":3}]}}}", "data");
        assertEquals("0", data.get("result_cd"));
        assertEquals("", data.get("message"));
        ArrayList list = (ArrayList) ((HashMap) data.get("result")).get("list");
        assertEquals("3", ((HashMap) list.get(0)).get("vol_no"));

        // Input that cannot be parsed gives null.
        assertNull(JsonUtils.parseOrNull("{not json", "data"));
    }

    @Test
    public void xmlBecomesMapsWithCollectionPartsAsLists() throws Exception {
        // Naming "item" makes the repeated children a list, so items holds 2 entries. The empty
        // element reads as "".
        String xml = "<value><rev>12</rev><items><item><id>a</id></item><item><id>b</id></item></items><empty/></value>";
        HashMap map = XmlMapUtil.parseXmlToMap(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                new String[]{"item"});
        assertEquals("12", map.get("rev"));
        assertEquals("", map.get("empty"));
        Object items = map.get("items");
        assertTrue(String.valueOf(items), items instanceof ArrayList);
        assertEquals(2, ((ArrayList) items).size());

        // Malformed XML gives null.
        assertNull(XmlMapUtil.parseXmlToMap(new ByteArrayInputStream("<broken>".getBytes(StandardCharsets.UTF_8)),
                new String[]{"item"}));
    }
}
