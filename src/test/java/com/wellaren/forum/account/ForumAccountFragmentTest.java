package com.wellaren.forum.account;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.startup.news.R;
import com.wellaren.ForumTest;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ForumAccountFragmentTest extends ForumTest {
    private MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    private void storeCredentials(String userName, String password) {
        app.credentialStore.setUserName(module, userName);
        app.credentialStore.setPassword(module, password);
    }

    private static View account(Activity activity) {
        return activity.findViewById(R.id.card_account);
    }

    private static View forum(Activity activity) {
        return activity.findViewById(R.id.card_forum);
    }

    /** Taps a row and gives the class name and extras of the screen it started. */
    private String tapOpens(View card, String label) {
        tap(card, label);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent.getComponent().getClassName().replace("com.wellaren.activity.forum.", "") + " " + intent.getLongExtra("ARG_MODULE_ID", 0);
    }

    @Test
    public void opensWithBothCardsLoadedFromTheServer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, account(activity).getVisibility());
        assertEquals(View.GONE, forum(activity).getVisibility());

        settle();
        assertEquals(View.VISIBLE, account(activity).getVisibility());
        assertEquals(View.VISIBLE, forum(activity).getVisibility());
        assertEquals("Account", title(account(activity)));
        assertEquals(asList("Sign in", "Sign up"), rows(account(activity)));
        assertEquals(asList("People", "Statistics"), rows(forum(activity)));
    }

    @Test
    public void storedCredentialsSignInAtStartAndTheRowsOpenTheirScreens() {
        storeCredentials("alice", "wonderland");
        MainActivity activity = open();
        assertEquals("alice", title(account(activity)));
        assertEquals(asList("Messages", "Conversations", "Profile", "Sign out"), rows(account(activity)));
        assertEquals("ForumMessageActivity 1", tapOpens(account(activity), "Messages"));
        assertEquals("ForumConversationActivity 1", tapOpens(account(activity), "Conversations"));
        tap(account(activity), "Profile");
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals(1L, profile.getLongExtra("ARG_USER_ID", 0));
        assertEquals("ForumPeopleActivity 1", tapOpens(forum(activity), "People"));
        assertEquals("ForumStatisticsActivity 1", tapOpens(forum(activity), "Statistics"));
    }

    @Test
    public void signInAndSignUpAreStartedForResultsFromTheActivity() {
        MainActivity activity = open();
        tap(account(activity), "Sign in");
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        tap(account(activity), "Sign up");
        ShadowActivity.IntentForResult signUp = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, signUp.requestCode);
        assertEquals(1L, signUp.intent.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void signingInStoresTheCredentialsAndTheCardShowsTheSignedInRows() {
        MainActivity activity = open();
        tap(account(activity), "Sign in");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, request.intent).setup().get();
        ((TextView) signIn.findViewById(R.id.user_name)).setText("alice");
        ((TextView) signIn.findViewById(R.id.password)).setText("wonderland");
        signIn.findViewById(R.id.sign_in).performClick();
        settle();
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("alice", app.credentialStore.getUserName(module));
        assertEquals("wonderland", app.credentialStore.getPassword(module));

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(asList("Messages", "Conversations", "Profile", "Sign out"), rows(account(activity)));
    }

    @Test
    public void aRefusedSignInStaysAndToastsTheServersMessage() {
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 1L);
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        ((TextView) signIn.findViewById(R.id.user_name)).setText("alice");
        ((TextView) signIn.findViewById(R.id.password)).setText("guess");
        signIn.findViewById(R.id.sign_in).performClick();
        settle();
        assertFalse(signIn.isFinishing());
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertNull(app.credentialStore.getUserName(module));
    }

    @Test
    public void signOutAsksFirstThenEndsTheSessionAndShowsTheSignedOutRows() throws Exception {
        storeCredentials("alice", "wonderland");
        MainActivity activity = open();
        tap(account(activity), "Sign out");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("alice", app.credentialStore.getUserName(module));
        assertEquals(asList("Messages", "Conversations", "Profile", "Sign out"), rows(account(activity)));

        tap(account(activity), "Sign out");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to sign out?", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(asList("Sign in", "Sign up"), rows(account(activity)));
        assertNull(app.credentialStore.getUserName(module));
        assertNull(app.credentialStore.getPassword(module));
        assertNull(app.accountStore.sessionCookie);
        assertEquals(Long.valueOf(0), app.accountStore.getStatistics(module.id).data.totalOnline);
    }

    @Test
    public void searchOpensTheSearchScreenWithTheQueryAsTypedAndCollapses() {
        MainActivity activity = open();
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
        assertTrue(search.isVisible());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(" Forum rules?", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.wellaren.activity.forum.ForumSearchActivity", intent.getComponent().getClassName());
        assertEquals(" Forum rules?", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
        assertFalse(search.isActionViewExpanded());

        module.guestSearchEnabled = false;
        assertFalse(shadowOf(open()).getOptionsMenu().findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void refreshReloadsUnlessALoadRunsAndResult111AlwaysReloads() {
        MainActivity activity = open();
        storeCredentials("alice", "wonderland");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(1, settle());
        assertEquals("alice", title(account(activity)));

        ForumAccountFragment fragment = (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.onActivityResult(111, Activity.RESULT_CANCELED, null);
        fragment.onActivityResult(111, Activity.RESULT_CANCELED, null);
        assertEquals(2, settle());
    }

    @Test
    public void themeSettingsPickLayoutsTitleColourAndIconContrast() {
        MainActivity light = open();
        assertTheme(light, account(light), R.color.theme_light_title, R.id.menu_refresh, R.drawable.ic_refresh_white_24dp);

        app.settings.theme.PrimaryBgColor = "DARK";
        app.settings.theme.ActionBarBgColor = "#FFEB3B";
        MainActivity dark = open();
        assertTheme(dark, account(dark), R.color.theme_dark_title, R.id.menu_search, R.drawable.ic_search_black_24dp);
    }

    @Test
    public void rowsFollowTheServersConfigAndTheModulesSettings() throws Exception {
        startServer("config|registration|0", "config|memberList|0");
        MainActivity guest = open();
        assertEquals(asList("Sign in"), rows(account(guest)));
        assertEquals(asList("Statistics"), rows(forum(guest)));

        storeCredentials("alice", "wonderland");
        module.messageEnabled = false;
        module.conversationEnabled = false;
        MainActivity member = open();
        assertEquals(asList("Profile", "Sign out"), rows(account(member)));
        assertEquals(asList("People", "Statistics"), rows(forum(member)));

        module.peopleDisabled = true;
        module.user.userName = "";
        shadowOf(member).clickMenuItem(R.id.menu_refresh);
        settle();
        assertEquals(asList("Statistics"), rows(forum(member)));
        assertEquals("Account", title(account(member)));
    }

    @Test
    public void withTheServerDownTheCardsStillShowSignedOut() {
        storeCredentials("alice", "wonderland");
        server.stop();
        MainActivity activity = open();
        assertEquals(View.VISIBLE, account(activity).getVisibility());
        assertEquals(asList("Sign in"), rows(account(activity)));
        assertEquals(asList("Statistics"), rows(forum(activity)));
    }
}
