package com.wellaren.forum.account;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.startup.news.R;
import com.wellaren.ForumTest;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.entity.StatisticRow;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ForumStatisticsFragmentTest extends ForumTest {
    private ForumStatisticsActivity open() {
        Intent intent = new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", module.id);
        ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static View card(Activity activity) {
        return activity.findViewById(R.id.card_statistics_stats);
    }

    private static List<String> values(View card) {
        List<String> values = new ArrayList<>();
        for (int i = 1; i < ((ViewGroup) card).getChildCount(); i++) {
            values.add(((TextView) ((ViewGroup) card).getChildAt(i).findViewById(R.id.row_value)).getText().toString());
        }
        return values;
    }

    private static void assertEmptyView(Activity activity) {
        assertEquals(View.GONE, card(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void showsOneRowPerFigureCountedByTheServerAndToastsTheFullValue() {
        ForumStatisticsActivity activity = open();
        assertNotNull(module.config);
        assertEquals(View.VISIBLE, card(activity).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals("Statistics", title(card(activity)));
        assertEquals(asList("Threads", "Posts", "Members", "Active members", "Online", "Guests online"), rows(card(activity)));
        assertEquals(asList("2", "3", "3", "2", "0", "1"), values(card(activity)));
        tap(card(activity), "Posts");
        assertEquals("3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsKeepTheFixedOrderAndLeaveOutAbsentFigures() throws Exception {
        startServer("config|figures|guestsOnline,members,threads");
        assertEquals(asList("Threads", "Members", "Guests online"), rows(card(open())));
    }

    @Test
    public void valuesOver20CharactersShow19AndAnEllipsis() {
        ForumStatisticsActivity activity = open();
        ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ForumStatisticsFragment.StatisticsCard card = fragment.new StatisticsCard(app);
        card.statistics = new ArrayList<>();
        for (String value : asList("12345678901234567890", "123456789012345678901")) {
            StatisticRow row = new StatisticRow();
            row.label = "Figure";
            row.value = value;
            card.statistics.add(row);
        }
        card.init();
        ((CardViewNative) card(activity)).replaceCard(card);
        assertEquals(asList("12345678901234567890", "1234567890123456789..."), values(card(activity)));
    }

    @Test
    public void darkThemeShowsTheDarkTitleColourAndABlackIconOnALightBar() {
        app.settings.theme.PrimaryBgColor = "DARK";
        app.settings.theme.ActionBarBgColor = "#FFFFFF";
        ForumStatisticsActivity activity = open();
        assertTheme(activity, card(activity), R.color.theme_dark_title, R.id.menu_refresh, R.drawable.ic_refresh_black_24dp);
    }

    @Test
    public void failuresAndAnswersWithoutFiguresShowTheEmptyView() throws Exception {
        startServer("config|guestStatistics|0");
        assertEmptyView(open());
        assertEquals("Sign in to see the statistics.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        startServer("config|figures|");
        assertEmptyView(open());
        server.stop();
        assertEmptyView(open());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsUnlessALoadRunsAndResult111AlwaysReloads() throws Exception {
        ForumStatisticsActivity activity = open();
        startServer("config|figures|threads");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(1, settle());
        assertEquals(asList("Threads"), rows(card(activity)));

        ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.onActivityResult(111, Activity.RESULT_CANCELED, null);
        fragment.onActivityResult(111, Activity.RESULT_CANCELED, null);
        assertEquals(2, settle());
    }
}
