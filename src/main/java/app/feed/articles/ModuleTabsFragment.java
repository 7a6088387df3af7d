package app.feed.articles;

import androidx.fragment.app.Fragment;

/** Parent fragment holding a module's tabs; only its type is used. */
public class ModuleTabsFragment extends Fragment {
}
