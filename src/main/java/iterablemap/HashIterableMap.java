package iterablemap;

import java.util.HashMap;
import java.util.Map;

/**
 * 挿入順の主キーで管理しつつ HashMap で高速に検索する拡張マップ。
 *
 * <p><strong>[ja]</strong>：主キーを挿入順に保持しつつ HashMap で高速検索を行う実装です。</p>
 *
 * @param <K> キー型
 * @param <VK> 値の型
 */
public class HashIterableMap<K, VK> extends IterableMap<K, VK> {
    /**
     * Maps each key to its list node. Every key in the list has its node here; putIfAbsent and
     * remove keep the two in step.
     */
    private final HashMap<K, Node2> map;

    public HashIterableMap() {
        map = new HashMap<K, Node2>();
    }

    /**
     * キーが "key" である要素を検索してノードを返します。
     *
     * 見つからなかった場合は null を返します。
     */
    @Override
    protected Node2 findNode(K key) {
        return map.get(key);
    }

    /**
     * キーが "key" である要素があるかどうかをチェックします。
     */
	public boolean contains(K key) {
		return map.containsKey(key);
	}

    /**
     * 指定されたキーの項目がまだマップに含まれていない場合は、指定された値を添えてマップに追加します。キーが既に値に対応付けられている場合、この値を返します。存在しなければ null を返します。
     * @param key キー
     * @param value 値
     */
    @Override
    public VK putIfAbsent(K key, VK value) {
        Node2<K, VK> node = findNode(key);
        if (node != null) {
            return node.value;
        }
        Node2 x = addLast(key, value);
        map.put(key, x);
        return null;
    }

    /**
     * マッピングを削除します
     * @param key キー
     */
    @Override
    public VK remove(K key) {
        // super.remove finds the node through findNode, which reads this index, so the index entry
        // must go afterwards. Removing it first would make super.remove find nothing.
        VK v = super.remove(key);
        map.remove(key);
        return v;
    }

    /**
     * 指定されたキーの要素の一つ前（挿入順）の要素を返します。キーが含まれない場合は null を返します。
     * @param key キー
     */
    public Map.Entry<K, VK> getEntry(K key) {
        Map.Entry<K, VK> ret = null;
        if (contains(key)) {
            // Returns the node before the key's node, not the key's own entry. The result is null
            // both for a missing key and for the eldest key.
            ret = map.get(key).prev;
        }
        return ret;
    }
}
