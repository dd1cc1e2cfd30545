// Stand-in for the Phoenix engine's memo (jp.co.gartevex.ttt.core7.Memo, part of the "Core7"
// engine, which can't be had): a memo attached to a stretch of text, a marker with its memo.
package jp.co.gartevex.ttt.core7;

import app.model.PurchaseItem;

public class Memo extends PurchaseItem {
    private String stampText = "";

    public String getStampText() {
        return stampText;
    }
}
