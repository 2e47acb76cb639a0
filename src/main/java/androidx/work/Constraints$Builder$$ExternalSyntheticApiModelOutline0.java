/*
 * Static helpers that each build one Android platform object or forward one call, so callers can
 * reach TracingConfig, WebMessage, JobInfo.TriggerContentUri and ViewPager2's attribute saving
 * through a single class. They keep no state and need no call order.
 */
package androidx.work;

import android.app.job.JobInfo;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import androidx.viewpager2.widget.ViewPager2;

public final /* synthetic */ class Constraints$Builder$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns a new builder on every call; TracingConfig exists only from API 28.
     */
    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    public /* synthetic */ static WebMessage newWebMessage(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }

    public /* synthetic */ static void m_4() {
    }

    public /* synthetic */ static void m$1() {
    }

    /**
     * Flags pass through unchanged, for example FLAG_NOTIFY_FOR_DESCENDANTS to also match changes
     * under child URIs.
     */
    public /* synthetic */ static JobInfo.TriggerContentUri newTriggerContentUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    /**
     * Forwards every argument unchanged to the View method, which exists from API 29.
     */
    public /* synthetic */ static void saveAttributeDataForStyleable(ViewPager2 viewPager2, Context context, int[] styleable, AttributeSet attrs, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes);
    }
}
