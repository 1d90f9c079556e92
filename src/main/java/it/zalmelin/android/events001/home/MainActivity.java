/*
 * Main events screen. It works out a position from an override, location fixes or fixed defaults,
 * asks EAPIEvents to fetch events around that position, and through the EventsFetchListener
 * callbacks rebuilds a flat list of section headers and events for an EAPIEventAdapter. A footer
 * of ten day buttons jumps the list to a section and also follows the list as it scrolls. Three
 * category tabs are switched by buttons or by horizontal swipes. Search mode hides tabs and footer
 * and forces distance sorting until closed. Much state is static and shared with other screens,
 * and fetchEventsFromScratch does nothing until onResume has set activityIsReady.
 */
package it.zalmelin.android.events001.home;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import io.fabric.sdk.android.Fabric;

import it.zalmelin.android.events001.EventDetailsActivity;
import it.zalmelin.android.events001.FavoritesActivity;
import it.zalmelin.android.events001.LocationActivity;
import it.zalmelin.android.events001.R;
import it.zalmelin.android.events001.api.EAPIEvent;
import it.zalmelin.android.events001.api.EAPIEventCategory;
import it.zalmelin.android.events001.api.EAPIEventSection;
import it.zalmelin.android.events001.api.EAPIEvents;
import it.zalmelin.android.events001.api.EarthDistance;
import it.zalmelin.android.events001.tracking.EAPITracking;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements EAPIEvents.EventsFetchListener {

    /**
     * Values stored in sorting. BY_DATE makes the fetch ask for date order and makes
     * loadFilteredEvents walk EAPIEvent.allSections; any other value uses byDistanceSections.
     */
    public static int BY_DATE = 0;
    public static int BY_DISTANCE = 1;

    /**
     * Selected category tab, kept within 0 to 2 by goToNextTab and goToPreviousTab; switchTab maps
     * each value to one of the three didSelectCategory methods.
     */
    int currentTabIndex = 0;

    /**
     * Static, so it outlives a recreated screen; opening search overwrites it with BY_DISTANCE
     * after saving it in lastSorting.
     */
    public static int sorting = BY_DATE;
    /**
     * Counts listener callbacks, null ones included; once a fix is known and the count reaches 3,
     * the listener is removed from the location manager.
     */
    public static int locationUpdatesCounter = 0;
    /**
     * When non-null, these coordinates win over any location fix in getCurrentLat and
     * getCurrentLon.
     */
    public static Double latitude, longitude;
    public static String locationName, searchTerms;
    /**
     * Set at the start of every onResume; the static coordinate getters dereference it, so they
     * need a screen that has been resumed at least once.
     */
    public static MainActivity instance;
    /**
     * Fallback coordinates used when there is neither an override nor a fix, and also when
     * isValidLocation rejects a position.
     */
    public static double defaultLat = 46.06904160412088, defaultLon = 11.12376461302176;
    /**
     * Search radius passed unchanged to EAPIEvents.fetchAllEvents.
     */
    public static Double locationRangeKm = 40d;
    /**
     * One-shot request for a refetch; onResume clears it before fetching.
     */
    public static boolean needsFullRefreshOnNextAppearance = false;
    /**
     * Cleared by the first onResume that reads it, so location setup is not repeated on later
     * resumes while the flag stays false.
     */
    public static boolean needsToSetupLocation = true;
    /**
     * Epoch milliseconds of the last fetchEventsFromScratch that got past its readiness check; 0
     * means no fetch yet, which lastRefreshIsTooOld treats as stale.
     */
    public static long lastFullRefreshTime = 0;
    /**
     * Sorting in force when search mode was entered, put back by the search close listener.
     */
    public static int lastSorting = BY_DISTANCE;

    public SearchView searchView;
    public Button btnSearchRetry;
    public LinearLayout llTabs;
    public RelativeLayout rlFooter;
    public LinearLayout llHeaderView;
    public RelativeLayout headerView;
    public HorizontalScrollView llDateFiltersScrollView;
    public View searchSeparator;
    public ImageView logo;
    public Button btnFavorites;
    public TextView lblFavorites;
    public FloatingActionButton btnFilters;
    public ListView listView;
    public View listViewCover;

    public RelativeLayout rlFavorites;
    public ImageView imgFavorites;

    /**
     * Section matching the highlighted footer button, resolved through
     * EAPIEventSection.sectionForIndex.
     */
    public EAPIEvent.sections currentDateFilterSelection;
    public Button btnDateFilter0;
    public Button btnDateFilter1;
    public Button btnDateFilter2;
    public Button btnDateFilter3;
    public Button btnDateFilter4;
    public Button btnDateFilter5;
    public Button btnDateFilter6;
    public Button btnDateFilter7;
    public Button btnDateFilter8;
    public Button btnDateFilter9;
    /**
     * Index i in each of these footer arrays is the i-th day button; they are built in
     * setupFooter, so every method that reads them needs setupFooter to have run first.
     */
    Button dateFilterButtons[];

    public RelativeLayout btnDateFilter0l;
    public RelativeLayout btnDateFilter1l;
    public RelativeLayout btnDateFilter2l;
    public RelativeLayout btnDateFilter3l;
    public RelativeLayout btnDateFilter4l;
    public RelativeLayout btnDateFilter5l;
    public RelativeLayout btnDateFilter6l;
    public RelativeLayout btnDateFilter7l;
    public RelativeLayout btnDateFilter8l;
    public RelativeLayout btnDateFilter9l;
    public RelativeLayout dateFilterLayouts[];

    public TextView btnDateFilter0Day;
    public TextView btnDateFilter1Day;
    public TextView btnDateFilter2Day;
    public TextView btnDateFilter3Day;
    public TextView btnDateFilter4Day;
    public TextView btnDateFilter5Day;
    public TextView btnDateFilter6Day;
    public TextView btnDateFilter7Day;
    public TextView btnDateFilter8Day;
    public TextView btnDateFilter9Day;
    TextView dateFilterDays[];

    public TextView btnDateFilter0Month;
    public TextView btnDateFilter1Month;
    public TextView btnDateFilter2Month;
    public TextView btnDateFilter3Month;
    public TextView btnDateFilter4Month;
    public TextView btnDateFilter5Month;
    public TextView btnDateFilter6Month;
    public TextView btnDateFilter7Month;
    public TextView btnDateFilter8Month;
    public TextView btnDateFilter9Month;
    TextView dateFilterMonths[];

    /**
     * Ten calendars, entry i being now plus i days; only used to label the footer.
     */
    Calendar dateFilterRanges[];

    public Button btnMapClose;

    /**
     * Latest accepted fix. It stays null until the first non-null fix, and that first fix is what
     * triggers the first location-based fetch.
     */
    public Location mLastLocation;
    public LocationManager mLocationManager;
    public LocationListener mLocationListener;

    /**
     * Recomputed on each fetch from isValidLocation; true means the default coordinates were sent
     * instead.
     */
    public boolean positionNotSupported = false;
    public boolean positionNotSupportedAlertAlreadyShown = false;

    public boolean internetNotAvailableAlertAlreadyShown = false;

    /**
     * Reused list handed to the adapter: null entries stand for section headers, the reload row
     * and the bottom spacer, non-null ones are events.
     */
    public ArrayList<EAPIEvent> filteredEvents = new ArrayList<>();

    public EAPIEventCategory.categories selectedCategory = EAPIEventCategory.categories.allEvents;
    /**
     * Size of filteredEvents after the last rebuild, including header and trailing null rows; -1
     * before any rebuild.
     */
    public int lastFilteredEventsSize = -1;

    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;

    /**
     * Gate for fetchEventsFromScratch, so location callbacks or setup code arriving before the
     * first onResume do not start a fetch.
     */
    public boolean activityIsReady = false;

    /**
     * While true, loadFilteredEvents reads the allEvents category instead of the selected tab, and
     * the tabs and footer are hidden.
     */
    public boolean searchMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setupFooter(true), which selects a section through EAPIEventSection and
        // loads the list.
        EAPIEventSection.initDates(this);

        // set up analytics
        Fabric.with(this, new Answers());

        // set up the view
        setContentView(R.layout.activity_main);
        // Placeholder title; the layout shows a logo in the header instead.
        setTitle("...");

        // load saved preferences
        Settings.loadLastPreferences(this);

        // setup views
        listView = (ListView) findViewById(R.id.listView);
        // listView is looked up before setupFooter(true) because that call fills it through
        // loadFilteredEvents; the search views must exist before setupSearchView attaches
        // listeners to them.
        searchView = (SearchView) findViewById(R.id.searchView);
        btnSearchRetry = (Button) findViewById(R.id.btnSearchRetry);
        llDateFiltersScrollView = (HorizontalScrollView) findViewById(R.id.llDateFiltersScrollView);
        setupSearchView();
        logo = (ImageView) findViewById(R.id.logo);
        llTabs = (LinearLayout) findViewById(R.id.llTabs);
        rlFooter = (RelativeLayout) findViewById(R.id.llDateFilters);
        searchSeparator = findViewById(R.id.searchSeparator);
        btnFilters = (FloatingActionButton) findViewById(R.id.fab);
        headerView = (RelativeLayout) findViewById(R.id.headerView);
        llHeaderView = (LinearLayout) findViewById(R.id.llHeaderView);

        // setup date filters
        setupFooter(true);

        // set up list change update
        AbsListView.OnScrollListener scroller = new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // do nothing
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The footer day is recalculated only once scrolling stops, not on every frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                    try {
                        fixCurrentFooterSelection();
                    } catch (Exception e) {}
                }
            }

        };
        // Keeps the footer highlight in sync with whichever section is at the bottom of the
        // visible rows.
        listView.setOnScrollListener(scroller);

        // set up touch to change tab
        setupTabChanges();

        // set up cover
        listViewCover = findViewById(R.id.listViewCover);
        // Starts the cover fully transparent, so it only shows during animateTabChange.
        hideCover();

    }

    protected void onResume() {
        // Set before anything else because getCurrentLat and getCurrentLon read
        // instance.mLastLocation, and fetchEventsFromScratch calls them.
        instance = this;

        super.onResume();

        // Static flag, so permission and location setup happen on the first resume rather than on
        // every return to this screen.
        if (needsToSetupLocation) {
            needsToSetupLocation = false;
            setupLocationStuffs();
        }

        // On the first resume lastFullRefreshTime is still 0, so lastRefreshIsTooOld() is true and
        // the first fetch always happens here. activityIsReady must be set before calling
        // fetchEventsFromScratch(), which returns early while it is false; it is set on every
        // resume, so a screen recreated soon after a refresh can still fetch.
        activityIsReady = true;
        if (needsFullRefreshOnNextAppearance || lastRefreshIsTooOld() /* after 30 mins */) {
            needsFullRefreshOnNextAppearance = false;
            fetchEventsFromScratch();
        }

        // Relabels the ten days from the current date without moving the selection, so a screen
        // left open past midnight shows the right days.
        setupFooter(false);

    }

    @Override
    protected void onDestroy() {
        // The location updates end with the screen, however few fixes have arrived.
        try {
            mLocationManager.removeUpdates(mLocationListener);
        } catch (Exception ex) {}
        super.onDestroy();
    }

    /**
     * Integer division turns the millisecond gap into whole minutes, so 31 minutes gives true and
     * 30 minutes 59 seconds gives 30, which is false. Math.abs makes a clock set backwards also
     * count as a gap.
     */
    public static boolean lastRefreshIsTooOld() {
        long now = (new Date()).getTime();
        return Math.abs(lastFullRefreshTime - now) / 60000 > 30;
    }

    public void setupLocationStuffs() {
        // Runtime permission exists from API 23 on; older releases grant it at install, so
        // location starts directly there.
        boolean marshmallowOrSuccessive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (marshmallowOrSuccessive) {
            int locationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                // Request code 1001 is the one onRequestPermissionsResult matches; the outcome
                // arrives there, not here.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
            } else {
                startLocationStuff();
            }
        } else {
            startLocationStuff();
        }
    }

    @SuppressLint("MissingPermission")
    public void startLocationStuff() {
        // Needs ACCESS_FINE_LOCATION to have been granted already; the lint check is suppressed
        // because setupLocationStuffs or onRequestPermissionsResult checks it before calling.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Reset so the three-callback limit counts from this registration.
        locationUpdatesCounter = 0;

        // The first fix triggers a fetch. Later fixes trigger a refetch only when they are more
        // than 5 km from the previous fix. Each refetch also saves the location through Settings.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                if (location != null) {
                    boolean needsFirstFetch = false;
                    boolean locationIsDifferent = false;

                    if (mLastLocation == null) {
                        needsFirstFetch = true;
                    }

                    // With no earlier fix, mLastLocation is null and the distance call throws; the
                    // catch leaves locationIsDifferent false and needsFirstFetch covers that case.
                    // For example, a 6 km jump refetches and a 3 km one does not.
                    try {
                        double r = EarthDistance.distanceInKmBetweenEarthCoordinates(location.getLatitude(), location.getLongitude(), mLastLocation.getLatitude(), mLastLocation.getLongitude());
                        locationIsDifferent = (r > 5);
                    } catch (Exception ex) {}

                    // Stored even when too close to refetch, so the next comparison is against
                    // this fix and not against the position of the last fetch.
                    mLastLocation = location;

                    if (needsFirstFetch || locationIsDifferent) {
                        // Fetching touches the list view, so it runs on the UI thread;
                        // runOnUiThread runs it at once when already there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fetchEventsFromScratch();
                            }
                        });
                        Settings.saveDefaultLocation(MainActivity.this);
                    }
                }

                // Counted after the null check, so null callbacks also use up the count. When the
                // three cached fixes replayed below are all present, the count reaches 3 during
                // setup and updates are removed at once.
                locationUpdatesCounter++;
                if (mLastLocation != null && locationUpdatesCounter >= 3) {
                    try {
                        mLocationManager.removeUpdates(mLocationListener);
                    } catch (Exception ex) {}
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        };

        // All three providers are registered, so whichever answers first supplies the position.
        String[] providers = {
                LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER
        };

        for (String provider: providers) {
            try {
                // Zero time and zero distance ask for every update. The per-provider catch lets a
                // missing or disabled provider be skipped without stopping the others.
                mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
            }
            catch (Exception ex) {}
        }

        // Feeds cached fixes through the same listener, so the list can load before any fresh fix;
        // a later provider's cached fix replaces an earlier one.
        for (String provider: providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l != null) {
                mLocationListener.onLocationChanged(l);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1001: {
                // An empty result, as when the request is interrupted, matches neither branch and
                // leaves location unset.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationStuff();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Refusing location ends the screen once the dialog is acknowledged.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.location_needed_title);
                    builder.setMessage(R.string.location_needed_message);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    @Override
    public void didFetchEventsPage() {
        // A page is shown only when the adapter has asked for one or the list is still empty. For
        // example, the first page after fetchEventsFromScratch emptied the list is loaded, while a
        // later page is ignored until the adapter sets waitingForNewPage.
        if (!EAPIEventAdapter.waitingForNewPage && listView.getAdapter().getCount() != 0) {
            return;
        }
        EAPIEventAdapter.waitingForNewPage = false;
        // The callback may arrive off the UI thread, and rebuilding the list must happen on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("MainActivity /events/loadFilteredEvents");
                loadFilteredEvents();
            }
        });
    }
    @Override
    public void didFetchAllEvents() {}

    public void fetchEventsFromScratch() {
        // Calls made before onResume, such as location fixes delivered during setup, are dropped;
        // onResume's stale-refresh check then makes the fetch.
        if (!activityIsReady) {
            return;
        }

        System.out.println("MainActivity /events/fetchEventsFromScratch");

        // Empties the list straight away, so old results disappear while the new fetch runs and
        // didFetchEventsPage sees an empty adapter.
        setAdapter(new ArrayList<EAPIEvent>());

        // Stamped before the request, so a fetch that fails still counts as recent and onResume
        // waits another 30 minutes before retrying on its own.
        lastFullRefreshTime = (new Date()).getTime();

        try {
            Double lat = getCurrentLat(), lon = getCurrentLon();
            if (isValidLocation(lat,lon)) {
                positionNotSupported = false;
            } else {
                positionNotSupported = true;
                lat = defaultLat;
                lon = defaultLon;
            }
            // The boolean asks for date ordering; searchTerms is null outside search. Any
            // exception, including from the getters when instance is null, is swallowed and the
            // list stays empty.
            EAPIEvents.fetchAllEvents(this, lat, lon, locationRangeKm, sorting == BY_DATE, searchTerms);
        } catch (Exception ex) {}
    }

    Integer nextPositionToShow = null;
    public void nextPageRequested () {
        // Rebuilding replaces the adapter and resets scrolling, so the last visible row is kept
        // and restored by loadFilteredEvents.
        nextPositionToShow = listView.getLastVisiblePosition();
        loadFilteredEvents();
    }

    public void loadFilteredEvents() {
        filteredEvents.clear();

        // One slot per footer day index; a section with no events keeps 10000.
        Integer positionsValues[] = {
                10000, 10000, 10000, 10000, 10000,
                10000, 10000, 10000, 10000, 10000,
        };

        EAPIEventCategory.categories allEventsCategory = EAPIEventCategory.categories.allEvents;

        EAPIEvent.sections allSections[];

        if (sorting == BY_DATE) {
            allSections = EAPIEvent.allSections;
        } else {
            allSections = EAPIEvent.byDistanceSections;
        }

        for (EAPIEvent.sections section: allSections) {
            // organizedEvents maps category to section to events; the list is rebuilt from memory
            // here, without a network call.
            Collection<EAPIEvent> newEvents = EAPIEvents.organizedEvents.get(searchMode ? allEventsCategory : selectedCategory).get(section);

            // Empty sections get no header, so their footer position stays 10000.
            if (newEvents.size() == 0) {
                continue;
            }

            int sectionIndex = EAPIEventSection.indexForSection(section);

            // Records the header row for this section. If the first non-empty section has 3 events
            // and the next has 2, their headers land at 0 and 4, the reload row at 7 and the
            // spacer at 8.
            positionsValues[sectionIndex] = filteredEvents.size();

            // a null item marks the section header
            filteredEvents.add(null);
            filteredEvents.addAll(newEvents);
        }


        int reloadItemPos = filteredEvents.size();
        filteredEvents.add(null);

        int bottomSpacingPos = filteredEvents.size();
        filteredEvents.add(null);

        lastFilteredEventsSize = filteredEvents.size();
        System.out.println("MainActivity /events/willSetAdapter, count: " + filteredEvents.size());
        setAdapter(filteredEvents, Arrays.asList(positionsValues), reloadItemPos, bottomSpacingPos);
        listView.setVisibility(View.VISIBLE);

        // An explicit nextPositionToShow wins over the adapter's saved index, and both are cleared
        // once used. The saved index is moved back one row and floored at 0, so 12 gives 11 and 0
        // stays 0.
        if (nextPositionToShow != null) {
            listView.setSelection(nextPositionToShow);
            EAPIEventAdapter.lastIndexShownBeforePageReload = null;
            nextPositionToShow = null;
        } else if (EAPIEventAdapter.lastIndexShownBeforePageReload != null) {
            int p = Math.max(EAPIEventAdapter.lastIndexShownBeforePageReload - 1, 0);
            listView.setSelection(p);
            EAPIEventAdapter.lastIndexShownBeforePageReload = null;
        }
    }

    public void locationTapped(View v) {
        activityChangeRequested = true;
        Intent i = new Intent(this, LocationActivity.class);
        startActivity(i);
    }

    public void setupSearchView() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String searchQuery) {
                // Reset so alerts already shown may appear again for the new search.
                positionNotSupportedAlertAlreadyShown = false;
                internetNotAvailableAlertAlreadyShown = false;

                // Stored even for a blank query, which leaves an empty string; a blank query then
                // empties the list instead of fetching.
                searchTerms = searchQuery.trim().toLowerCase();
                if (searchQuery != null && !searchQuery.isEmpty() && !searchQuery.trim().isEmpty()) {
                    fetchEventsFromScratch();
                    EAPITracking.didSearch(searchTerms);
                } else {
                    setAdapter(new ArrayList<EAPIEvent>());
                }

                // Hides the soft keyboard from whichever view holds focus, then clears focus from
                // the search field.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                searchView.clearFocus();

                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                // Clearing the text empties the list without refetching; the unfiltered list comes
                // back only when search is closed.
                if (newText == null || newText.isEmpty() || newText.trim().isEmpty()) {
                    setAdapter(new ArrayList<EAPIEvent>());
                }
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logo.setVisibility(View.INVISIBLE);
                llTabs.setVisibility(View.GONE);
                searchSeparator.setVisibility(View.VISIBLE);
                btnSearchRetry.setVisibility(View.VISIBLE);
                // The list stays hidden until a search is submitted, and sorting is forced to
                // distance after saving the old value.
                listView.setVisibility(View.INVISIBLE);
                rlFooter.setVisibility(View.GONE);
                btnFilters.setVisibility(View.GONE);
                searchMode = true;
                lastSorting = sorting;
                sorting = BY_DISTANCE;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Terms are cleared and the sorting restored before the fetch, so the reload is
                // unfiltered and sorted as before the search.
                searchTerms = null;
                sorting = lastSorting;
                fetchEventsFromScratch();
                logo.setVisibility(View.VISIBLE);
                llTabs.setVisibility(View.VISIBLE);
                rlFooter.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                searchSeparator.setVisibility(View.GONE);
                btnSearchRetry.setVisibility(View.GONE);
                btnFilters.setVisibility(View.VISIBLE);
                searchMode = false;
                return false;
            }
        });
    }

    public void searchRetryPressed(View v) {
        fetchEventsFromScratch();
    }

    /**
     * Like the other two category handlers, this rebuilds from events already fetched. switchTab
     * calls it with a null view.
     */
    public void didSelectCategory1(View v) {
        findViewById(R.id.btnCategory1).setBackgroundResource(R.drawable.selected_tab_line);
        findViewById(R.id.btnCategory2).setBackgroundResource(R.drawable.unselected_tab_line);
        findViewById(R.id.btnCategory3).setBackgroundResource(R.drawable.unselected_tab_line);
        selectedCategory = EAPIEventCategory.categories.allEvents;
        currentTabIndex = 0;
        loadFilteredEvents();

        EAPITracking.didSelect(selectedCategory);
    }

    public void didSelectCategory2(View v) {
        findViewById(R.id.btnCategory1).setBackgroundResource(R.drawable.unselected_tab_line);
        findViewById(R.id.btnCategory2).setBackgroundResource(R.drawable.selected_tab_line);
        findViewById(R.id.btnCategory3).setBackgroundResource(R.drawable.unselected_tab_line);
        selectedCategory = EAPIEventCategory.categories.foodAndCultural;
        currentTabIndex = 1;
        loadFilteredEvents();

        EAPITracking.didSelect(selectedCategory);
    }

    public void didSelectCategory3(View v) {
        findViewById(R.id.btnCategory1).setBackgroundResource(R.drawable.unselected_tab_line);
        findViewById(R.id.btnCategory2).setBackgroundResource(R.drawable.unselected_tab_line);
        findViewById(R.id.btnCategory3).setBackgroundResource(R.drawable.selected_tab_line);
        selectedCategory = EAPIEventCategory.categories.party;
        currentTabIndex = 2;
        loadFilteredEvents();

        EAPITracking.didSelect(selectedCategory);
    }

    /**
     * Every view is looked up again on each call; onResume calls this with false just to relabel
     * the days.
     */
    public void setupFooter(boolean changeSelection) {
        btnDateFilter0 = (Button) findViewById(R.id.btnDateFilter0);
        btnDateFilter1 = (Button) findViewById(R.id.btnDateFilter1);
        btnDateFilter2 = (Button) findViewById(R.id.btnDateFilter2);
        btnDateFilter3 = (Button) findViewById(R.id.btnDateFilter3);
        btnDateFilter4 = (Button) findViewById(R.id.btnDateFilter4);
        btnDateFilter5 = (Button) findViewById(R.id.btnDateFilter5);
        btnDateFilter6 = (Button) findViewById(R.id.btnDateFilter6);
        btnDateFilter7 = (Button) findViewById(R.id.btnDateFilter7);
        btnDateFilter8 = (Button) findViewById(R.id.btnDateFilter8);
        btnDateFilter9 = (Button) findViewById(R.id.btnDateFilter9);

        btnDateFilter0l = (RelativeLayout) findViewById(R.id.btnDateFilter0l);
        btnDateFilter1l = (RelativeLayout) findViewById(R.id.btnDateFilter1l);
        btnDateFilter2l = (RelativeLayout) findViewById(R.id.btnDateFilter2l);
        btnDateFilter3l = (RelativeLayout) findViewById(R.id.btnDateFilter3l);
        btnDateFilter4l = (RelativeLayout) findViewById(R.id.btnDateFilter4l);
        btnDateFilter5l = (RelativeLayout) findViewById(R.id.btnDateFilter5l);
        btnDateFilter6l = (RelativeLayout) findViewById(R.id.btnDateFilter6l);
        btnDateFilter7l = (RelativeLayout) findViewById(R.id.btnDateFilter7l);
        btnDateFilter8l = (RelativeLayout) findViewById(R.id.btnDateFilter8l);
        btnDateFilter9l = (RelativeLayout) findViewById(R.id.btnDateFilter9l);

        btnDateFilter0Day = (TextView) findViewById(R.id.btnDateFilter0Day);
        btnDateFilter1Day = (TextView) findViewById(R.id.btnDateFilter1Day);
        btnDateFilter2Day = (TextView) findViewById(R.id.btnDateFilter2Day);
        btnDateFilter3Day = (TextView) findViewById(R.id.btnDateFilter3Day);
        btnDateFilter4Day = (TextView) findViewById(R.id.btnDateFilter4Day);
        btnDateFilter5Day = (TextView) findViewById(R.id.btnDateFilter5Day);
        btnDateFilter6Day = (TextView) findViewById(R.id.btnDateFilter6Day);
        btnDateFilter7Day = (TextView) findViewById(R.id.btnDateFilter7Day);
        btnDateFilter8Day = (TextView) findViewById(R.id.btnDateFilter8Day);
        btnDateFilter9Day = (TextView) findViewById(R.id.btnDateFilter9Day);

        btnDateFilter0Month = (TextView) findViewById(R.id.btnDateFilter0Month);
        btnDateFilter1Month = (TextView) findViewById(R.id.btnDateFilter1Month);
        btnDateFilter2Month = (TextView) findViewById(R.id.btnDateFilter2Month);
        btnDateFilter3Month = (TextView) findViewById(R.id.btnDateFilter3Month);
        btnDateFilter4Month = (TextView) findViewById(R.id.btnDateFilter4Month);
        btnDateFilter5Month = (TextView) findViewById(R.id.btnDateFilter5Month);
        btnDateFilter6Month = (TextView) findViewById(R.id.btnDateFilter6Month);
        btnDateFilter7Month = (TextView) findViewById(R.id.btnDateFilter7Month);
        btnDateFilter8Month = (TextView) findViewById(R.id.btnDateFilter8Month);
        btnDateFilter9Month = (TextView) findViewById(R.id.btnDateFilter9Month);

        btnFavorites = (Button) findViewById(R.id.btnFavorites);
        lblFavorites = (TextView) findViewById(R.id.lblFavorites);
        rlFavorites = (RelativeLayout) findViewById(R.id.rlFavorites);
        imgFavorites = (ImageView) findViewById(R.id.imgFavorites);

        dateFilterButtons = new Button[] {
                btnDateFilter0,
                btnDateFilter1,
                btnDateFilter2,
                btnDateFilter3,
                btnDateFilter4,
                btnDateFilter5,
                btnDateFilter6,
                btnDateFilter7,
                btnDateFilter8,
                btnDateFilter9
        };

        dateFilterLayouts = new RelativeLayout[] {
                btnDateFilter0l,
                btnDateFilter1l,
                btnDateFilter2l,
                btnDateFilter3l,
                btnDateFilter4l,
                btnDateFilter5l,
                btnDateFilter6l,
                btnDateFilter7l,
                btnDateFilter8l,
                btnDateFilter9l
        };

        dateFilterDays = new TextView[] {
                btnDateFilter0Day,
                btnDateFilter1Day,
                btnDateFilter2Day,
                btnDateFilter3Day,
                btnDateFilter4Day,
                btnDateFilter5Day,
                btnDateFilter6Day,
                btnDateFilter7Day,
                btnDateFilter8Day,
                btnDateFilter9Day
        };

        dateFilterMonths = new TextView[] {
                btnDateFilter0Month,
                btnDateFilter1Month,
                btnDateFilter2Month,
                btnDateFilter3Month,
                btnDateFilter4Month,
                btnDateFilter5Month,
                btnDateFilter6Month,
                btnDateFilter7Month,
                btnDateFilter8Month,
                btnDateFilter9Month
        };

        // Day-of-month and full weekday name in Italian; the weekday goes into the views named
        // Month, in upper case.
        SimpleDateFormat dayf = new SimpleDateFormat("dd", Locale.ITALY);
        SimpleDateFormat monthf = new SimpleDateFormat("EEEE", Locale.ITALY);

        // Each entry starts from the current moment plus i days, so entry 0 is today and entry 9
        // is nine days ahead.
        dateFilterRanges = new Calendar[10];
        for (int i = 0; i < dateFilterRanges.length; i++) {
            dateFilterRanges[i] = new GregorianCalendar();
            dateFilterRanges[i].add(Calendar.DATE, i);
        }

        for (int i = 0; i < dateFilterRanges.length; i++) {
            dateFilterDays[i].setText(dayf.format(dateFilterRanges[i].getTime()));
            dateFilterMonths[i].setText(monthf.format(dateFilterRanges[i].getTime()).toUpperCase());
        }

        // select upcoming filter
        if (changeSelection) {
            // True only from onCreate: selects the first day, then loads whatever is in memory.
            didSelectDateFilter(0, null);
            loadFilteredEvents();
        }
    }

    public void didSelectDateFilter(int index, View view) {
        this.currentDateFilterSelection = EAPIEventSection.sectionForIndex(index);

        int colorSelected = ContextCompat.getColor(this, R.color.colorAccent);
        int colorNotSelected = ContextCompat.getColor(this, R.color.dark_gray);

        // Fixed at ten, matching the length of the footer arrays built in setupFooter.
        for (int i = 0; i < 10; i++) {
            dateFilterDays[i].setTextColor(i == index ? colorSelected : colorNotSelected);
            dateFilterMonths[i].setTextColor(i == index ? colorSelected : colorNotSelected);
            // The selected button is disabled, so tapping it again does nothing until another day
            // is chosen.
            dateFilterButtons[i].setEnabled(i != index);
        }

        // Scrolls the footer so the selected button sits 250 dp from the left edge, clamped at 0.
        // At density 2 that is 500 px, so a button at x = 300 gives -200 and the strip scrolls to
        // 0.
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
        int newx = (int)dateFilterLayouts[index].getX() - px;
        llDateFiltersScrollView.smoothScrollTo(Math.max(newx, 0), 0);

        // A null view means the call came from code, such as scroll syncing or setup; only real
        // taps move the list and are tracked, so syncing from the list does not move it.
        if (view != null) {
            EAPIEventAdapter a = (EAPIEventAdapter) listView.getAdapter();
            try {
                // dayPositions maps footer index to header row; for a section with no rows the
                // value is 10000 and is also kept in nextPositionToShow for the next rebuild. A
                // missing adapter or index is swallowed.
                Integer ypos = a.dayPositions.get(index);
                listView.setSelection(ypos);
                if (ypos == 10000) {
                    nextPositionToShow = ypos;
                }
            } catch (Exception ex) {}

            if (index == 0) {
                EAPITracking.didSelectToday();
            } else if (index == 1) {
                EAPITracking.didSelectTomorrow();
            } else {
                EAPITracking.didSelectLaterOn();
            }
        }
    }

    public void didShowSection(int section) {
        didSelectDateFilter(section, null);
    }

    public void didSelectDateFilter0(View view) { didSelectDateFilter(0, view); }
    public void didSelectDateFilter1(View view) { didSelectDateFilter(1, view); }
    public void didSelectDateFilter2(View view) { didSelectDateFilter(2, view); }
    public void didSelectDateFilter3(View view) { didSelectDateFilter(3, view); }
    public void didSelectDateFilter4(View view) { didSelectDateFilter(4, view); }
    public void didSelectDateFilter5(View view) { didSelectDateFilter(5, view); }
    public void didSelectDateFilter6(View view) { didSelectDateFilter(6, view); }
    public void didSelectDateFilter7(View view) { didSelectDateFilter(7, view); }
    public void didSelectDateFilter8(View view) { didSelectDateFilter(8, view); }
    public void didSelectDateFilter9(View view) { didSelectDateFilter(9, view); }

    public void fixCurrentFooterSelection() {
        try {
            int lvi = listView.getLastVisiblePosition();
            EAPIEventAdapter a = (EAPIEventAdapter) listView.getAdapter();

            // Scans from the last section down and stops at the first header at or above the last
            // visible row. With headers [0, 10000, 4] and last visible row 5, section 2 is chosen.
            for (int i = a.dayPositions.size() - 1; i >= 0; i--) {
                if (lvi >= a.dayPositions.get(i)) {
                    didShowSection(i);
                    break;
                }
            }
        } catch (Exception ex) {}
    }

    public void didSelectFavorites(View view) {
        Intent intent = new Intent(this, FavoritesActivity.class);
        startActivity(intent);
    }

    public void mapTapped(View view) {
        // Shows the map overlay; events are placed once the asynchronous map is ready.
        findViewById(R.id.rlMap).setVisibility(View.VISIBLE);
        ((MapView) findViewById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                EventsMapHelper.loadEvents(googleMap);
            }
        });
    }

    public void mapCloseTapped(View view) {
        findViewById(R.id.rlMap).setVisibility(View.GONE);
    }

    /* LOCATION AND MISC */

    public static Double getCurrentLat() {
        // Priority is explicit latitude, then the latest fix, then the default.
        return latitude != null ? latitude : instance.mLastLocation != null ? instance.mLastLocation.getLatitude() : defaultLat;
    }

    public static Double getCurrentLon() {
        return longitude != null ? longitude : instance.mLastLocation != null ? instance.mLastLocation.getLongitude() : defaultLon;
    }

    public boolean isValidLocation(double latitude, double longitude) {
        return true;
    }

    public boolean isInternetAvailable() {
        boolean result = false;
        try {
            InetAddress ipAddr = InetAddress.getByName("google.com");
            result = !ipAddr.equals("");
        } catch (Exception e) {}
        return result;
    }

    /* EVENT LIST MANAGEMENT */

    public void setAdapter(ArrayList<EAPIEvent> events) {
        // Without day positions the adapter keeps its own default, and 10000 is passed for the
        // reload and spacer rows.
        setAdapter(events, null, 10000, 10000);
    }
    public void setAdapter(ArrayList<EAPIEvent> events, List<Integer> dayPositions, Integer reloadItemPos, Integer bottomSpacingPos) {
        // A new adapter is built on every call, so settings on the previous one are lost.
        EAPIEventAdapter eadapter = new EAPIEventAdapter(this, events);
        if (dayPositions != null) {
            eadapter.dayPositions = dayPositions;
        }
        // Copies whether the last fetched page was the final one.
        eadapter.isShowingAllEvents = EAPIEvents.lastEventsPageWasLast;
        eadapter.reloadItemPosition = reloadItemPos;
        eadapter.bottomSpacingPosition = bottomSpacingPos;
        listView.setAdapter(eadapter);
    }

    /* TAB SWITCH */

    public boolean activityChangeRequested = false;

    public void handleTap(MotionEvent event) {
        try {
            // A touch off any row gives an invalid position; the resulting exception is swallowed
            // and nothing opens.
            int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
            handleItemSelection(position);
        } catch (Exception ex) {}
    }

    public void handleItemSelection(int index) {
        EAPIEventAdapter a = (EAPIEventAdapter) listView.getAdapter();
        // Header, reload and spacer rows are null items, so only real events open the details
        // screen.
        EAPIEvent event = a.getItem(index);

        // The chosen event is passed only through this static field; the intent carries no extras.
        EAPIEvents.lastSelectedEvent = event;
        if (EAPIEvents.lastSelectedEvent != null) {
            activityChangeRequested = true;

            Intent intent = new Intent(this, EventDetailsActivity.class);
            startActivity(intent);
        }
    }

    public void setupTabChanges() {
        listView.setOnTouchListener(new View.OnTouchListener() {
            // Distances are raw pixels from MotionEvent and times are milliseconds.
            private float x1,x2;
            private float y1,y2;
            float MIN_DISTANCE_FOR_SWIPE = 150;
            float MAX_DISTANCE_FOR_TAP = 5;
            float MAX_DISTANCE_Y_FOR_SWIPE = 100;
            float MIN_TIME_FOR_TAP = 0;
            float MAX_TIME_FOR_TAP = 100;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x1 = event.getX();
                        y1 = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        x2 = event.getX();
                        y2 = event.getY();
                        float xdiff = Math.abs(x2 - x1);
                        float ydiff = Math.abs(y2 - y1);
                        // A swipe needs more than 150 px sideways and less than 100 px vertically.
                        // Going from x 400 to x 200 with 30 px of vertical drift moves to the next
                        // tab; moving right goes back a tab.
                        if (xdiff > MIN_DISTANCE_FOR_SWIPE && ydiff < MAX_DISTANCE_Y_FOR_SWIPE) {
                            if (x2 > x1) {
                                goToPreviousTab();
                            } else {
                                goToNextTab();
                            }
                        } else if (xdiff < MAX_DISTANCE_FOR_TAP) {
                            long pressDuration = Math.abs(event.getDownTime() - event.getEventTime());
                            if (pressDuration > MIN_TIME_FOR_TAP && pressDuration < MAX_TIME_FOR_TAP) {
                                handleTap(event);
                            }
                        }
                        break;
                }
                // Returning false lets the ListView still handle the touch, so scrolling keeps
                // working.
                return false;
            }
        });
    }

    public void goToNextTab() {
        // Clamped to 0 to 2, so on the last tab newTab equals the current one and switchTab does
        // nothing.
        int newTab = Math.max(Math.min(currentTabIndex + 1, 2), 0);
        switchTab(newTab);
    }
    public void goToPreviousTab() {
        int newTab = Math.max(Math.min(currentTabIndex - 1, 2), 0);
        switchTab(newTab);
    }
    public void switchTab(int newTab) {
        if (currentTabIndex != newTab) {
            // Set before the category handler, which sets it again to the same value.
            currentTabIndex = newTab;
            animateTabChange();
            switch (currentTabIndex) {
                case 0:
                    didSelectCategory1(null);
                    break;
                case 1:
                    didSelectCategory2(null);
                    break;
                case 2:
                    didSelectCategory3(null);
                    break;
            }
        }
    }

    public void animateTabChange() {
        // Fades the cover in over 200 ms to mask the list being rebuilt, then fades it out.
        listViewCover.animate().setDuration(200).alpha(1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The animator is shared: without clearing the listener, each fade-out would
                // start another one when it ends.
                listViewCover.animate().setDuration(200).alpha(0).setListener(null);
            }
        });
    }

    public void hideCover() {
        listViewCover.animate().setDuration(200).alpha(0);
    }
}
