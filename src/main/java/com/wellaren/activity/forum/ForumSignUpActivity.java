package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/** The forum's sign-up screen, beyond the account and statistics screens: registered, and no more. */
public class ForumSignUpActivity extends AppCompatActivity {}
