/*
 * Hosts the city-picking screen. It has a list page (1) and a single-city page (2), and showPage
 * swaps them into fragment_container through back-stack transactions. The activity observes a
 * CitiesViewModel: its pageTitle, showBackButton and cityOpenEvent values drive the toolbar title,
 * the up button and the final choice. onCityChosen stores the chosen city application-wide, starts
 * MainActivity and finishes this screen. When launched with a nonzero "city_id" extra, it preloads
 * that city into the view model and opens page 2 directly. Back presses go first to the visible
 * BaseFragment, then either ask for a double press to quit on the list or complete the city
 * switch.
 */
package ua.in.citybus;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.AppBarLayout;

import java.util.Locale;

import ua.in.citybus.cities.CitiesFragment;
import ua.in.citybus.cities.CitiesViewModel;
import ua.in.citybus.cities.CityItemFragment;
import ua.in.citybus.dialog.AboutDialogFragment;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.City;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.MapUtils;

public class CitiesActivity extends AppCompatActivity
{
    /**
     * Page id that onBackPressed uses to choose between the double-press exit and the city-switch
     * path. Only setCurrentPage writes it, and it is restored from saved state; showPage itself
     * never changes it.
     */
    private int currentPage;
    private FragmentManager fragmentManager;
    private CitiesViewModel viewModel;
    /**
     * Time of the last back press that showed the quit toast. Starting at 0 makes the first press
     * always show the toast, because the gap to the current time is far above 3500 ms.
     */
    private long lastBackPressTime = 0;

    @Override
    protected void attachBaseContext(Context context)
    {
        // Selecting app language
        String appLanguage = AppSettings.getAppLanguage();
        // "default" keeps the system locale. Any other code is wrapped into the context before the
        // base class attaches it, so this activity's resources resolve in that language.
        if (!appLanguage.equals("default"))
        {
            Locale locale = new Locale(appLanguage);
            context = MapUtils.wrapWithLocale(context, locale);
        }
        super.attachBaseContext(context);
    }

    public void onCityChosen(City selectedCity)
    {
        // A null value from the cityOpenEvent observer is ignored, so no city is applied and no
        // activity is launched.
        if (selectedCity == null) return;

        // Apply selected city
        CityBusApplication.setCurrentCity(selectedCity);

        // Open main activity
        Intent activityIntent = new Intent(this, MainActivity.class);
        startActivity(activityIntent);
        // Finishing removes the picker from the task, so back from MainActivity does not return
        // here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Translucent theme without action bar
        setTheme(R.style.AppTheme_NoActionBar_Translucent);
        // The theme is applied before super.onCreate so the window is built with the translucent,
        // action-bar-less style.
        super.onCreate(savedInstanceState);

        // On Android Lollipop and newer, set the status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        setContentView(R.layout.activity_cities);

        // setup app toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title starts empty and is filled later by the pageTitle observer.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // create fragment holder view model
        viewModel = new ViewModelProvider(this).get(CitiesViewModel.class);

        // Only positive string resource ids are applied; 0 or less keeps the current title. When
        // the single-city title arrives, the parent AppBarLayout is expanded so its header is
        // fully visible.
        viewModel.pageTitle.observe(this, newTitle -> {
            if (newTitle > 0) {
                toolbar.setTitle(newTitle);
                if (newTitle == R.string.cities_item_title) {
                    ((AppBarLayout)toolbar.getParent()).setExpanded(true);
                }
            }
        });

        viewModel.showBackButton.observe(this, enabled -> {
            setActionBarEnabled(enabled);
        });

        // setup city chosen callback
        viewModel.cityOpenEvent.observe(this, this::onCityChosen);

        // This must be set before showPage runs, because showFragment returns early while
        // fragmentManager is null.
        fragmentManager = getSupportFragmentManager();

        // set first fragment
        if (savedInstanceState == null) {
            // If city ID passed, open its page
            int targetPage = 1;
            // 0 means no city was passed. A nonzero id, e.g. 12, loads city 12 and its stored
            // database version into the view model for the city page, and the start page becomes
            // 2.
            long passedCityId = getIntent().getLongExtra("city_id", 0);
            if (passedCityId != 0) {
                viewModel.selectedCity = CityBusApplication.getDataManager().getCity(passedCityId);
                viewModel.storedDbVersion.setValue(AppSettings.getDbCurrentVersion(passedCityId));
                targetPage = 2;
            }
            showPage(targetPage);
        }
        else {
            // On recreation the framework restores the fragments itself, so only the page id is
            // read back here.
            currentPage = savedInstanceState.getInt("current_page");
        }

        // Update configs on every app open
        CityBusApplication.getInstance().fetchRemoteConfig(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_cities, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.menu_action_about)
        {
            showAboutDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Always call the superclass so it can save the view hierarchy state
        outState.putInt("current_page", currentPage);
        super.onSaveInstanceState(outState);
    }

    private void showFragment(Class<? extends Fragment> fragmentClass, String tagName) {
        // Once state is saved a transaction commit would fail, so the request is dropped silently,
        // as it is when the activity is finishing or not yet set up.
        if (isFinishing() || fragmentManager == null || fragmentManager.isStateSaved()) return;

        // A fragment already registered under the tag is reused. Otherwise a new one is built
        // through its no-argument constructor; if that throws, targetFragment stays null and
        // nothing is shown.
        Fragment targetFragment = fragmentManager.findFragmentByTag(tagName);
        if (targetFragment == null) {
            try {
                targetFragment = fragmentClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (targetFragment != null) {
            // Every page change is pushed onto the back stack under its tag. A back-stack count of
            // 1 therefore means only the first page shown is on the stack.
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, targetFragment, tagName)
                    .addToBackStack(tagName)
                    .commit();
        }
    }

    public void setCurrentPage(int pageId)
    {
        this.currentPage = pageId;
    }

    public void showPage(int page)
    {
        Class<? extends Fragment> fragmentClass;
        String tagName;
        // Only ids 1 and 2 map to fragments; any other id returns without changing the screen.
        switch (page) {
            case 1:
                tagName = "cities_list_fragment";
                fragmentClass = CitiesFragment.class;
                break;

            case 2:
                tagName = "cities_item_fragment";
                fragmentClass = CityItemFragment.class;
                break;

            default:
                return;
        }

        showFragment(fragmentClass, tagName);
    }

    public void showAboutDialog()
    {
        Bundle bundle = new Bundle();

        View view = findViewById(R.id.fragment_container);
        if (view != null) {
            // Anchor the dialog at the top-right corner of the container
            int anchorX = (int)(MapUtils.getScreenX(view) + view.getWidth());
            int anchorY = (int)MapUtils.getScreenY(view);

            bundle.putInt("centerX", anchorX);
            bundle.putInt("centerY", anchorY);
            bundle.putInt("orientation", getResources().getConfiguration().orientation);
        }

        // Icon, title and message are set even when the container is missing; the anchor keys are
        // then simply absent from the bundle.
        bundle.putInt("resource_icon", R.drawable.ic_info);
        bundle.putInt("resource_title", R.string.cities_about_title);
        bundle.putString("message", getString(R.string.cities_about_text));

        AboutDialogFragment fragment = new AboutDialogFragment();
        fragment.setArguments(bundle);

        // Don't show the dialog once the state is saved
        if (fragmentManager != null && !fragmentManager.isStateSaved()) {
            fragment.show(fragmentManager, "cities_about_dialog");
        }
    }

    private void setActionBarEnabled(Boolean enable) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Both the up arrow's visibility and the home button's clickability follow the same
            // flag.
            actionBar.setDisplayHomeAsUpEnabled(enable);
            actionBar.setHomeButtonEnabled(enable);
        }
    }

    @Override
    public void onBackPressed()
    {
        // The fragment in the container gets the first chance to handle back; a true result means
        // it consumed the press. A missing fragment also stops further handling.
        BaseFragment fragment = (BaseFragment)fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment == null || fragment.handleBackPressed()) return;

        if (currentPage == 1) {
            long millis = System.currentTimeMillis();
            // Consecutive press of back button confirms app closing
            if (millis - lastBackPressTime < 3500) {
                finish();
            } else {
                Toast.makeText(this, R.string.nav_quit_message, Toast.LENGTH_LONG).show();
                lastBackPressTime = millis;
            }
        }
        else {
            // Exit from cities screen to main activity
            if (fragmentManager.getBackStackEntryCount() == 1 && viewModel.selectedCity != null) {
                City selectedCity = viewModel.selectedCity;
                long currentDbVersion = AppSettings.getDbCurrentVersion(selectedCity.getId());
                if (currentDbVersion > 0) {
                    // Complete switch city if its database is present
                    onCityChosen(viewModel.selectedCity);
                } else {
                    // Open cities list
                    showPage(1);
                }
            }
            else {
                // Any deeper stack pops the previous page as usual.
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // The toolbar up arrow reuses the full back-press logic before the default up navigation
        // runs.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
