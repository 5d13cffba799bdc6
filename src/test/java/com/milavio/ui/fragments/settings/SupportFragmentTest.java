package com.milavio.ui.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.ui.activities.SupportActivity;
import com.milavio.ui.activities.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest {

    @Test
    public void listsTheSupportRowsAndEachOpensItsPage() {
        Intent support = new Intent(RuntimeEnvironment.getApplication(), SupportActivity.class);
        SupportActivity activity = Robolectric.buildActivity(SupportActivity.class, support).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Support", activity.getSupportActionBar().getTitle().toString());
        Toolbar actionBar = activity.findViewById(R.id.action_bar);
        assertNotNull(actionBar.getNavigationIcon());

        ListView listView = activity.findViewById(R.id.list_view);
        shadowOf(listView).populateItems();
        assertEquals(4, listView.getAdapter().getCount());
        assertEquals("Support", ((TextView) listView.getChildAt(0).findViewById(R.id.text_view)).getText().toString());
        assertFalse(listView.getAdapter().isEnabled(0));

        String[] titles = {"Suggest a feature", "FAQ", "Contact us"};
        String[] urls = {"http://www.contacts-app.example/suggest-feature", "http://www.contacts-app.example/faq",
                "http://www.contacts-app.example/contact-us"};
        for (int position = 1; position <= 3; position++) {
            View row = listView.getChildAt(position);
            assertEquals(titles[position - 1], ((TextView) row.findViewById(R.id.title_text_view)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.icon_image_view).getVisibility());
            assertTrue(listView.performItemClick(row, position, position));

            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(urls[position - 1], page.getStringExtra(WebActivity.URL_KEY));
            assertEquals(titles[position - 1], page.getStringExtra(WebActivity.TITLE_KEY));

            WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
            WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(urls[position - 1], shadowOf(webView).getLastLoadedUrl());
            assertEquals(titles[position - 1], web.getTitle().toString());
        }

        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
