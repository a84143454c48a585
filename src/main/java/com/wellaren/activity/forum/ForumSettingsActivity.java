package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/** The forum's settings screen, beyond the account and statistics screens: registered, and no more. */
public class ForumSettingsActivity extends AppCompatActivity {}
