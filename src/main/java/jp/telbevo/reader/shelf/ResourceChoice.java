/*
 * Holds a label string resource ID and a checked flag, both fixed at construction because the
 * class has no setters.
 */
package jp.telbevo.reader.shelf;

/**
 * 
 * ラベルの文字列リソースIDとチェック状態を保持するデータクラスです。
 *
 */
public class ResourceChoice {
	
	private int labelResId;
	private boolean checked;
	
	public ResourceChoice(int labelResId, boolean checked)
	{
		this.labelResId = labelResId;
		this.checked = checked;
	}
	
	public int getLabelResId()
	{
		return labelResId;
	}
	
	public boolean getChecked()
	{
		return checked;
	}

}
