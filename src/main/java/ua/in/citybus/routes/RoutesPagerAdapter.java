/*
 * Supplies the pages of the routes tabs screen: one RoutesSelectFragment per vehicle type, in list
 * order. Each tab title is a white-tinted vehicle icon drawn through an ImageSpan over a single
 * space, instead of text. Only the visible page is resumed.
 */
package ua.in.citybus.routes;

import androidx.appcompat.content.res.AppCompatResources;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.fragment.app.FragmentManager;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.util.MapUtils;

/*
 * Fragment pager adapter for routes page tabs
 */

class RoutesPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    /**
     * Held by reference. Its order is the page order, and its size is the page count.
     */
    private final List<Integer> routeTypes;

    RoutesPagerAdapter(FragmentManager fragmentManager, List<Integer> vehicleTypes) {
        // resume only the current fragment
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.routeTypes = vehicleTypes;
    }

    @Override
    public int getCount() {
        return routeTypes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The drawable name is built from the type, so type 3 looks up "ic_vehicle_type_3".
        // Locale.US keeps the digits ASCII.
        int resId = MapUtils.getResourceId(String.format(Locale.US, "ic_vehicle_type_%d", routeTypes.get(position)), "drawable");
        // mutate() makes the tint apply only to this copy, not to other users of the same drawable
        // resource.
        Drawable drawable = AppCompatResources.getDrawable(CityBusApplication.getInstance(), resId).mutate();
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, androidx.core.content.ContextCompat.getColor(CityBusApplication.getInstance(), android.R.color.white));
        // An ImageSpan draws nothing useful without bounds, so the icon is given its intrinsic
        // size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        SpannableString stringBuilder = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        stringBuilder.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return stringBuilder;
    }

    @Override
    public RoutesSelectFragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no fragment for the position, so the
        // type is passed through the arguments rather than a field.
        return RoutesSelectFragment.newInstance(routeTypes.get(position));
    }

}
