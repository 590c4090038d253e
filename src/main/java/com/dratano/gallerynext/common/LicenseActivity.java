package com.dratano.gallerynext.common;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dratano.gallerynext.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Lists the open-source libraries the app ships, each with the licence it is used under.
 */
public class LicenseActivity extends Activity {

    /** Libraries under the Apache License 2.0; their names are not translated. */
    private static final String[] APACHE_LIBRARIES = {
            "Ion", "AndroidAsync", "Android Support Library", "Facebook SDK for Android", "Gson",
            "Guava"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_license_activity_title);

        final int padding = dp(16);
        final LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(padding, padding, padding, padding);

        final String apache = getString(R.string.license_apache_summary);
        addLicense(list, getString(R.string.license_photoview_title), apache);
        for (String library : APACHE_LIBRARIES) {
            addLicense(list, library, apache);
        }
        addLicense(list, getString(R.string.license_cling_title),
                getString(R.string.license_cddl_summary));
        // The Apache License asks for its full text to go with the libraries.
        addLicense(list, getString(R.string.license_apache_title), readLicense());

        final ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
    }

    private void addLicense(LinearLayout list, String title, String summary) {
        final TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(0, list.getChildCount() == 0 ? 0 : dp(16), 0, dp(4));
        list.addView(titleView);

        final TextView summaryView = new TextView(this);
        summaryView.setText(summary);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        list.addView(summaryView);
    }

    private String readLicense() {
        final StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(
                getResources().openRawResource(R.raw.license_apache_2_0), "UTF-8")) {
            final char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) > 0) {
                text.append(buffer, 0, n);
            }
        } catch (IOException e) {
            // The resource ships with the app; an unreadable one leaves the text out.
        }
        return text.toString();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
