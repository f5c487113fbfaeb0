package com.wellaren.fragment;

import android.support.v4.app.Fragment;

/** The support fragment that the app's screens are built on. */
public class BaseFragment extends Fragment {
}
