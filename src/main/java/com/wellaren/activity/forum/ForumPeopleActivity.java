package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/** The forum's people screen, beyond the account and statistics screens: registered, and no more. */
public class ForumPeopleActivity extends AppCompatActivity {}
