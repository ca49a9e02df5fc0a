/*
 * Supplies the route dialog's ViewPager with tab labels and page fragments for the one Route
 * passed to the constructor. Each label is a spannable string that starts with an icon, and each
 * page fragment receives only the route id. Both getPageTitle and getItem treat any position other
 * than 0 or 1 as the map page.
 */
package ua.in.citybus.routeinfo;

import androidx.appcompat.content.res.AppCompatResources;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;

/**
 * Three fixed pages: info, RouteStopsFragment, then the map. The count returned by getCount() must match
 * the cases in getPageTitle and getItem.
 */
class RouteDialogPagerAdapter extends FragmentPagerAdapter {

    private final Route route;
    private final Context context;

    RouteDialogPagerAdapter(Context context, FragmentManager fm, Route route) {
        // only the current fragment is resumed
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.route = route;
        this.context = context;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        @DrawableRes int iconId;
        switch (position) {
            case 0:
                iconId = route.getIconResId();
                break;
            case 1:
                iconId = R.drawable.ic_list;
                break;
            // default sits before case 2, so any out-of-range position gets the map icon instead
            // of leaving iconId unset.
            default:
            case 2:
                iconId = R.drawable.ic_map;
                break;
        }

        Drawable icon = AppCompatResources.getDrawable(context, iconId);
        // An ImageSpan draws the drawable at its bounds, so without explicit bounds the icon would
        // have no size.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        SpannableString spannableString = new SpannableString(
                position == 0 ? "  " + route.getName() : " ");
        // Enlarges everything after the icon; for the icon-only tabs the string has length 1, so
        // this span is empty.
        spannableString.setSpan(new RelativeSizeSpan(1.2f), 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return RouteInfoFragment.newInstance(route.getId());
            case 1:
                return RouteStopsFragment.newInstance(route.getId());
            default:
            case 2:
                return RouteMapFragment.newInstance(route.getId());
        }
    }
}
