/*
 * Turns an XML stream into nested HashMaps. parseXmlToMap sets up a DOM parser with external
 * entity loading switched off, parses the stream and passes the root element to fillXmlMap.
 * fillXmlMap walks the child elements recursively and maps each name to a string, to a nested map,
 * or, for names listed in collectionParts, to an ArrayList of maps. The root element's own name
 * never becomes a key; the returned map holds its children. unescapeStream is a separate step that
 * turns entity text in a stream back into characters. Parse failures give null instead of an
 * exception.
 */
package app.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XMLマップ関連共通Utilクラス
 */
public abstract class XmlMapUtil {

    /**
     * XMLマップデータ作成実処理
     *
     * @param doc Element
     * @param xmlMap マップ用
     * @param parentMap 親要素のマップ用
     * @param collectionParts コレクション対象のエレメント名リスト
     */
    private static void fillXmlMap(Element doc, HashMap xmlMap,
                                   HashMap parentMap, String[] collectionParts) {

        // 引数チェック
        if ( xmlMap == null || doc == null
                || !doc.hasChildNodes()) {
            // Returns early for a null map, a null element or an element with no children. Only
            // element children are mapped; text, comment and other nodes are skipped by the check
            // below.
            return;
        }

        // parentMap is null at the top level and inside each collection item. Falling back to
        // xmlMap gives collection lists directly under such an element a map to be stored in.
        if (parentMap == null) {
            parentMap = xmlMap;
        }

        // 子ノード群を取得
        NodeList childNodes = doc.getChildNodes();

        int childNodesCnt = childNodes.getLength();
        for (int i = 0; i < childNodesCnt; i++) {

            Node node = childNodes.item(i);
            String nodeName = node.getNodeName();

            // 処理対象のノード種別チェック
            // 　(Node.TEXT_NODE等は対象外)
            // 処理対象：Node.ELEMENT_NODE
            if (Node.ELEMENT_NODE != node.getNodeType()) {
                // 以降の処理はNode.ELEMENT_NODEのみ処理対象とする
                continue;
            }

            // 子要素数を取得
            int elemCnt = node.getChildNodes().getLength();
            // A collection list is stored in parentMap under the parent element's name, which
            // replaces the nested map made for that parent. Example: <root><list> <item>..</item>
            // <item>..</item></list></root> with {"item"} first maps "list" to a map, then
            // replaces it in the root map with a list of two item maps.
            if (containsName(collectionParts, nodeName)) {
                // Collectionの場合
                String parentNodeName = node.getParentNode().getNodeName();
                Object obj = parentMap.get(parentNodeName);
                if (obj instanceof ArrayList) {
                    // Elementがすでに存在する場合
                    ArrayList list = (ArrayList) obj;
                    // xmlMap is pointed at the new item map, and the recursion starts with a null
                    // parentMap, so the item's children fill that map.
                    xmlMap = new HashMap();
                    list.add(xmlMap);
                } else {
                    // Elementが存在しない場合

                    // 親要素から一旦削除
                    parentMap.remove(obj);

                    ArrayList arrayList = new ArrayList();
                    parentMap.put(parentNodeName, arrayList);
                    xmlMap = new HashMap();
                    arrayList.add(xmlMap);
                }
                // マップ作成
                fillXmlMap((Element) node, xmlMap, null, collectionParts);
            } else {
                // elemCnt counts all child nodes, including whitespace text, so an indented
                // element always lands in the multi-child branch.
                if (elemCnt == 0) {
                    // 子要素が無い場合（NodeValue自体無し）
                    // → 空の文字列を設定
                    xmlMap.put(nodeName, "");
                } else {
                    // A single text child stores its text. A single element child that has
                    // children of its own gets a nested map. Any other single child stores its
                    // node value as returned, so <a><b/></a> puts null under "a".
                    if (1 == elemCnt) {
                        // 子要素が1つのみの場合
                        // 　[例]<name>テスト　太郎</name> ※<xxx>null</xxx>もこれに該当する

                        // NodeValue取得
                        String nodeValue = node.getFirstChild()
                                .getNodeValue();
                        if (nodeValue == null
                                && node.getFirstChild().getChildNodes()
                                .getLength() > 0) {
                            // 自己参照要素を格納するための新規マップを作成
                            HashMap newMap = new HashMap();
                            xmlMap.put(nodeName, newMap);
                            // The current map is passed as parentMap so that a collection element
                            // found one level down can replace this entry with its list.
                            fillXmlMap((Element) node, newMap,
                                    xmlMap, collectionParts);
                        } else {
                            // （自己参照要素ではない）
                            xmlMap.put(nodeName, nodeValue);
                        }
                    } else {
                        // 子要素が複数の場合
                        // 　or ネストした要素が存在する場合
                        // 　[例]<name>テスト<ruby><rb>太郎</rb><rp></rp>
                        // <rt></rt></ruby></name>

                        // 先頭の子ノード種別チェック
                        NodeList childSubNodes = node.getChildNodes();
                        // Several children, the first of them text, and no element among them are
                        // joined in order. For example, a<![CDATA[b]]>c gives "abc". Any element
                        // child, such as indented nested tags, leads to a nested map instead.
                        if (Node.TEXT_NODE == childSubNodes.item(0).getNodeType()
                                && !hasElementChild(childSubNodes)) {
                            // テキスト要素の場合
                            String all = "";
                            for (int subCnt = 0; subCnt < elemCnt; subCnt++) {
                                Node subNode = childSubNodes.item(subCnt);
                                all = all + subNode.getNodeValue();
                            }
                            xmlMap.put(nodeName, all);
                        } else {
                            // 自己参照要素を格納するための新規マップを作成
                            HashMap newMap = new HashMap();
                            xmlMap.put(nodeName, newMap);
                            fillXmlMap((Element) node, newMap,
                                    xmlMap, collectionParts);
                        }
                    }
                }

            }
        }
    }

    /**
     * Scans every node in the list and returns true at the first element node; an empty list gives
     * false.
     */
    private static boolean hasElementChild(NodeList nodes) {
        for (int i = 0; i < nodes.getLength(); i++) {
            if (Node.ELEMENT_NODE == nodes.item(i).getNodeType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * コレクション対象のElement名配列に含まれているか判定
     *
     * @param collectionParts コレクション対象のElement名配列
     * @param target 対象のElement名
     * @return true：含まれている false：含まれていない
     */
    private static boolean containsName(String[] collectionParts,
                                        String target) {

        // A linear search with exact, case-sensitive matching. collectionParts must not be null,
        // because the for-each over a null array throws NullPointerException.
        boolean ret = false;

        for (String eleName : collectionParts) {
            if (eleName.equals(target)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * 引数のストリームをエスケープ解除する
     *
     * @param is 変換対象ストリーム
     * @param forceUnescape trueの場合はエスケープ解除を行わない
     * @return エスケープ解除後のストリーム
     */
    public static InputStream unescapeStream(InputStream is,
                                             boolean forceUnescape) {
        // A true forceUnescape copies the text unchanged; only false replaces the five entities,
        // for example "&lt;b&gt;" becomes "<b>". readLine drops line terminators, so the lines are
        // joined without separators. Reading and the final getBytes both use the platform default
        // charset. An IOException is printed, and the text read so far is returned.
        StringBuffer sb = new StringBuffer();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {
            String line = br.readLine();
            while (line != null) {
                if (!forceUnescape) {
                    // "&amp;" is replaced after "&lt;" and "&gt;", so "&amp;lt;" becomes "&lt;",
                    // not "<".
                    line = line.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
                            .replaceAll("&apos;", "'")
                            .replaceAll("&quot;", "\"")
                            .replaceAll("&amp;", "&");
                }
                sb.append(line);
                line = br.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new ByteArrayInputStream(sb.toString().getBytes());
    }

    /**
     * XMLをHashMapに取り込む (<name /> の様な要素については、nameに"空のべた文字列"("")が格納される)<br>
     *
     * @param in 対象のストリーム
     * @param collectionParts コレクションとして扱うエレメント名の配列
     * @return 取り込みデータ（失敗時はnull）
     */
    public static HashMap parseXmlToMap(final InputStream in, final String[] collectionParts) {
        // A null stream returns null without creating a parser.
        if (null == in) {
            return null;
        }
        HashMap hashMap = null;
        HashMap xmlMap = new HashMap();

        try {
            // ドキュメントビルダーファクトリを生成
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // 外部エンティティを読み込まない
            try {
                // Each setFeature stops external entities or an external DTD from being read. A
                // parser that rejects a feature throws ParserConfigurationException, and parsing
                // then goes on with that parser's defaults.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                // 未対応の実装ではそのまま続行する
            }

            // ドキュメントビルダーを生成
            DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
            // パースを実行
            Document document = documentBuilder.parse(in);
            Element doc = document.getDocumentElement();
            // hashMap is assigned only after fillXmlMap returns, so an exception from parsing or
            // mapping leaves the result null. Only exceptions other than IOException and
            // SAXException are logged.
            fillXmlMap(doc, xmlMap, null, collectionParts);
            hashMap = xmlMap;
        } catch (IOException e) {
            // 読み込みに失敗した場合はnullを返す
        } catch (SAXException e) {
            // パースに失敗した場合はnullを返す
        } catch (Exception ex) {
            LogUtil2.logExceptionDetail(ex);
        }
        return hashMap;
    }
}
