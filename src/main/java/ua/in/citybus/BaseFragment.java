/*
 * Base page: each subclass supplies a fixed index, the default Back handler leaves every press to
 * the host, and every resume sends the index to whichever of MainActivity or CitiesActivity holds
 * the page.
 */
package ua.in.citybus;

import androidx.fragment.app.Fragment;

/**
 * A page of MainActivity or CitiesActivity. On resume the page reports its index to the host, and
 * the host hands Back presses to it first.
 */
public abstract class BaseFragment extends Fragment {

    public abstract int getPageIndex();

    /**
     * Returns true when the page consumed the press.
     */
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any other host gets no index, and nothing fails.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setCurrentPage(getPageIndex());
        } else if (getActivity() instanceof CitiesActivity) {
            ((CitiesActivity) getActivity()).setCurrentPage(getPageIndex());
        }
    }
}
