package ru.pelvaFen.ui.fragments;

import androidx.fragment.app.Fragment;

/**
 * Common base of the app's screen fragments (login, registration, password reset, favourites,
 * downloads); they use only the Fragment API.
 */
public class BaseFragment extends Fragment {
}
