/*
 * Runs the main gallery screen: a navigation drawer lists view types (events, albums, media) and
 * data sources, and choosing an entry either swaps the content fragment or points the current
 * GalleryFragment at a new source. onCreate builds the drawer, then restores the last view and
 * source from SharedPreferences, either at once or after provider accounts finish loading. A tap
 * in the drawer is held in mPendingDrawerPosition and applied only in onDrawerClosed. A two-thread
 * executor registers the periodic sync account and recounts remote providers to show or hide the
 * add-provider floating button, posting UI work back with runOnUiThread. updateDrawerForProviders
 * appends or removes provider entries in mDrawerItems, and mProviderItems records which entry
 * belongs to which provider.
 */
package com.dratano.gallerynext.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zenralia.ambient.analytics.Event;
import com.dratano.gallerynext.R;
import com.dratano.gallerynext.adapters.DrawerAdapter;
import com.dratano.gallerynext.common.DownloadHelper;
import com.dratano.gallerynext.common.FloatingActionButtonController;
import com.dratano.gallerynext.common.LicenseActivity;
import com.dratano.gallerynext.data.AlbumGroupStrategy;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.DataSourceTypeManager;
import com.dratano.gallerynext.data.GroupManager;
import com.dratano.gallerynext.data.GroupingStrategy;
import com.dratano.gallerynext.data.MomentGroupStrategy;
import com.dratano.gallerynext.data.ProviderHelper;
import com.dratano.gallerynext.picasa.PicasaConfiguration;
import com.dratano.gallerynext.util.GalleryUtils;
import com.dratano.gallerynext.util.MetricsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Apart from mPendingDrawerPosition, drawer positions are never stored: they are recomputed with
 * indexOf or a scan each time, because provider entries can be added or removed and shift the
 * list.
 */
public class GalleryActivity extends DataSourceTypeActivity implements
        FragmentManager.OnBackStackChangedListener {

    private static final String TAG = GalleryActivity.class.getSimpleName();

    private DrawerLayout mDrawerLayout;
    private DrawerAdapter mDrawerAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    private View mDrawerRoot;

    private SharedPreferences mSharedPreferences;

    private View mAddProvider;
    private GalleryFragment mGalleryFragment;
    /**
     * Position tapped in the drawer, waiting for the drawer to finish closing; -1 means nothing is
     * pending. Opening the drawer again clears it, so a tap followed by a reopen before the close
     * is dropped.
     */
    private int mPendingDrawerPosition = -1;
    private FragmentManager mFragmentManager;

    /**
     * Backing list for the drawer. Outside pick mode the fixed entries sit at 0 events (cluster
     * 2), 1 albums (1), 2 media (33), 3 the sources title and 4 the all-sources item. In pick mode
     * only media, title and all-sources remain, at 0 to 2. Authenticated providers follow them.
     */
    private ArrayList<DrawerItem> mDrawerItems = new ArrayList<>();

    private DrawerItem mDataSourceAllItem;
    /**
     * True only when the activity started without saved state; exposed through doProviderSync and
     * setDoProviderSync.
     */
    private boolean mDoProviderSync = true;
    /**
     * Drawer entry of each provider now shown; a key exists only while that provider is
     * authenticated, so a missing key makes position lookups return -1.
     */
    private HashMap<DataSourceType, DrawerItem> mProviderItems = new HashMap<>();
    private boolean mIsLandscape;

    /**
     * Runs mSetupSync and mUpdateAddProviderButton off the UI thread; onDestroy shuts it down.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(2);
    /**
     * Last locale string stored under locale_pref, compared with the current one to detect a
     * locale switch.
     */
    private String mLocale;

    /**
     * Set in onResume; the provider-account callback in initDrawer refreshes the drawer only when
     * this is true.
     */
    private boolean mIsResumed = false;

    private FloatingActionButtonController mFloatingActionButtonController;
    private int mActionBarColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Reapplied to the action bar on every drawer slide.
        mActionBarColor = getResources().getColor(R.color.primary);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerRoot = findViewById(R.id.drawer_root);
        mFragmentManager = getFragmentManager();
        mIsLandscape = getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE;
        final View floatingActionButtonContainer =
                findViewById(R.id.floating_action_button_container);
        mAddProvider = findViewById(R.id.floating_action_button);
        mFloatingActionButtonController = new FloatingActionButtonController(this,
                floatingActionButtonContainer, mAddProvider);
        // The add-provider button starts hidden; mUpdateAddProviderButton and the drawer callbacks
        // later decide whether it shows.
        mFloatingActionButtonController.scaleOut();

        // Widths are zero before the first layout, so the drawer width reaches the controller from
        // a one-shot layout listener that removes itself on its first live call.
        floatingActionButtonContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver observer =
                                floatingActionButtonContainer.getViewTreeObserver();
                        // Removing a listener from an observer that is no longer alive throws, so
                        // the call returns early in that case.
                        if (!observer.isAlive()) {
                            return;
                        }
                        observer.removeOnGlobalLayoutListener(this);
                        mFloatingActionButtonController
                                .setViewWidth(mDrawerRoot.getWidth());
                        updateFloatingActionButtonControllerAlignment(false);
                    }
                });

        // Saved state means the activity is being recreated, so provider sync is requested only on
        // a fresh start.
        mDoProviderSync = savedInstanceState == null;
        mSharedPreferences =
                getSharedPreferences("drawer_first_run_prefs_name", Context.MODE_PRIVATE);
        // On the very first run the pref is missing: the current locale is written but mLocale
        // stays null here. onResume reads the pref back, so the two match and no locale change is
        // reported. apply updates the in-memory preferences at once, so that read sees the new
        // value.
        mLocale = mSharedPreferences.getString("locale_pref", null);
        if (mLocale == null) {
            mSharedPreferences.edit().putString("locale_pref", GalleryUtils
                    .getSafeLocaleString()).apply();
        }

        // initDrawer may restore the stored view and source, which reads mSharedPreferences, so
        // the preferences must be loaded before it.
        initDrawer();

        getFragmentManager().addOnBackStackChangedListener(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        ((GalleryApp) getApplication()).initAccountListener();

        // Account creation and sync registration go through AccountManager and ContentResolver, so
        // they run on the executor rather than the UI thread.
        mExecutorService.submit(mSetupSync);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // If the content container holds a fragment, one back stack entry is popped synchronously
        // before the new request is handled; with an empty back stack the pop does nothing.
        final Fragment fragment = mFragmentManager.findFragmentById(R.id.content);
        if (fragment != null) {
            mFragmentManager.popBackStackImmediate();
        }

        // Shows the media grid over all sources, then opens the item at position 0 full screen
        // once the grid's data arrives.
        if (intent.hasExtra("show_latest_media")) {
            // note: this will only happen if the activity is running
            drawerItemSelected(getPositionForClusterType(33), false);
            ((GalleryApp) getApplication()).mDataSourceType = DataSourceType.TYPE_ALL;
            // The listener stays attached until position 0 yields a non-null uri; then both the
            // extra and the listener are cleared, so the viewer opens only once.
            mGalleryFragment.setOnDataLoadedListener(new GalleryFragment.OnDataLoadedListener() {
                @Override
                public void onDataLoaded() {
                    final String itemUri = mGalleryFragment.getItemUri(0);
                    if (itemUri != null) {
                        GalleryUtils
                                .startFullScreenActivity(GalleryActivity.this, null, itemUri, null,
                                        null);
                        intent.removeExtra("show_latest_media");
                        mGalleryFragment.setOnDataLoadedListener(null);
                    }
                }
            });
            getActionBar().show();
        }

        // Same switch as above without opening an item: the media view over all sources.
        if (intent.hasExtra("show_all_media")) {
            // note: this will only happen if the activity is running
            drawerItemSelected(getPositionForClusterType(33), false);
            ((GalleryApp) getApplication()).mDataSourceType = DataSourceType.TYPE_ALL;
            getActionBar().show();
        }
    }

    @Override
    protected void onResume() {
        mIsResumed = true;
        super.onResume();
        // Re-reading the pref picks up any value onCreate just wrote, so
        // handleLocaleChangeIfNeeded reacts only when the system locale differs from the stored
        // one.
        mLocale = mSharedPreferences.getString("locale_pref", null);
        handleLocaleChangeIfNeeded();
    }

    /**
     * Shows ProviderChooserFragment under its class-name tag; the View parameter is not used.
     */
    public void addSource(View view) {
        final ProviderChooserFragment fragment = new ProviderChooserFragment();
        fragment.show(getFragmentManager(), "ProviderChooserFragment");
    }

    /**
     * Applies the drawer entry at position: it checks that entry, then either routes a data source
     * to the gallery fragment or swaps the content fragment for a view entry. onClick is true only
     * for taps applied from onDrawerClosed; restores pass false. The fragment is told to reload
     * only when a user picked a source and the fragment is already resumed.
     */
    private void drawerItemSelected(int position, boolean onClick) {
        if (isFinishing()) {
            return;
        }
        final DrawerItem item = mDrawerAdapter.getItem(position);
        setItemSelected(item);

        // item type 2: data source, item type 1: view
        if (item.getType() == 2) {
            final DataSourceType type = ((DrawerDataSourceTypeItem) item).getDataSourceType();

            // An unauthenticated provider starts its sign-in instead of switching. The fragment
            // keeps its old source, but the chosen source is still stored below as the last one.
            if (type.isProvider() && !type.isProviderAuthenticated(getBaseContext())) {
                type.signIntoProvider(this);
            } else {
                if (mGalleryFragment != null) {
                    mGalleryFragment.setDataSourceType(type);
                    if (onClick && mGalleryFragment.isResumed()) {
                        mGalleryFragment.onDataSourceChanged(type);
                    }
                }
            }

            if (!forceDataTypeLocal()) {
                // don't write preferences when we need to force the datasourcetype to be local
                mSharedPreferences.edit().putString("drawer_last_source_pref",
                        type.name()).apply();
            }

        } else if (item.getType() == 1) {
            updateActionBarIcon(item);
            int clusterType = ((DrawerViewTypeItem) item).getClusterType();
            Fragment fragment;
            Bundle args = new Bundle();
            if (!isPickMode() && !forceDataTypeLocal()) {
                // don't store settings if app is in pickmode
                mSharedPreferences.edit().putInt("drawer_last_view_pref",
                        clusterType).apply();
            }

            // Each view reuses a fragment the manager already holds under its tag, and otherwise
            // creates one and replaces the content. default shares the 33 branch, so an unknown
            // cluster type shows the photo grid. commitAllowingStateLoss avoids the exception a
            // plain commit throws after onSaveInstanceState, but the change can be lost if state
            // is later restored.
            switch (clusterType) {
            default:
            case 33:
                fragment = mFragmentManager.findFragmentByTag(PhotoGridFragment.TAG);
                if (fragment == null) {
                    mGalleryFragment = new PhotoGridFragment();
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content, mGalleryFragment, PhotoGridFragment.TAG)
                            .commitAllowingStateLoss();
                } else {
                    mGalleryFragment = (GalleryFragment) fragment;
                }
                break;
            case 1:
                // Albums and events both use PhotoGroupFragment. The group-tag argument names the
                // grouping strategy, and the same tag names the fragment, so each grouping keeps
                // its own instance.
                args.putString("group-tag", AlbumGroupStrategy.TAG);
                fragment = mFragmentManager.findFragmentByTag(AlbumGroupStrategy.TAG);
                if (fragment == null) {
                    mGalleryFragment = new PhotoGroupFragment();
                    mGalleryFragment.setArguments(args);
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content, mGalleryFragment, AlbumGroupStrategy.TAG)
                            .commitAllowingStateLoss();
                } else {
                    mGalleryFragment = (GalleryFragment) fragment;
                }
                break;
            case 2:
                args.putString("group-tag", MomentGroupStrategy.TAG);
                fragment = mFragmentManager.findFragmentByTag(MomentGroupStrategy.TAG);
                if (fragment == null) {
                    mGalleryFragment = new PhotoGroupFragment();
                    mGalleryFragment.setArguments(args);
                    mFragmentManager.beginTransaction()
                            .replace(R.id.content, mGalleryFragment, MomentGroupStrategy.TAG)
                            .commitAllowingStateLoss();
                } else {
                    mGalleryFragment = (GalleryFragment) fragment;
                }
                break;
            }

            shouldDisplayHomeUp();
        }
    }

    /**
     * Registers the sync account with the app's provider authority: marks it syncable, turns on
     * automatic sync and adds a periodic sync with empty extras. addPeriodicSync takes seconds, so
     * the period is 24 * 60 * 60 = 86400. Nothing is registered when no account could be obtained.
     */
    private Runnable mSetupSync = new Runnable() {
        @Override
        public void run() {
            final Account account = createSyncAccount();
            if (account != null) {
                ContentResolver.setIsSyncable(account, "com.dratano.gallerynext.provider", 1);
                ContentResolver.setSyncAutomatically(account, "com.dratano.gallerynext.provider",
                        true);

                ContentResolver.addPeriodicSync(account, "com.dratano.gallerynext.provider",
                        new Bundle(), ((24 * 60 * 60L))); // 1 sync per day
            }

        }
    };

    /**
     * Returns the first existing account of the app's type, or else adds a new account named sync.
     * Returns null when isPlayServicesAvailable is false or adding fails. Called on the executor
     * from mSetupSync.
     */
    public Account createSyncAccount() {
        if (GalleryUtils.isPlayServicesAvailable(this)) {
            final String accountType = "dratano.gallery";

            // Create the account type and default account
            Account newAccount = new Account(
                    "sync", accountType);

            // Get an instance of the Android account manager
            AccountManager accountManager =
                    (AccountManager) this.getSystemService(
                            ACCOUNT_SERVICE);

            // An account added on an earlier launch is reused, so later launches don't try to add
            // it again.
            final Account[] accountsByType = accountManager.getAccountsByType(accountType);
            if (accountsByType.length != 0) {
                return accountsByType[0];
            }

            /*
             * Add the account and account type, no password or user data
             * If successful, return the Account object, otherwise return null.
             */
            if (accountManager.addAccountExplicitly(newAccount, null, null)) {
                return newAccount;
            }
        }

        return null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Only removable sources get a menu; all-sources and local never do. The menu item id is
        // the DataSourceType ordinal, and onContextItemSelected turns it back into the type.
        if (v.getId() == R.id.left_drawer) {
            final ListView listView = (ListView) v;
            final AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) menuInfo;
            final DrawerItem item = (DrawerItem) listView.getItemAtPosition(info.position);

            if (item == null) {
                return;
            }
            if (item.getType() == 2) {
                final DrawerDataSourceTypeItem dataSourceTypeItem = (DrawerDataSourceTypeItem) item;
                if (dataSourceTypeItem.getDataSourceType() != DataSourceType.TYPE_ALL &&
                        dataSourceTypeItem.getDataSourceType() != DataSourceType.TYPE_LOCAL) {
                    menu.add(Menu.NONE,
                            dataSourceTypeItem.getDataSourceType().ordinal(),
                            Menu.NONE,
                            getString(R.string.remove_data_source));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        DataSourceType type = DataSourceType.values()[item.getItemId()];
        // A provider can't be removed while it syncs; the toast asks the user to wait and the
        // event counts as handled.
        if (ProviderHelper.isProviderSyncing(this, type)) {
            Toast.makeText(this, getString(R.string.wait_sync_complete), Toast.LENGTH_SHORT)
                    .show();
            return true;
        }
        if (type != DataSourceType.TYPE_ALL && type != DataSourceType.TYPE_LOCAL) {
            // Removing TYPE_PICASA goes through its account chooser; any other provider signs out
            // directly.
            if (type == DataSourceType.TYPE_PICASA) {
                PicasaConfiguration.PicasaAccountChooserFragment.showForRemove(this);
            } else {
                type.signOutFromProvider(this);
            }
            return true;
        }
        // Reached for all-sources and local; false leaves the event unhandled.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle is asked first, so home opens or closes the drawer while the indicator is
        // enabled. With a back stack the indicator is off, and home falls through to pop it.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
        case android.R.id.home:
            // popBackStack is queued, not immediate, so this call still sees the old depth;
            // onBackStackChanged runs shouldDisplayHomeUp again after the pop.
            getFragmentManager().popBackStack();
            shouldDisplayHomeUp();
            return true;
        case R.id.menu_slide:
            startSlideShow();
            return true;
        case R.id.menu_camera:
            GalleryUtils.startCameraActivity(this);
            return true;
        case R.id.menu_licenses:
            startActivity(new Intent(this, LicenseActivity.class));
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Forwards the slideshow request to the content fragment when it is a PhotoGridFragment or a
     * GroupViewerFragment; any other fragment, or none, ignores it.
     */
    private void startSlideShow() {
        final Fragment f = mFragmentManager.findFragmentById(R.id.content);
        if (f instanceof PhotoGridFragment) {
            ((PhotoGridFragment) f).onSlideShowClick();
        } else if (f instanceof GroupViewerFragment) {
            ((GroupViewerFragment) f).onSlideShowClick();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the drawer indicator to the drawer's open state once the layout has restored it.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can carry a new locale, so it is checked before the toggle and
        // the floating button adapt to the new configuration.
        handleLocaleChangeIfNeeded();
        mDrawerToggle.onConfigurationChanged(newConfig);
        mIsLandscape = getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Animated here, unlike the first placement in onCreate, because the button is already on
        // screen.
        updateFloatingActionButtonControllerAlignment(true);
    }

    /**
     * Stores the new locale before notifying the strategies, so a second call with the same locale
     * does nothing.
     */
    private void handleLocaleChangeIfNeeded() {
        final String currentLocale = GalleryUtils.getSafeLocaleString();
        // A null mLocale never equals the current locale, so it always counts as a change. Every
        // grouping strategy is then told about the new locale.
        if (!currentLocale.equals(mLocale)) {
            mLocale = currentLocale;
            mSharedPreferences.edit().putString("locale_pref", mLocale).apply();
            final GroupManager groupManager =
                    GroupManager.getInstance(getApplicationContext());
            for (GroupingStrategy strategy : groupManager.getGroupingStrategies()) {
                strategy.handleLocaleChange();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
        // With the back stack empty, the title and logo come back from the view item that
        // updateActionBarIcon saved as the list's tag.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            updateActionBarIcon((DrawerItem) mDrawerList.getTag());
        }
    }

    /**
     * Any back stack entry turns the drawer indicator into an up arrow and locks the drawer closed
     * over the pushed fragment; an empty stack unlocks it again.
     */
    public void shouldDisplayHomeUp() {
        final boolean canback = getFragmentManager().getBackStackEntryCount() > 0;
        mDrawerToggle.setDrawerIndicatorEnabled(!canback);
        mDrawerLayout
                .setDrawerLockMode(
                        canback ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                                : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Shows the item's upper-cased label, and its icon or the default logo when the icon id is 0
     * or less. The item is kept as mDrawerList's tag, which onDrawerClosed and onBackStackChanged
     * read back to restore the title.
     */
    private void updateActionBarIcon(DrawerItem item) {
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(item.getLabel().toUpperCase());
        if (item.getIconResId() > 0) {
            actionBar.setLogo(item.getIconResId());
        } else {
            actionBar.setLogo(R.drawable.ic_action_bar);
        }
        mDrawerList.setTag(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((GalleryApp) getApplication()).cleanup();
        // shutdownNow interrupts any running task and drops queued ones.
        mExecutorService.shutdownNow();
    }

    /**
     * Builds the drawer in order: callbacks, fixed entries, adapter, then provider entries and the
     * stored selection. Provider entries depend on known accounts. So when isPlayServicesAvailable
     * is true and no accounts are cached, that last step waits for loadPicasaAccounts; otherwise
     * it runs at once.
     */
    private void initDrawer() {
        registerForContextMenu(mDrawerList);
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection isn't applied yet. The drawer closes first and onDrawerClosed
                // applies the stored position, so the content doesn't change under the sliding
                // drawer.
                closeDrawer();
                mPendingDrawerPosition = position;
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_material_light_navigation_drawer, R.string.app_name,
                R.string.app_name) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                getActionBar()
                        .setBackgroundDrawable(new ColorDrawable(mActionBarColor));
                final View v = findViewById(R.id.content);
                // Shifts the content right by up to a quarter of the drawer width as it opens. The
                // width is divided as an int before the multiply: a 300 px drawer gives 75, and at
                // slideOffset 0.5 the cast truncates 37.5, so scrollX is -37.
                v.setScrollX((int) -((drawerView.getWidth() / 4) * slideOffset));
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                Object lastItem = mDrawerList.getTag();
                if (lastItem != null && lastItem instanceof DrawerItem) {
                    // revert to the last selected tab
                    DrawerItem item = (DrawerItem) lastItem;
                    updateActionBarIcon(item);
                }
                // A tap stored while the drawer was open is applied now with onClick true, then
                // cleared, so a later close without a tap changes nothing.
                if (mPendingDrawerPosition != -1) {
                    drawerItemSelected(mPendingDrawerPosition, true);
                }
                mPendingDrawerPosition = -1;
                mFloatingActionButtonController.scaleOut();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // While the drawer is open, the action bar shows the app name and the default
                // logo.
                ActionBar actionBar = getActionBar();
                actionBar.show();
                final String appName = getString(R.string.app_name);
                actionBar.setTitle(appName.toUpperCase());
                actionBar.setLogo(R.drawable.ic_action_bar);
                // Drops any stale pending tap; the add-provider button is shown while the drawer
                // is open and hidden again on close.
                mPendingDrawerPosition = -1;
                mFloatingActionButtonController.scaleIn(0);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Pick mode offers only the media view, which is why restoreStoredDrawerState uses cluster
        // 33 there.
        if (!isPickMode()) {
            // don't add these if we're in pick mode
            mDrawerItems.add(
                    new DrawerViewTypeItem(2, getString(R.string.events),
                            R.drawable.ic_moments));
            mDrawerItems.add(
                    new DrawerViewTypeItem(1, getString(R.string.albums),
                            R.drawable.ic_albums));
        }
        mDrawerItems
                .add(new DrawerViewTypeItem(33, getString(R.string.media),
                        R.drawable.ic_gallery));

        mDrawerItems.add(new DrawerTitleItem(getString(R.string.data_sources)));

        // The all-sources entry is permanent; updateDrawerForProviders appends provider entries
        // after it.
        mDataSourceAllItem =
                new DrawerDataSourceTypeItem(0,
                        getString(R.string.data_source_all),
                        DataSourceType.TYPE_ALL);
        mDrawerItems.add(mDataSourceAllItem);
        mDrawerAdapter = new DrawerAdapter(this, R.layout.drawer_list_item, mDrawerItems);

        // It reads provider state directly, not the drawer, so running it before provider entries
        // exist gives the same result.
        mExecutorService.submit(mUpdateAddProviderButton);

        mDrawerList.setAdapter(mDrawerAdapter);
        if (GalleryUtils.isPlayServicesAvailable(this) &&
                PicasaConfiguration.getPicasaAccounts().length == 0) {
            PicasaConfiguration.loadPicasaAccounts(this,
                    new AccountManagerCallback<Account[]>() {
                        @Override
                        public void run(AccountManagerFuture<Account[]> future) {
                            // The account load is asynchronous, so the activity may be finishing
                            // or gone by the time it completes.
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            if (mIsResumed) {
                                updateDrawerForProviders();
                                restoreStoredDrawerState();
                            }
                        }
                    });
        } else {
            updateDrawerForProviders();
            restoreStoredDrawerState();
        }
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mDrawerRoot);
    }

    /**
     * True only when the launch intent's data_source_type extra is exactly local; a missing extra
     * compares as null and gives false. When true, the stored view and source are neither read nor
     * written.
     */
    private boolean forceDataTypeLocal() {
        return TextUtils.equals(getIntent().getStringExtra("data_source_type"), "local");
    }

    /**
     * Selects the view first, then the source. The view goes first because selecting it assigns
     * mGalleryFragment, which the source selection then configures. Example outside pick mode with
     * no stored prefs: cluster 2 (events) at position 0, then TYPE_ALL at position 4.
     */
    private void restoreStoredDrawerState() {
        int lastViewed = 33;
        if (!isPickMode() && !forceDataTypeLocal()) {
            // only bother to restore last view/source settings for non pick mode
            // don't restore last view if we have to force datasource type to be local
            lastViewed = mSharedPreferences
                    .getInt("drawer_last_view_pref", 2);
        }

        drawerItemSelected(getPositionForClusterType(lastViewed), false);

        // restore last viewed data source
        String source =
                mSharedPreferences
                        .getString("drawer_last_source_pref",
                                DataSourceType.TYPE_ALL.name());

        if (forceDataTypeLocal()) {
            // if the intent requests local data source, override
            source = DataSourceType.TYPE_LOCAL.name();
        }

        ((GalleryApp) getApplication()).mDataSourceType = DataSourceType.valueOf(source);

        // A stored provider that is no longer authenticated has no key in mProviderItems, so
        // indexOf(null) gives -1 and the all-sources entry is selected instead.
        int position = getPositionOfDataSource(((GalleryApp) getApplication()).mDataSourceType);
        if (position < 0) {
            // provider was removed
            position = getPositionOfDataSource(DataSourceType.TYPE_ALL);
        }
        drawerItemSelected(position, false);

        // Opens the drawer once, on the first run only, and records that it did.
        if (!mSharedPreferences
                .getBoolean("drawer_first_run_key_name", false)) {
            mDrawerLayout.openDrawer(mDrawerRoot);
            mSharedPreferences.edit().putBoolean("drawer_first_run_key_name", true)
                    .apply();
        }
    }

    /**
     * Reconciles the drawer with provider authentication: adds an entry for each newly
     * authenticated provider and removes the entry of each one that is no longer authenticated. It
     * can run on a callback thread, so the adapter refresh is posted to the UI thread. If the
     * removed entry was checked, the gallery first switches to all sources while both collections
     * still hold the entry, because isItemSelected and clearItemSelectedForType look it up there.
     */
    public void updateDrawerForProviders() {
        for (DataSourceType type : DataSourceTypeManager.getProviders()) {
            if (type == DataSourceType.TYPE_ALL) {
                continue;
            }
            final DrawerItem drawerItem = mProviderItems.get(type);
            if (type.isProviderAuthenticated(this)) {
                if (drawerItem == null) {
                    DrawerDataSourceTypeItem item = getDataSourceItemForType(type);
                    // New provider entries go after every existing entry, so their positions
                    // depend on when each provider was added.
                    mDrawerItems.add(item);
                    mProviderItems.put(type, item);
                }
            } else {
                if (drawerItem != null) {
                    if (isItemSelected(drawerItem)) {
                        // reset to the ALL provider if current selected provider was removed
                        mGalleryFragment.onDataSourceChanged(DataSourceType.TYPE_ALL);
                        setItemSelectedForType(DataSourceType.TYPE_ALL);
                        clearItemSelectedForType(type);
                    }
                    mDrawerItems.remove(drawerItem);
                    mProviderItems.remove(type);
                }
            }
        }

        // A change in authentication can change how many remote providers are set up, so the
        // add-provider button is re-evaluated.
        mExecutorService.submit(mUpdateAddProviderButton);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDrawerAdapter.notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Counts remote providers (all but TYPE_ALL and TYPE_LOCAL) and how many are set up.
     * TYPE_PICASA counts as set up only with no unconfigured accounts; others count when
     * authenticated. The button shows while any remote provider is not set up: 2 of 3 set up shows
     * it, 3 of 3 hides it. The result is posted to the UI thread.
     */
    private Runnable mUpdateAddProviderButton = new Runnable() {
        @Override
        public void run() {
            int totalRemoteProviderCount = 0;
            int totalActiveRemoteProviderCount = 0;
            // check whether we should give click for add a new provider
            for (DataSourceType type : DataSourceTypeManager.getProviders()) {
                if (type != DataSourceType.TYPE_ALL && type != DataSourceType.TYPE_LOCAL) {
                    totalRemoteProviderCount++;
                    if (type == DataSourceType.TYPE_PICASA) {
                        if (PicasaConfiguration.getUnConfiguredAccounts(GalleryActivity.this)
                                .size() == 0) {
                            totalActiveRemoteProviderCount++;
                        }
                    } else {
                        if (type.isProviderAuthenticated(GalleryActivity.this)) {
                            totalActiveRemoteProviderCount++;
                        }
                    }
                }
            }
            final boolean showAddProviderFinal =
                    totalActiveRemoteProviderCount < totalRemoteProviderCount;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (showAddProviderFinal) {
                        mFloatingActionButtonController.scaleIn(0);
                    } else {
                        mFloatingActionButtonController.scaleOut();
                    }
                }
            });
        }
    };

    /**
     * Reads the list's checked state at the item's current index; an item missing from the list
     * gives index -1, which reads as unchecked.
     */
    private boolean isItemSelected(final DrawerItem drawerItem) {
        final int position = mDrawerItems.indexOf(drawerItem);
        return mDrawerList.getCheckedItemPositions().get(position, false);
    }

    /**
     * Also stores the type as the last source, the same pref that drawerItemSelected writes.
     */
    private void setItemSelectedForType(DataSourceType type) {
        mDrawerList.setItemChecked(getPositionOfDataSource(type), true);
        mSharedPreferences.edit()
                .putString("drawer_last_source_pref", type.name())
                .apply();
    }

    /**
     * All-sources uses its fixed entry. Providers use mProviderItems, and a provider without an
     * entry gives indexOf(null), which is -1.
     */
    private int getPositionOfDataSource(DataSourceType type) {
        int position;
        if (type == DataSourceType.TYPE_ALL) {
            position = mDrawerItems.indexOf(mDataSourceAllItem);
        } else {
            final DrawerItem item = mProviderItems.get(type);
            position = mDrawerItems.indexOf(item);
        }
        return position;
    }

    /**
     * Linear scan for the view entry with the given cluster type; returns -1 when it is absent, as
     * clusters 1 and 2 are in pick mode.
     */
    private int getPositionForClusterType(int clusterType) {
        for (int i = 0; i < mDrawerItems.size(); i++) {
            DrawerItem item = mDrawerItems.get(i);
            if (item instanceof DrawerViewTypeItem &&
                    ((DrawerViewTypeItem) item).getClusterType() == clusterType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Must run before the provider is dropped from mProviderItems; otherwise the lookup finds
     * nothing and the call unchecks position -1.
     */
    private void clearItemSelectedForType(DataSourceType type) {
        final DrawerItem item = mProviderItems.get(type);
        final int position = mDrawerItems.indexOf(item);
        mDrawerList.setItemChecked(position, false);
    }

    /**
     * Checks drawerItem and unchecks every other enabled entry of the same type, so one view and
     * one source stay checked side by side. Entries whose isEnabled is false are left untouched.
     */
    private void setItemSelected(DrawerItem drawerItem) {
        if (drawerItem == null) {
            return;
        }
        final int count = mDrawerItems.size();
        for (int i = 0; i < count; i++) {
            DrawerItem item = mDrawerItems.get(i);
            if (item.isEnabled()) {
                if (drawerItem.equals(item)) {
                    mDrawerList.setItemChecked(i, true);
                } else if (item.getType() == drawerItem.getType()) {
                    mDrawerList.setItemChecked(i, false);
                }
            }
        }
    }

    /**
     * Uses the type's logo as the icon and its display string as the label.
     */
    private DrawerDataSourceTypeItem getDataSourceItemForType(DataSourceType type) {
        return new DrawerDataSourceTypeItem(type.getLogo(), type.getDataSourceString(this), type);
    }

    public boolean doProviderSync() {
        return mDoProviderSync;
    }

    public void setDoProviderSync(boolean doProviderSync) {
        mDoProviderSync = doProviderSync;
    }

    /**
     * animate is false for the first placement after layout and true after a configuration change.
     */
    private void updateFloatingActionButtonControllerAlignment(boolean animate) {
        int align = FloatingActionButtonController.ALIGN_MIDDLE;
        if (mIsLandscape) {
            align = FloatingActionButtonController.ALIGN_END;
        }

        mFloatingActionButtonController.align(align, 0, 0, animate);
    }

    @Override
    protected View getRootView() {
        return mDrawerLayout;
    }

    /**
     * Events prepared for a pending share, held until the share activity returns.
     */
    private List<Event> mLastShareMetrics;

    public void setLastShareMetrics(List<Event> lastShareData) {
        mLastShareMetrics = lastShareData;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                int resultCode,
                                Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Share requests use the SHARE ordinal as their request code. The events are sent once and
        // then cleared, so a later result can't resend them; a result with none stored is logged
        // and ignored.
        if (requestCode == DownloadHelper.RequestType.SHARE.ordinal()) {
            if (mLastShareMetrics == null) {
                Log.i(TAG, "onActivityResult found unexpectedly NULL share metrics");
                return;
            }
            MetricsHelper.sendEvents(mLastShareMetrics);
            mLastShareMetrics = null;
        }
    }
}
