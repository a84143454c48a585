package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.startup.news.R;
import com.wellaren.ForumTest;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class ForumAccountFragmentTest extends ForumTest {
    @Test
    public void opensWithBothCardsLoadedFromTheServer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View account = activity.findViewById(R.id.card_account);
        View forum = activity.findViewById(R.id.card_forum);
        assertEquals(View.GONE, account.getVisibility());
        assertEquals(View.GONE, forum.getVisibility());

        settle();
        assertEquals(View.VISIBLE, account.getVisibility());
        assertEquals("Account", title(account));
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(account));
        assertEquals(Arrays.asList("People", "Statistics"), rows(forum));
    }
}
