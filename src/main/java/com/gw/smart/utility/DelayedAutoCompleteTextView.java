/*
 * Debounces autocomplete filtering so that suggestions are computed only after typing pauses for
 * DELAY_MILLI milliseconds, with each new request replacing any that is still pending.
 */
package com.gw.smart.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Delays AutoCompleteTextView suggestions
 */

public class DelayedAutoCompleteTextView extends AutoCompleteTextView {
    public static long DELAY_MILLI = 500;

    public DelayedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Unpacks the text from obj and the keyCode from arg1, as they were packed in
            // performFiltering.
            DelayedAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Cancelling the queued message means only the latest text within the delay reaches the
        // real filter.
        handler.removeMessages(0);
        handler.sendMessageDelayed(handler.obtainMessage(0, keyCode, 0, text), DELAY_MILLI);
    }
}
