/*
 * Builds the licence screen in code rather than from a layout. onCreate adds a bold title and a
 * summary text for each library to a vertical list, wraps the list in a ScrollView and sets that
 * as the content. Pixel sizes come from dp, which scales by the screen density.
 */
package com.dratano.gallerynext.common;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dratano.gallerynext.R;

/**
 * Lists the open-source libraries the app ships, each with the licence it is used under.
 */
public class LicenseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_license_activity_title);

        final int padding = dp(16);
        final LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(padding, padding, padding, padding);

        addLicense(list, getString(R.string.license_photoview_title),
                getString(R.string.license_apache_summary));
        addLicense(list, getString(R.string.license_cling_title),
                getString(R.string.license_cddl_summary));

        final ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
    }

    private void addLicense(LinearLayout list, String title, String summary) {
        final TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The first title gets no top padding because the list is still empty when it is added.
        // Later titles get 16 dp, which separates each entry from the one above.
        titleView.setPadding(0, list.getChildCount() == 0 ? 0 : dp(16), 0, dp(4));
        list.addView(titleView);

        final TextView summaryView = new TextView(this);
        summaryView.setText(summary);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        list.addView(summaryView);
    }

    private int dp(int value) {
        // Rounds dp times density; for example, 16 dp at density 2.625 gives 42 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
