// Stand-in for the Phoenix engine's memo (jp.co.gartevex.ttt.core7.Memo, part of the "Core7"
// engine, which can't be had): a memo attached to a stretch of text.
package jp.co.gartevex.ttt.core7;

public class Memo {
    private String stampText = "";

    public String getStampText() {
        return stampText;
    }
}
