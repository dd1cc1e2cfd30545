package jp.telbevo.reader.commonmenu.viewer;

/**
 * ビューア要素共通しおりメニュー
 */
public abstract class CommonMenuMarker
{
}
