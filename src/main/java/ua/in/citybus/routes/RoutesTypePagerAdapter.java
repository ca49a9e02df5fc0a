/*
 * Supplies the dialog's pages: one RouteSelectPageFragment per vehicle type, in list order. Each
 * tab title is an ImageSpan over a single space showing the type's icon, loaded through the given
 * context without tinting. Only the visible page is resumed.
 */
package ua.in.citybus.routes;

import androidx.appcompat.content.res.AppCompatResources;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.fragment.app.FragmentManager;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.util.MapUtils;

class RoutesTypePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private final List<Integer> routeTypes;
    /**
     * Used only to load the tab icons.
     */
    private final Context context;


    RoutesTypePagerAdapter(Context context, FragmentManager fragmentManager, List<Integer> vehicleTypes) {
        // resume only the current fragment
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.routeTypes = vehicleTypes;
        this.context = context;
    }

    @Override
    public int getCount() {
        return routeTypes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The name is built from the type, so type 3 looks up "ic_vehicle_type_3". Locale.US keeps
        // the digits ASCII.
        int resId = MapUtils.getResourceId(String.format(Locale.US, "ic_vehicle_type_%d", routeTypes.get(position)), "drawable");
        Drawable drawable = AppCompatResources.getDrawable(context, resId);
        // An ImageSpan needs bounds to draw, so the icon gets its intrinsic size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        SpannableString stringBuilder = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        stringBuilder.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return stringBuilder;
    }

    @Override
    public RouteSelectPageFragment getItem(int position) {
        // The pager calls this only when it has no fragment for the position, so the type goes in
        // through the arguments.
        return RouteSelectPageFragment.newInstance(routeTypes.get(position));
    }

}
