/*
 * Holds the four values of a TurnTo broadcast so they reach the page as one JSON object. The key
 * order the page receives, bookId, unitId, practiceId, stick, follows this field order.
 */
package com.zalvobex.evaluatesdk;

/** The TurnTo message: where the host app asks the page to go. */
public class TurnToBean {
    private String bookId;
    private String unitId;
    private String practiceId;
    private String stick;

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setPracticeId(String practiceId) {
        this.practiceId = practiceId;
    }

    public void setStick(String stick) {
        this.stick = stick;
    }
}
