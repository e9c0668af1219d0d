/*
 * Lets a host app steer an open evaluation screen without holding a reference to it. turnTo packs
 * four values into a broadcast Intent, and the screen's receiver forwards them to the page as a
 * TurnTo message. init must run once before the first turnTo.
 */
package com.zalvobex.evaluatesdk.Utils;

import android.content.Context;
import android.content.Intent;

/** What a host app calls to steer an open EvaluateActivity. */
public class EvaluateSdkManager {
    /** The broadcast that EvaluateActivity's turnto receiver listens for. */
    private static final String ACTION_TURN_TO = "com.pep.ckl.evaluatesdk.turnto";

    private static EvaluateSdkManager sInstance;

    private Context mContext;

    public static synchronized EvaluateSdkManager getInstance() {
        if (sInstance == null) {
            sInstance = new EvaluateSdkManager();
        }
        return sInstance;
    }

    /** The host app hands its Context over once, before it calls turnTo. */
    public void init(Context context) {
        // Keeping the application context rather than the caller's one means the singleton never
        // holds an Activity.
        mContext = context.getApplicationContext();
    }

    /** Asks the open page to go to a book, unit or practice. */
    public void turnTo(String bookId, String unitId, String practiceId, String stick) {
        Intent intent = new Intent(ACTION_TURN_TO);
        intent.putExtra("book_id", bookId);
        intent.putExtra("unit_id", unitId);
        intent.putExtra("practice_id", practiceId);
        intent.putExtra("config_stick", stick);
        // If init was never called, mContext is null and this line throws a NullPointerException.
        mContext.sendBroadcast(intent);
    }
}
