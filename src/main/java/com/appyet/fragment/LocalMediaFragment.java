package com.appyet.fragment;

import androidx.fragment.app.Fragment;

/**
 * The page of the Local.Audio, Local.Image and Local.Video tabs. Its MediaStore lists come with the media issue;
 * until then the page is empty.
 */
public class LocalMediaFragment extends Fragment {
}
