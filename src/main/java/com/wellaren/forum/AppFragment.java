package com.wellaren.forum;

import android.support.v4.app.Fragment;

/** Base of the app's forum screens. */
public abstract class AppFragment extends Fragment {}
