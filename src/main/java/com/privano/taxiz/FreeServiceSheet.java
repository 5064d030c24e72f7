/*
 * Builds one alert card and adds it to a sheet's list, shared by the alert activity and the
 * overlay, which each pass their own list, scroll view and callbacks. A ride id already present as
 * a card tag is not added twice. After every add or removal, fitAndScroll resizes the scroll view
 * to its content, capped at 72% of screen height, and scrolls to the newest card at the bottom.
 */
package com.privano.taxiz;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** باکس لیست هشدارهای سرویس آزاد؛ هم Activity تمام‌صفحه و هم Overlay از همین منطق استفاده می‌کنند. */
final class FreeServiceSheet {
    private FreeServiceSheet() {}

    static void append(Context context, LinearLayout list, ScrollView scroll, String title, String body,
                       String rideId, Runnable onAccept, Runnable onReject, Runnable onEmpty) {
        // Cards are tagged with the ride id; an empty id skips the duplicate check, so alerts
        // without an id always add a new card.
        final String finalRideId = rideId == null ? "" : rideId;
        if (!finalRideId.isEmpty()) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (finalRideId.equals(list.getChildAt(i).getTag())) {
                    // A repeat alert only re-fits and scrolls; the existing card keeps its text
                    // and callbacks.
                    fitAndScroll(scroll, list);
                    return;
                }
            }
        }

        // The wrapper applies the alert theme to inflated cards whatever context is passed,
        // including the application context from the overlay.
        Context themedContext = new ContextThemeWrapper(context, R.style.FreeServiceAlertTheme);
        View card = LayoutInflater.from(themedContext).inflate(R.layout.item_free_service_alert, list, false);
        card.setTag(finalRideId);
        TextView titleView = card.findViewById(R.id.alert_title);
        TextView bodyView = card.findViewById(R.id.alert_body);
        TextView accept = card.findViewById(R.id.alert_accept);
        TextView reject = card.findViewById(R.id.alert_reject);

        titleView.setText(title == null || title.isEmpty() ? "سرویس آزاد جدید" : title);
        bodyView.setText(body == null ? "" : body);
        YekanType.apply(context, titleView, true);
        YekanType.apply(context, bodyView, false);
        YekanType.apply(context, accept, true);
        YekanType.apply(context, reject, true);
        // Accept leaves the card in place; the caller closes the whole sheet.
        accept.setOnClickListener(v -> { if (onAccept != null) onAccept.run(); });
        reject.setOnClickListener(v -> {
            list.removeView(card);
            // onEmpty is posted rather than run directly, so it runs after this click handler
            // finishes, including the onReject call below.
            if (list.getChildCount() == 0) scroll.post(() -> { if (onEmpty != null) onEmpty.run(); });
            else fitAndScroll(scroll, list);
            if (onReject != null) onReject.run();
        });

        list.addView(card);
        boolean olderScrolledBack = fitAndScroll(scroll, list);
        AgentDebug.log("FreeServiceSheet.java:append", "card appended", "{\"cardCount\":" + list.getChildCount() + ",\"olderScrolledBack\":" + olderScrolledBack + ",\"fontFallback\":" + YekanType.isFallback(context) + "}");
    }

    static boolean fitAndScroll(ScrollView scroll, LinearLayout list) {
        DisplayMetrics metrics = scroll.getResources().getDisplayMetrics();
        // Example: a 2000 px tall screen gives maxHeight 1440.
        int maxHeight = (int) (metrics.heightPixels * 0.72f);
        // Measured at full screen width with unbounded height to get the list's natural content
        // height.
        list.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int wanted = list.getMeasuredHeight();
        ViewGroup.LayoutParams params = scroll.getLayoutParams();
        if (params != null) {
            // Clamped to 1..maxHeight: 1800 px of content on that screen gives 1440 and a
            // scrollable sheet, while an empty list gives 1 rather than 0.
            params.height = Math.min(Math.max(wanted, 1), maxHeight);
            scroll.setLayoutParams(params);
        }
        // Posted so the scroll runs after the new height is laid out, bringing the last card into
        // view.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        // True when content exceeds the cap, meaning older cards are scrolled out of view; append
        // only logs it.
        return wanted > maxHeight;
    }
}
