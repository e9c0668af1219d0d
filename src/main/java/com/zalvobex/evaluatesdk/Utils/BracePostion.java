/*
 * A plain pair of public word indexes with no checks. A one-word group has beginPos equal to
 * endPos.
 */
package com.zalvobex.evaluatesdk.Utils;

/** The first and last word index of a {...} group in a sentence. */
public class BracePostion {
    public int beginPos;
    public int endPos;

    public BracePostion(int beginPos, int endPos) {
        this.beginPos = beginPos;
        this.endPos = endPos;
    }
}
