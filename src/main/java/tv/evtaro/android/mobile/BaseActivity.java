/*
 * Base for the app's screens. onCreate sets the subclass's layout from getContentView, then binds
 * the toolbar, drawer, navigation menu and header, in that order, because the drawer toggle and
 * home button need the support action bar that the toolbar step sets. The navigation menu starts
 * one activity per screen item, sends an ACRA report, or asks to log out. The header shows the
 * customer from Application.customerInfo and is refreshed on each drawer open. onResume checks the
 * transport certificate and, on any exception, sends the user to ActivationActivity and closes
 * this screen, while subclasses can offer search by returning an activity from
 * getSearchableActivity.
 */
package tv.evtaro.android.mobile;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import eu.friendstv.android.mobile.R;

import org.acra.ACRA;

import tv.evtaro.android.transport.BinaryTransport;
import tv.evtaro.android.transport.Storage;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    
    /**
     * These fields are set during init and are package-private so code in this package can use
     * them after onCreate. searchView and menuItemActionSearch are set only later, in
     * onCreateOptionsMenu.
     */
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    CoordinatorLayout rootLayout;
    NavigationView navigation;
    Toolbar toolbar;
    AppBarLayout appBarLayout;
    SearchView searchView;
    ViewGroup navigationHeader;
    MenuItem menuItemActionSearch;
    View loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        // init runs after setContentView so the findViewById lookups see the subclass's layout.
        init();
    }

    protected void init() {
        // initToolbar must run first: initInstances reads getSupportActionBar, which stays null
        // until setSupportActionBar has run.
        initToolbar();
        initInstances();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar is allowed. Then no support action bar is set and the
        // home-button step in initInstances is skipped.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    private void initInstances() {
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        loading = findViewById(R.id.loading);
        // Unlike the toolbar, drawerLayout and navigation are used without null checks, so each
        // layout given by getContentView must contain R.id.drawerLayout and R.id.navigation.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Refreshing on each open lets the header show customer data that arrived after
                // this activity was created.
                setNavigationHeaderData();
            }
        };
        // The toggle doubles as the drawer listener so its icon follows the drawer's open and
        // closed state.
        drawerLayout.setDrawerListener(drawerToggle);
        if( getSupportActionBar() != null){
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        rootLayout = (CoordinatorLayout) findViewById(R.id.rootLayout);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabBtn);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Snackbar.make(rootLayout, "Hello. I am Snackbar!", Snackbar.LENGTH_SHORT)
                            .setAction("Undo", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {}
                            }).show();
                }
            });
        }
        navigation = (NavigationView) findViewById(R.id.navigation);
        navigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Each screen item starts its activity and closes the drawer, and this activity
                // stays on the back stack. The bug report and logout items leave the drawer open.
                switch (menuItem.getItemId()) {
                    case R.id.item_main:
                        startActivity(new Intent(BaseActivity.this, MainActivity.class));
                        drawerLayout.closeDrawer(navigation);
                        break;
                    case R.id.item_epg:
                        startActivity(new Intent(BaseActivity.this, EPGActivity.class));
                        drawerLayout.closeDrawer(navigation);
                        break;
                    case R.id.item_tv:
                        startActivity(new Intent(BaseActivity.this, TVActivity.class));
                        drawerLayout.closeDrawer(navigation);
                        break;
                    case R.id.item_movies:
                        startActivity(new Intent(BaseActivity.this, MoviesActivity.class));
                        drawerLayout.closeDrawer(navigation);
                        break;
                    case R.id.item_radio:
                        startActivity(new Intent(BaseActivity.this, RadioActivity.class));
                        drawerLayout.closeDrawer(navigation);
                        break;
                    case R.id.item_shop:
                        startActivity(new Intent(BaseActivity.this, ShopActivity.class));
                        drawerLayout.closeDrawer(navigation);
                        break;
                    case R.id.item_account:
                        startActivity(new Intent(BaseActivity.this, AccountActivity.class));
                        drawerLayout.closeDrawer(navigation);
                        break;
                    case R.id.item_send_bug_report:
                        sendBugReport();
                        break;
                    case R.id.item_settings:
                        startActivity(new Intent(BaseActivity.this, SettingsActivity.class));
                        drawerLayout.closeDrawer(navigation);
                        break;
                    case R.id.item_logout:
                        logout();
                        break;
                }
                // Returning false tells NavigationView not to mark the tapped item as selected.
                return false;
            }
        });
        // The header is inflated once here and filled right away, so it shows data even before the
        // drawer is first opened.
        navigationHeader = (ViewGroup) navigation.inflateHeaderView(R.layout.navigation_header);
        setNavigationHeaderData();
    }

    private void logout() {
        // Nothing is cleared unless the user confirms in the dialog.
        Utils.showConfirmationDialog(this, getString(R.string.launcher_settings_logout_confirmation), new Utils.DialogListener() {
            @Override
            public void onOK() {
                // Clears Storage's memory cache and deactivates it, then drops the saved
                // last_login_time before showing ActivationActivity. finish removes this screen so
                // back does not return to it.
                Storage.clearMemoryCache();
                Storage.deactivate();
                PreferenceManager.getDefaultSharedPreferences(BaseActivity.this)
                        .edit()
                        .remove("last_login_time")
                        .apply();
                startActivity(new Intent(BaseActivity.this, ActivationActivity.class));
                finish();
            }
        });
    }

    private void sendBugReport() {
        // The reporter is switched on only around this one silent report and switched off again
        // right after, so it is left disabled once the menu item has been handled.
        ACRA.getErrorReporter().setEnabled(true);
        ACRA.getErrorReporter().handleSilentException(null);
        ACRA.getErrorReporter().setEnabled(false);
    }

    private void setNavigationHeaderData() {
        TextView title = (TextView) navigationHeader.findViewById(R.id.title);
        TextView subtitle = (TextView) navigationHeader.findViewById(R.id.subtitle);
        // While customerInfo is null, the header keeps whatever text it already had. When it is
        // set, a login of "demo" with account id 42 gives the subtitle "demo #42".
        if (Application.customerInfo != null) {
            title.setText(Application.customerInfo.fio);
            subtitle.setText(Application.customerInfo.login + " #" + Application.customerInfo.personal_account_id);
        }
    }

    /**
     * Subclasses return the layout resource that onCreate passes to setContentView.
     */
    abstract int getContentView();

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the restored state is applied makes the toggle icon match whether the
        // drawer was left open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // menuItemActionSearch is kept even when search is not wired up, so a subclass can hide it
        // after calling super.
        menuItemActionSearch = menu.findItem(R.id.action_search);
        Class searchableActivity = getSearchableActivity();
        // Search wiring is skipped unless the subclass names an activity. Then the action view is
        // bound to that activity's searchable configuration, looked up by package name and class
        // name.
        if (searchableActivity != null) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) menuItemActionSearch.getActionView();
            SearchableInfo info = searchManager.getSearchableInfo(new ComponentName(getPackageName(), searchableActivity.getName()));
            searchView.setSearchableInfo(info);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing exactly "player.debug.info" flips the preference of the same name and
                    // reports the new state. For example, a stored false becomes true and the
                    // toast says "Enable player debug info". Returning false leaves the text to
                    // the SearchView's default handling.
                    if (newText.equals("player.debug.info")) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
                        boolean value = prefs.getBoolean("player.debug.info", false);
                        prefs.edit().putBoolean("player.debug.info", !value).apply();
                        String msg = value ? "Disable" : "Enable";
                        Toast.makeText(BaseActivity.this, msg + " player debug info", Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            });
        }
        return true;
    }

    protected Class getSearchableActivity() {
        // Null by default, which leaves the search view unbound and searchView null.
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button by opening or closing the drawer, so that tap ends
        // here.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // action_settings is consumed here and triggers nothing more.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        try {
            Log.d(TAG, "BinaryTransport checkCertificate");
            // This check runs on every resume, not only the first. Any exception from it, of any
            // type, sends the user to activation and finishes this screen.
            BinaryTransport.checkCertificate(this);
        } catch (Exception ex) {
            Log.d(TAG, "start ActivationActivity");
            startActivity(new Intent(this, ActivationActivity.class));
            finish();
        }
    }
}
