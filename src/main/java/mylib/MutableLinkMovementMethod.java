/*
 * Link movement handling that also logs an analytics event with the prize id when a touch on the
 * text ends, then passes the touch on to the normal link handling.
 */
package mylib;

import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MutableLinkMovementMethod extends LinkMovementMethod {
    private String prizeId;
    private FirebaseAnalytics mAnalytics;

    public void setmAnalytics(FirebaseAnalytics mAnalytics) {
        this.mAnalytics = mAnalytics;
    }

    public void setPrizeId(String prizeId) {
        this.prizeId = prizeId;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Logs on every ACTION_UP over the text, whether or not a link was hit, and only after
        // both setters have supplied non-null values.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mAnalytics != null && prizeId != null) {
                Bundle param = new Bundle();
                param.putString("campaign", "prize_id-"+prizeId);
                mAnalytics.logEvent("rbc_prize_form_link_tapp", param);
            }
        }
        // Always delegated, so link clicks work with or without analytics.
        return super.onTouchEvent(widget, buffer, event);
    }
}
