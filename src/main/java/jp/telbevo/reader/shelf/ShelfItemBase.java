package jp.telbevo.reader.shelf;

/**
 * シェルフ上に表示する項目の基底クラス<br>
 * ※機能無し、インターフェースとしても使用可能。<br>
 * 
 * シェルフ上に表示する項目は、この {@link ShelfItemBase} を基底クラスとすること 
 * 
 */
public abstract class ShelfItemBase {
	// 機能無し、インターフェースとしても使用可能。
	// 本クラスを拡張すること。
}
// end of file
