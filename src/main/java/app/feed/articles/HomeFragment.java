package app.feed.articles;

import androidx.fragment.app.Fragment;

/** Home screen parent fragment; only its type is used. */
public class HomeFragment extends Fragment {
}
