package com.wellaren.forum;

import android.support.v4.app.Fragment;

/** The fragment the forum screens extend. */
public abstract class BaseFragment extends Fragment {
}
