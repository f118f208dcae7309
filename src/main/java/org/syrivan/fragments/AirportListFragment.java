/*
 * Shows a list of airports read from a content provider in one of three modes: favorites, text
 * search, or airports nearest a coordinate. The mode comes from an argument Bundle built by the
 * static factories. onCreateView hands that Bundle to the loader manager, and onCreateLoader turns
 * it into a provider URI and SQL selection. onLoadFinished wraps the resulting cursor in the inner
 * adapter. The menu, the search view and location callbacks swap the Bundle through reloadWith,
 * which restarts the loader and reports the mode to an optional FilterListener. Rows show a
 * favorite toggle, a phone dialog, distance with ETA and a background-fetched flight category, and
 * a long press opens a context menu of actions.
 */
package org.syrivan.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.recyclerview.animators.adapters.ScaleInAnimationAdapter;

import org.syrivan.AviationTools;
import org.syrivan.activities.ActivityGPS;
import org.syrivan.activities.AirportActivity;
import org.syrivan.activities.Editor;
import org.syrivan.adapter.CursorRecyclerAdapter;
import org.syrivan.adapter.DividerItemDecoration;
import org.syrivan.aviatool.MainActivity;
import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;
import org.syrivan.database.AirportProvider;
import org.syrivan.dialogs.AirportDialogFragment;
import org.syrivan.hsi.ActivityHSI;
import org.syrivan.mapindex.DeleteRequest;
import org.syrivan.services.InternetCache;
import org.syrivan.tools.AppSettings;
import org.syrivan.tools.Coordinate;
import org.syrivan.tools.Pair;
import org.syrivan.tools.PhoneDialer;
import org.syrivan.tools.UnitFormatter;
import org.syrivan.weather.Metar;
import org.syrivan.weather.WeatherFetcher;

/**
 * Implements the raw LoaderCallbacks type, so loader results arrive untyped and are cast in
 * onLoadFinished; it also receives location fixes from an ActivityGPS host and search submissions
 * from the options menu.
 */
public class AirportListFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        SearchView.OnQueryTextListener, ActivityGPS.LocationCallback {

    // loader types
    private static final int FAVORITES = 0;
    /**
     * The mode values are stored under TYPE_STR and picked apart by the switch in onCreateLoader;
     * FAVORITES is the fallback wherever no type is given.
     */
    private static final int SEARCH = 1;
    private static final int NEARBY = 2;
    /**
     * Sole loader id used by this fragment; loader ids are separate from the mode values, so
     * sharing 0 with FAVORITES does not matter.
     */
    private static final int AIRPORTS_LOADER = 0;
    // query parameters
    private static final String QUERY_STR = "Query";
    /**
     * Keys of the argument Bundle read by onCreateLoader: MENU turns the options menu on or off,
     * WEATHER limits rows to airports whose weather flag is set, and EXCLUDE_STR drops one ICAO;
     * POSITION is kept in saved instance state.
     */
    private static final String TYPE_STR = "Type";
    private static final String EXCLUDE_STR = "Exclude";
    private static final String POSITION = "Position";
    private static final String MENU = "Menu";
    private static final String WEATHER = "Weather";

    /**
     * Aliases id to _id, the row id column that cursor-backed adapters conventionally expect; the
     * other columns are what Airport(cursor) reads in bindItem.
     */
    private static final String[] projection = {"id as _id",
            "icao",
            "name",
            "region",
            "locality",
            "country",
            "latitude",
            "longitude",
            "favorite",
            "atis_phone",
            "ground_phone",
            "tower_phone",
            "approach_phone",
            "weather"
    };

    private RecyclerView recyclerView;
    /**
     * Last known fix, seeded from an ActivityGPS host in onCreateView and replaced in
     * onLocationReceived; while null, the Nearest menu item is disabled and row distances are
     * hidden.
     */
    private Location currentLocation;
    private LinearLayoutManager layoutManager;
    /**
     * Restored from saved state in onCreateView and written back in onSaveInstanceState.
     */
    private int position;

    /**
     * Bundle the running loader was last started with; reload() reruns it and setListener reports
     * it.
     */
    private Bundle loaderArgs;
    private boolean showMenu;
    private MenuItem nearestMenuItem;
    private AppSettings settings;

    private FilterListener listener = null;
    /**
     * Consulted first on every row tap; when it returns true, the default airport screen is not
     * opened.
     */
    private AirportClickListener pendingListener;
    private Context appContext;
    private MenuItem searchMenuItem;
    private SearchView searchView;

    /**
     * The loader is the CursorLoader built in onCreateLoader, so both casts hold for results
     * coming from it.
     */
    @Override
    public void onLoadFinished(Loader loader, Object o) {
        showResults((Loader<Cursor>)loader, (Cursor)o);
    }

    /**
     * Receives one of the mode constants and the search text, which is null unless the mode is
     * SEARCH, whenever setListener or reloadWith sets new loader arguments.
     */
    public interface FilterListener {
        public void onFilterChanged(int type, String filter);
    }

    /**
     * Builds a NEARBY list around the given airport's position, without the options menu and with
     * that airport itself excluded. If the lookup or toLocation throws, for example for an ICAO
     * not in the database, the error is logged and the fragment has no arguments, so onCreateView
     * falls back to saved state or favorites and shows the menu.
     */
    public static AirportListFragment newInstanceExcluding(String excludeIcao) {
        AirportListFragment fragment = new AirportListFragment();
        try {
            Location nearAirport = Airport.findByIcao(excludeIcao).toLocation();
            Bundle bundle = buildArguments(NEARBY,
                    null,
                    nearAirport.getLatitude(),
                    nearAirport.getLongitude()
            );
            bundle.putBoolean(MENU, false);
            bundle.putString(EXCLUDE_STR, excludeIcao);
            fragment.setArguments(bundle);
        } catch (Exception ex) {
            Log.e("AirportList", "newInstance()", ex);
        }
        return fragment;
    }

    /**
     * MENU is not set, so onCreateView shows the options menu by default.
     */
    public static AirportListFragment newInstance() {
        AirportListFragment result = new AirportListFragment();
        result.setArguments(typeArguments(FAVORITES));
        return result;
    }

    /**
     * nearAirport must not be null because its coordinates are read at once; WEATHER limits the
     * query to airports with the weather flag set.
     */
    public static AirportListFragment newNearbyInstance(Location nearAirport, boolean weather, boolean showMenu) {
        AirportListFragment fragment = new AirportListFragment();
        Bundle bundle = buildArguments(NEARBY,
                null,
                nearAirport.getLatitude(),
                nearAirport.getLongitude()
        );
        bundle.putBoolean(MENU, showMenu);
        bundle.putBoolean(WEATHER, weather);
        fragment.setArguments(bundle);
        return fragment;
    }

    private static Bundle typeArguments(int type) {
        return queryArguments(type, null);
    }

    private static Bundle queryArguments(int type, String query) {
        return buildArguments(type, query, 0, 0);
    }

    /**
     * Non-nearby modes pass 0,0 here; onCreateLoader only uses the coordinates when the type is
     * NEARBY.
     */
    private static Bundle buildArguments(int type, String query, double latitude, double longitude) {
        Bundle args = new Bundle();
        args.putInt(TYPE_STR, type);
        args.putString(QUERY_STR, query);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler, container, false);
        // appContext is the hosting activity; settings is built from its application context so it
        // does not hold the activity.
        appContext = getActivity();
        settings = new AppSettings(appContext.getApplicationContext());
        recyclerView = (RecyclerView) view.findViewById(R.id.airport_recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Add a dividing line between list rows
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        if (savedInstanceState != null)
            position = savedInstanceState.getInt(POSITION, 0);
        setHasOptionsMenu(showMenu);
        if (pendingListener != null)
            setPendingListener(pendingListener);

        // Seeds the location from the host so distances can show before the first
        // onLocationReceived call.
        if (getActivity() instanceof ActivityGPS)
            currentLocation = ((ActivityGPS)getActivity()).getLastLocation();
        // Arguments win over saved state: MENU defaults to true when the key is missing, and saved
        // instance state becomes the loader arguments only when no arguments were set.
        showMenu = true; // default
        Bundle args = getArguments();
        if (args != null) {
            showMenu = args.getBoolean(MENU, true);
        } else
            args = savedInstanceState;
        setHasOptionsMenu(showMenu);

        // With neither arguments nor saved state, the list opens on favorites.
        if (args == null)
            loaderArgs = typeArguments(FAVORITES);
        else
            loaderArgs = args;
        // initLoader reuses an existing loader with this id, for example after a rotation, instead
        // of querying again; results arrive in onLoadFinished.
        getLoaderManager().initLoader(AIRPORTS_LOADER, loaderArgs, this);

        return view;
    }

    /**
     * Reports the current mode right away so a newly attached listener starts in sync; before
     * onCreateView has run, loaderArgs is null and FAVORITES with a null query is reported.
     */
    public void setListener(FilterListener filterListener) {
        listener = filterListener;
        notifyFromArguments(loaderArgs);
    }

    private void notifyListener(int type, String query) {
        if (listener != null)
            listener.onFilterChanged(type, query);
    }

    /**
     * Turns a loader Bundle back into the (type, query) pair; for example queryArguments(SEARCH,
     * "LFP") reports (1, "LFP"), and a null Bundle reports (FAVORITES, null).
     */
    private void notifyFromArguments(Bundle args) {
        int type = FAVORITES; // default
        String query = null;
        if (args != null) {
            if (args.containsKey(TYPE_STR))
                type = args.getInt(TYPE_STR, FAVORITES);
            if (args.containsKey(TYPE_STR))
                query = args.getString(QUERY_STR);
        }
        notifyListener(type, query);
    }

    /**
     * Does nothing until onCreateOptionsMenu has created the search view; otherwise it drops focus
     * so the keyboard hides, shrinks the view to its icon and collapses the menu action.
     */
    public void collapseSearchView() {
        if (searchView != null) {
            searchView.clearFocus();
            searchView.setIconified(true);
            if (searchMenuItem != null)
                MenuItemCompat.collapseActionView(searchMenuItem);
        }
    }

    /**
     * Builds a menu only for views tagged with an Airport, which the row long-click handler sets
     * just before opening the menu; other views get an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == null)
            return;
        if (!(v.getTag() instanceof Airport))
            return;
        final Airport airport = (Airport)v.getTag();
        final Context context = v.getContext();
        menu.setHeaderTitle(airport.getIcao());
        // A dial entry is added only for each phone column that is not empty, in the order ATIS,
        // tower, ground, approach, and each one passes that number to PhoneDialer.
        if (!airport.isNullOrEmpty("atis_phone"))
            menu.add(airport.getAtisPhone() + " (" + context.getString(R.string.atis) +")")
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            PhoneDialer.dialNumber(getContext(), airport.getAtisPhone());
                            return true;
                        }
                    });
        if (!airport.isNullOrEmpty("tower_phone"))
            menu.add(airport.getTowerPhone() + " (" + context.getString(R.string.tower) +")")
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            PhoneDialer.dialNumber(getContext(), airport.getTowerPhone());
                            return true;
                        }
                    });
        if (!airport.isNullOrEmpty("ground_phone"))
            menu.add(airport.getGroundPhone() + " (" + context.getString(R.string.ground) +")")
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            PhoneDialer.dialNumber(getContext(), airport.getGroundPhone());
                            return true;
                        }
                    });
        if (!airport.isNullOrEmpty("approach_phone"))
            menu.add(airport.getApproachPhone() + " (" + context.getString(R.string.approach) + ")")
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            PhoneDialer.dialNumber(getContext(), airport.getApproachPhone());
                            return true;
                        }
                    });
        // The navigation entry launches the HSI screen with the airport's coordinates as target.
        menu.add(context.getString(R.string.goto_str))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        ActivityHSI.launch(getActivity(), airport.getLatitude(), airport.getLongitude());
                        return true;
                    }
                });
        menu.add(context.getString(R.string.menu_editor))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Editor.launchEditor(context, airport.getIcao());
                return true;
            }
        });
        // Delete asks for confirmation first. On yes, the airport is removed from the local
        // database, a delete request is sent in the background, and the loader reruns so the row
        // disappears.
        menu.add(R.string.menu_delete)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Locale.US keeps the formatting of the ICAO into the message independent
                        // of the device locale.
                        builder.setMessage(String.format(Locale.US, context.getString(R.string.delete_from_database), airport.getIcao()));
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String icao = airport.getIcao();
                                Airport.deleteByIcao(icao);
                                // A failure to start the task is only logged; the local delete and
                                // the reload still go ahead.
                                try {
                                    new SendDeleteTask().execute(new String[] {icao});
                                } catch (Exception ex) {
                                    Log.e("AirportList", "SendDelete().execute(icao)", ex);
                                }
                                reload();
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                        return true;
                    }
                });
    }

    /**
     * Raw AsyncTask: doInBackground runs the request on a worker thread and onPostExecute shows
     * the result on the main thread.
     */
    public class SendDeleteTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return sendDelete((String[])params);
        }

        protected DeleteRequest sendDelete(String... params) {
            try {
                // params[0] is the ICAO passed by the delete dialog; any exception becomes null,
                // which showResponse skips without a toast.
                return new DeleteRequest().deleteAirport(params[0]);
            } catch (Exception ex) {
                Log.e("AirportList", "doInBackground()", ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            showResponse((DeleteRequest)o);
        }

        protected void showResponse(DeleteRequest response) {
            if (response != null)
                Toast.makeText(getContext(), "Server response : " + response.getResponse(), Toast.LENGTH_SHORT).show();
        }
    }

    public void setPendingListener(AirportClickListener pendingListener) {
        this.pendingListener = pendingListener;
    }

    /**
     * Of this fragment's own fields, only position is written here; the loader arguments are not.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(POSITION, position);
    }

    /**
     * Nothing is inflated when showMenu is false. Otherwise the search item and its view are kept
     * for collapseSearchView, this fragment receives submitted queries, and Nearest is enabled
     * only while a location fix exists.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (showMenu) {
            inflater.inflate(R.menu.menu_list, menu);
            MenuItem find = menu.findItem(R.id.menu_search);
            if (find != null) {
                searchMenuItem = find;
                searchView = (SearchView)MenuItemCompat.getActionView(find);
                if (searchView != null) {
                    searchView.setIconifiedByDefault(true);
                    searchView.setOnQueryTextListener(this);
                }
            }
            nearestMenuItem = menu.findItem(R.id.menu_nearest);
            if (nearestMenuItem != null) {
                nearestMenuItem.setEnabled(currentLocation != null);
            }
        }
    }

    /**
     * Returns true for every item, including ids not handled by the switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_favorites:
                showFavorites();
                break;
            case R.id.menu_nearest:
                showNearest();
                break;
        }
        return true;
    }

    /**
     * Reads currentLocation directly; the Nearest menu item it serves is enabled only while that
     * field is non-null.
     */
    private void showNearest() {
        openDrawer();
        reloadWith(buildArguments(NEARBY,
                null,
                currentLocation.getLatitude(),
                currentLocation.getLongitude()
        ));
    }

    public void showFavorites() {
        openDrawer();
        reloadWith(typeArguments(FAVORITES));
    }

    private void searchFor(String query) {
        reloadWith(queryArguments(SEARCH, query));
    }

    /**
     * Stores the Bundle and notifies the listener before restarting. restartLoader drops the
     * previous query so the list matches the new mode. A null Bundle still reports FAVORITES to
     * the listener but leaves the loader as it was.
     */
    private void reloadWith(Bundle args) {
        loaderArgs = args;
        notifyFromArguments(loaderArgs);
        if (args != null)
            getLoaderManager().restartLoader(AIRPORTS_LOADER, args, this);
    }

    /**
     * Reruns the current query unchanged, as needed after a delete.
     */
    private void reload() {
        reloadWith(loaderArgs);
    }

    /**
     * Each key is read only when present, so the defaults above (favorites, no query, 0,0, no
     * weather filter, nothing excluded) apply to missing keys.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        int type = FAVORITES;
        double latitude = 0.0;
        double longitude = 0.0;
        String query = null;
        boolean onlyWeather = false;
        String exclude = "";

        if (args != null) {
            if (args.containsKey(TYPE_STR))
                type = args.getInt(TYPE_STR);
            if (args.containsKey(QUERY_STR))
                query = args.getString(QUERY_STR);
            if (args.containsKey("latitude"))
                latitude = args.getDouble("latitude");
            if (args.containsKey("longitude"))
                longitude = args.getDouble("longitude");
            if (args.containsKey(WEATHER))
                onlyWeather = args.getBoolean(WEATHER, false);
            if (args.containsKey(EXCLUDE_STR))
                exclude = args.getString(EXCLUDE_STR);
        }

        Uri uri = null;
        switch (type) {
            case FAVORITES:
                uri = AirportProvider.favoritesUri;
                break;
            case SEARCH:
                uri = AirportProvider.airportsUri;
                break;
            case NEARBY:
                // Nearby mode passes the coordinates as URI query parameters, e.g. 48.5 and 2.3
                // give the nearest URI followed by ?latitude=48.5&longitude=2.3.
                uri = Uri.parse(
                        AirportProvider.nearestUri.toString() + "?"
                                + "latitude" + "=" + Double.toString(latitude) + "&" +
                                "longitude" + "=" + Double.toString(longitude));
                break;
        }

        // Each condition adds its values to params in the same order as its ? placeholders, so the
        // joined selection and selectionArgs stay aligned.
        List<String> conditions = new ArrayList<>();
        List<String> params = new ArrayList<>();
        String selection = null;
        String[] selectionArgs = null;

        if (onlyWeather) {
            conditions.add("weather != 0");
        }
        if (!TextUtils.isEmpty(exclude)) {
            conditions.add("icao != ?");
            params.add(exclude);
        }
        // ICAO and IATA must start with the text, while the name only has to contain its words in
        // order: "Paris Orly" becomes %Paris%Orly%, and "KJF" becomes KJF% for the codes.
        if (!TextUtils.isEmpty(query)) {
            conditions.add("(icao LIKE ?) OR (iata LIKE ?) OR (name LIKE ?)");
            params.add(query + "%");
            params.add(query + "%");
            params.add("%" + query.replace(' ', '%') + "%");
        }
        if (conditions.size() > 0) {
            // The conditions are joined with AND; selectionArgs stays null when only the weather
            // condition, which has no placeholder, is present.
            selection = TextUtils.join(" AND ", conditions.toArray());
            selectionArgs = params.size() > 0 ?
                    params.toArray(new String[params.size()]) : null;
        }
        // No sort order is passed, so rows come in the provider's order for that URI.
        return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, null);
    }

    /**
     * Before Honeycomb the plain adapter is set. Otherwise it is wrapped in a
     * ScaleInAnimationAdapter.
     */
    public void showResults(Loader<Cursor> loader, Cursor data) {
        // A new adapter is built for every load, so favorite toggles remembered by the previous
        // adapter's checkedStates are dropped and the cursor values take over.
        AirportAdapter adapter = new AirportAdapter(data);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            recyclerView.setAdapter(adapter); // we will not have item animations on pre-HC
        } else {
            ScaleInAnimationAdapter animationAdapter = new ScaleInAnimationAdapter(adapter);
            recyclerView.setAdapter(animationAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Runs a SEARCH load for the submitted text and returns true to mark the submit as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d("AirportList", "onQueryTextSubmit(" + query + ")");
        searchFor(query);
        openDrawer();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView; the list changes only on submit.
        return false;
    }

    /**
     * Acts only inside AirportActivity. Returns true only when the drawer was closed and has been
     * opened. Exceptions are logged and give false.
     */
    private boolean openDrawer() {
        try {
            FragmentActivity activity = getActivity();
            if (activity instanceof AirportActivity) {
                AirportActivity ma = (AirportActivity) activity;
                if (!ma.isDrawerOpen()) {
                    ma.openDrawer();
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.e("AirportList", "openDrawer()", ex);
        }
        return false;
    }

    /**
     * Enables or disables Nearest to match the new fix, then rebinds every row so bindDistance
     * recomputes distance, bearing and ETA; errors while rebinding are logged.
     */
    @Override
    public void onLocationReceived(Location location) {
        currentLocation = location;
        if (nearestMenuItem != null) {
            nearestMenuItem.setEnabled(currentLocation != null);
        }
        try {
            if (recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("AirportList", "onLocationChanged()", e);
        }
    }

    /**
     * Returns true whether the pending listener handled the tap or the airport screen was opened
     * for the row's ICAO.
     */
    private boolean onAirportSelected(AirportAdapter.AirportViewHolder airportHolder) {
        if (pendingListener != null)
            if (pendingListener.onAirportClick(airportHolder))
                return true;
        MainActivity.openAirport(getActivity(), airportHolder.getItem().getIcao());
        return true;
    }

    /**
     * Cursor-backed adapter; checkedStates remembers, by ICAO, favorite toggles made in this
     * adapter, so a rebound row shows the user's choice even though the cursor still holds the
     * value from when it was loaded.
     */
    public class AirportAdapter extends CursorRecyclerAdapter {
        private HashMap<String, Boolean> checkedStates = new HashMap<String, Boolean>();

        public class AirportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final View itemView;
            private Airport item;
            public final TextView icaoView;
            public final TextView nameView;
            public final CheckBox favoriteBox;
            public final ImageView phoneButton;
            public final TextView countryView;
            public final TextView distanceView;
            public final TextView categoryView;
            public final RelativeLayout layoutView;

            public AirportViewHolder(View view) {
                super(view);
                itemView = view;
                icaoView = (TextView) view.findViewById(R.id.airport_item_icao);
                nameView = (TextView) view.findViewById(R.id.airport_item_name);
                favoriteBox = (CheckBox) view.findViewById(R.id.airport_item_favorite);
                phoneButton = (ImageView) view.findViewById(R.id.airport_item_phone);
                countryView = (TextView) view.findViewById(R.id.airport_item_country);
                distanceView = (TextView) view.findViewById(R.id.airport_item_distance);
                categoryView = (TextView) view.findViewById(R.id.airport_item_category);
                layoutView = (RelativeLayout) view.findViewById(R.id.airport_layout);
                layoutView.setOnClickListener(this);
                // Registers the row for a context menu only for this press and tags it with the
                // bound Airport, which onCreateContextMenu reads. It then opens the menu and
                // unregisters, so ordinary taps are unaffected. The row's context must be an
                // Activity for the cast to hold.
                layoutView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        registerForContextMenu(v);
                        v.setTag(item);
                        ((Activity)itemView.getContext()).openContextMenu(v);
                        unregisterForContextMenu(v);
                        return true;
                    }
                });
            }

            /**
             * Set on every bind, so item always matches the row's current airport for clicks and
             * long presses.
             */
            public void setItem(Airport item) {
                this.item = item;
            }

            public Airport getItem() {
                return item;
            }

            @Override
            public void onClick(View v) {
                onAirportSelected(this);
            }
        }

        @Override
        public AirportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public AirportViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.airport_item, parent, false);
            return new AirportViewHolder(v);
        }

        @Override
        public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
            bindItem((AirportViewHolder)holder, cursor);
        }

        public AirportAdapter(Cursor cursor) {
            super(cursor);
        }

        /**
         * Hidden when no location is known. Otherwise it shows formatted distance and magnetic
         * bearing from the fix to the airport, plus an ETA when the configured aircraft speed is
         * positive. Example: a converted distance of 150 at speed 100 gives 60/100*150 = 90
         * minutes, shown as " ETA 1:30"; the int cast truncates, so 90.9 also shows 1:30.
         */
        public void bindDistance(TextView distanceView, Airport airport, Location location) {
            if (distanceView != null) {
                if (location != null) {
                    Location loc = airport.toLocation();
                    double distance = Coordinate.distanceKm(location, loc);
                    int gs = AviationTools.getInstance(getContext()).getAppHelper().getAircraftSpeed();
                    String sGs = "";
                    UnitFormatter formatter = new UnitFormatter(getContext());
                    if (gs > 0) {
                        // ETA in minutes from the ground speed
                        int eta = (int)((double) 60 / gs *
                                UnitFormatter.convertUnits(1, 2, distance));
                        sGs = String.format(Locale.US, " ETA %1$d:%2$02d", eta / 60, eta % 60);
                    }
                    distanceView.setVisibility(View.VISIBLE);
                    distanceView.setText(String.format(distanceView.getContext().getString(R.string.distance_bearing),
                            formatter.formatDistance(1, distance), Coordinate.magneticBearingTo(location, loc))
                            + sGs);
                } else
                    distanceView.setVisibility(View.GONE);
            }
        }

        /**
         * Rows are recycled, so every view is reset here: text, listeners, visibility and the
         * favorite state all come from this cursor row or from checkedStates.
         */
        public void bindItem(AirportViewHolder holder, Cursor cursor) {
            final Airport airport = new Airport(cursor);
            final String icao = airport.getIcao();
            holder.setItem(airport);

            holder.icaoView.setText(icao);
            setTextOrHide(holder.nameView, airport.getName());
            setTextOrHide(holder.countryView, airport.getLocationString());

            boolean favorite = getCheckedState(icao, airport.getFavorite());
            // The old listener is removed before setChecked so that setting the box for a recycled
            // row does not write a favorite change to the database for the airport it showed
            // before.
            holder.favoriteBox.setOnCheckedChangeListener(null);
            holder.favoriteBox.setChecked(favorite);
            holder.favoriteBox.setTag(icao);
            holder.favoriteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A toggle writes the favorite flag to the database and records it in
                    // checkedStates, so later binds show it before the cursor is reloaded.
                    Airport.setFavoriteByIcao(icao, isChecked);
                    putCheckedState(icao, isChecked);
                }
            });

            // weather ribbon
            if (favorite && settings.isWeatherList()) {
                // The flight-category ribbon appears only for favorites when the weather-list
                // setting is on and the airport's weather flag is set; loadCategory may clear that
                // flag.
                if (airport.getWeather()) {
                    loadCategory(holder.categoryView, airport);
                } else {
                    holder.categoryView.setVisibility(View.GONE);
                }
            } else {
                holder.categoryView.setVisibility(View.GONE);
            }

            // The previous click listener is dropped so a recycled row that now has no numbers
            // cannot open another airport's dialog.
            holder.phoneButton.setOnClickListener(null);
            // The button shows when the device has telephony and an ATIS number exists, or when
            // any ground, tower or approach number exists.
            if ((AviationTools.getInstance(getContext()).hasTelephony() && !airport.isNullOrEmpty("atis_phone")) ||
                    !airport.isNullOrEmpty("ground_phone") ||
                    !airport.isNullOrEmpty("tower_phone") ||
                    !airport.isNullOrEmpty("approach_phone")) {
                holder.phoneButton.setVisibility(View.VISIBLE);
                holder.phoneButton.setTag(new Pair(1, airport));
                holder.phoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes any fragment tagged "dialog", adds the transaction to the back
                        // stack so Back closes the dialog, and shows the airport's phone dialog
                        // under AirportDialogFragment.TAG.
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);

                        // Create and show the dialog.
                        AirportDialogFragment newFragment = AirportDialogFragment.newInstance(airport.getIcao());
                        newFragment.show(ft, AirportDialogFragment.TAG);
                    }
                });
            } else {
                holder.phoneButton.setVisibility(View.GONE);
            }

            bindDistance(holder.distanceView, airport, currentLocation);
        }

        protected void loadCategory(final TextView categoryView, final Airport airport) {
            // Hiding first keeps a recycled row from showing the category of the airport it
            // displayed before.
            categoryView.setVisibility(View.GONE); // hide the category until it is loaded
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return fetchCategory((String[])params);
                }

                @Override
                protected void onPostExecute(Object o) {
                    showCategory((Metar)o);
                }

                protected Metar fetchCategory(String... params) {
                    Log.d("AirportList", "starting category loading [" + airport.getIcao() + "]...");
                    try {
                        InternetCache<Metar> cache = new InternetCache<Metar>("METAR",
                                600000L) {
                            @Override
                            public Metar download(String filename) {
                                return fetch(filename);
                            }

                            public Metar fetch(String icao) {
                                return WeatherFetcher.fetchMetar(icao);
                            }
                        };
                        // With forced download off, the cache can return a stored METAR instead of
                        // downloading each time a row binds.
                        cache.setForceDownload(false);
                        Metar metar = cache.load(params[0]);

                        // With no METAR, or one that is unavailable or has no category and is not
                        // recent, the weather flag is cleared both in memory and in the database.
                        // Later binds then hide the ribbon instead of fetching again.
                        if (metar == null || ((metar.isUnavailable() || !metar.hasCategory()) && !metar.isRecent())) {
                            airport.setWeather(false);
                            Airport.setWeatherByIcao(params[0], false);
                        }
                        return metar;
                    } catch (Exception ex) {
                        Log.e("AirportList", "doInBackground()", ex);
                        return null;
                    }
                }

                // Runs on the main thread after the fetch; the ribbon shows only when a METAR with
                // a category came back, and the weather flag is then set on the in-memory airport
                // only.
                protected void showCategory(Metar metar) {
                    super.onPostExecute(metar);
                    Log.d("AirportList", "Category loading done [" + airport.getIcao() + "] : " + (metar != null));
                    if (categoryView != null && metar != null && metar.hasCategory()) {
                        categoryView.setText(metar.getFlightCategory());
                        categoryView.setTextColor(metar.getFlightCategoryColor(categoryView.getContext()));
                        categoryView.setVisibility(View.VISIBLE);
                        airport.setWeather(true);
                    }
                }
            }.execute(new String[] {airport.getIcao()});
        }

        protected void putCheckedState(String icao, boolean isChecked) {
            checkedStates.put(icao, isChecked);
        }

        /**
         * defaultValue is the favorite flag from the cursor, used until the user toggles that ICAO
         * in this adapter.
         */
        private boolean getCheckedState(String icao, boolean defaultValue) {
            return checkedStates.containsKey(icao) ? checkedStates.get(icao) : defaultValue;
        }

        /**
         * Null or empty text hides the view so it takes no space in the row layout.
         */
        private void setTextOrHide(TextView textView, String text) {
            if (TextUtils.isEmpty(text)) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(text);
            }
        }
    }
}
