package com.appyet.fragment;

import androidx.fragment.app.Fragment;

/** TEMPORARY: helper "web" writes this page (issue 9). */
public class LocalMediaFragment extends Fragment {
}
