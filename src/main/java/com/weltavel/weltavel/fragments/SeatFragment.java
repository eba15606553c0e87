/*
 * Lets the user pick a venue's section, row and seat from list dialogs, and loads the venue,
 * section and menu categories that those picks depend on. Every result is kept in static fields of
 * Bypass, not in the fragment. On first creation it either loads the venue named by
 * Bypass.VENUE_ID or finds nearby venues from a recent GPS fix or a single network fix, and it
 * offers the full venue list when location services are off. Results reach the host activity
 * through the three listener interfaces, which the host must implement. Each background request
 * lives in its own field, which its result and cancel callbacks set back to null, so a request
 * made while that field is set is dropped; both venue searches share one field.
 */
package com.weltavel.weltavel.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.weltavel.weltavel.Bypass;
import com.weltavel.weltavel.R;
import com.weltavel.weltavel.models.Category;
import com.weltavel.weltavel.models.Rows;
import com.weltavel.weltavel.models.Sections;
import com.weltavel.weltavel.models.Venues;

import java.util.List;

public class SeatFragment extends SherlockFragment {

    private static final int[] stadiums = {R.drawable.stadium0, R.drawable.stadium1, R.drawable.stadium2, 
        R.drawable.stadium3, R.drawable.stadium4, R.drawable.stadium5, R.drawable.stadium6};
    
    /**
     * Five minutes in milliseconds (1000 * 60 * 5 = 300000): the oldest a GPS fix may be and still
     * be used without asking for a new one.
     */
    private static final long MINUTES = 1000 * 60 * 5;
    /**
     * Five seconds in milliseconds (5000), passed as the minimum time between network location
     * updates; the listener stops after its first fix anyway.
     */
    private static final long SECONDS = 1000 * 5;

    private OnCategoriesListener mCategoriesListener;
    private OnSeatInformationListener mSeatListener;
    private OnVenuesListener mVenuesListener;

    private ActionBar mActionBar;

    /**
     * Footer currently shown in the host's venue list, kept so the next search can pass it on as
     * the old footer to be replaced.
     */
    private View mFooterView;

    private ImageView mVenuePortrait;
    private TextView mSectionHeader;
    private TextView mRowHeader;
    private TextView mSeatHeader;
    private Button mButtonSection;

    private Button mButtonSeat;
    private Button mButtonRow;

    /**
     * The activity must implement all three listener interfaces and be a SherlockFragmentActivity,
     * or these casts throw ClassCastException on attach. The action bar's home button is enabled
     * and shows the menu icon.
     */
    @Override
    public void onAttach(Activity activity) {

        mCategoriesListener = (OnCategoriesListener) activity;
        mSeatListener = (OnSeatInformationListener) activity;
        mVenuesListener = (OnVenuesListener) activity;

        mActionBar = ((SherlockFragmentActivity) activity).getSupportActionBar();
        mActionBar.setIcon(R.drawable.bl_menu);
        mActionBar.setHomeButtonEnabled(true);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Only a fresh fragment starts a load; a recreated one gets its picks back from the saved
        // Bundle in onCreateView.
        if (savedInstanceState == null) {
            // A set VENUE_ID fixes the venue, so no location is needed, and the load shows a
            // cancelable progress dialog and notifies the host.
            if (null != Bypass.VENUE_ID) {
                runIndexVenues(Bypass.VENUE_ID, true);
            } else {
                runLastKnownLocation();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = null;
        // Without a container no view is inflated and every view field stays null.
        if (container == null) {
            return null;
        } else {

            view = inflater.inflate(R.layout.bl_seat_fragment, container, false);

            mButtonSection = (Button) view.findViewById(R.id.bl_button_section);
            mButtonSection.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The dialog opens only once a venue with sections is loaded; until then a tap
                    // does nothing.
                    if (null != Bypass.venue && null != Bypass.venue.getSections()) {
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getActivity().getString(R.string.bl_hint_section))
                        .setAdapter(new ArrayAdapter<Sections>(getActivity(),
                                android.R.layout.simple_list_item_1, Bypass.venue.getSections()),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int position) {

                                        // The adapter shows this same list, so position indexes it
                                        // directly. The listener runs first, and the button text
                                        // is then read from Bypass.section rather than from the
                                        // picked item; row and seat go back to their hints because
                                        // they belonged to the previous section.
                                        mSeatListener.onSectionSelected(Bypass.venue.getSections().get(position), mButtonSection);
                                        mButtonSection.setText(String.format("%s", Bypass.section.getName()));
                                        mButtonRow.setText(getActivity().getResources().getString(R.string.bl_hint_row));
                                        mButtonSeat.setText(getActivity().getResources().getString(R.string.bl_hint_seat));
                                        // Fetches the full section, which chooses its concession
                                        // and may load categories; if a section fetch is still
                                        // pending, this request is dropped.
                                        runIndexSections(Bypass.venue.getId(), Bypass.section.getId());
                                    }
                                }).create();
                        dialog.show();
                    }
                }
            });

            mButtonRow = (Button) view.findViewById(R.id.bl_button_row);
            mButtonRow.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Rows become pickable only after a section with rows has been set.
                    if (null != Bypass.section && null != Bypass.section.getRows()) {
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getActivity().getString(R.string.bl_hint_row))
                        .setAdapter(new ArrayAdapter<Rows>(getActivity(),
                               android.R.layout.simple_list_item_1, Bypass.section.getRows()),
                               new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int position) {

                                // Only the seat button is reset, since a new row invalidates the
                                // seat but not the section; unlike section and seat picks, no
                                // section fetch follows.
                                mSeatListener.onRowSelected(Bypass.section.getRows().get(position), mButtonRow);
                                mButtonRow.setText(String.format("%s", Bypass.row.getName()));
                                mButtonSeat.setText(getActivity().getResources().getString(R.string.bl_hint_seat));

                            }
                        }).create();
                        dialog.show();
                    }
                }
            });

            mButtonSeat = (Button) view.findViewById(R.id.bl_button_seat);
            mButtonSeat.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (null != Bypass.row && null != Bypass.row.getSeats()) {
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getActivity().getString(R.string.bl_hint_seat))
                        .setAdapter(new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_list_item_1, Bypass.row.getSeats()),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int position) {

                                        mSeatListener.onSeatSelected(Bypass.row.getSeats().get(position), mButtonSeat);
                                        mButtonSeat.setText(String.format("%s", Bypass.seat));
                                        // The section is fetched again after a seat pick because a
                                        // non-empty Bypass.seat now lets runIndexSections load
                                        // categories even when the concession has no pickup.
                                        runIndexSections(Bypass.venue.getId(), Bypass.section.getId());
                                    }
                                }).create();
                        dialog.show();
                    }

                }
            });

            mVenuePortrait = (ImageView) view.findViewById(R.id.bl_venue_portrait);

            mSectionHeader = (TextView) view.findViewById(R.id.bl_section_header);
            mRowHeader = (TextView) view.findViewById(R.id.bl_row_header);
            mSeatHeader = (TextView) view.findViewById(R.id.bl_seat_header);

            // These keys must match the ones written in onSaveInstanceState; a key skipped there
            // because its value was null comes back here as null, and its button keeps its hint.
            if (null != savedInstanceState) {
                Bypass.venue = Venues.fromJson(savedInstanceState.getString("VENUE"));
                Bypass.section = Sections.fromJson(savedInstanceState.getString("SECTION"));
                Bypass.row = Rows.fromJson(savedInstanceState.getString("ROW"));
                Bypass.seat = savedInstanceState.getString("SEAT");
                if (null != Bypass.section) {
                    mButtonSection.setText(String.format("%s", Bypass.section.getName()));
                }
                if (null != Bypass.row) {
                    mButtonRow.setText(String.format("%s", Bypass.row.getName()));
                }
                if (null != Bypass.seat) {
                    mButtonSeat.setText(String.format("%s", Bypass.seat));
                }
            }

        }

        return view;
    }

    @Override
    public void onResume() {

        // Runs on every resume, so the header and button styling is applied again to a newly
        // created view.
        Bypass.applyTableCustomizations(mSectionHeader, mButtonSection);
        Bypass.applyTableCustomizations(mRowHeader, mButtonRow);
        Bypass.applyTableCustomizations(mSeatHeader, mButtonSeat);

        // A venue search that onPause cancelled (the first-run overlay, say) has brought no list,
        // so the location lookup runs again; a partner build has its own venue.
        if (mVenuesCancelled && null == Bypass.venues && null == Bypass.VENUE_ID) {
            // The field is cleared here rather than waiting for onCancelled, since a set field
            // would make runShowGeoVenues or runShowAllVenues skip the new search.
            mVenuesCancelled = false;
            mShowVenues = null;
            runLastKnownLocation();
        }

        super.onResume();
    }

    @Override
    public void onPause() {

        // Only the venue search is cancelled on pause; venue, section and category fetches keep
        // running, and mVenuesCancelled tells onResume to retry.
        if (null != mShowVenues) {
            mShowVenues.cancel(true);
            mVenuesCancelled = true;
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {

        // A network fix still awaited would reach a fragment that is gone.
        if (null != mLocationManager) {
            mLocationManager.removeUpdates(mCoarse);
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Venue, section and row are stored as JSON strings, and the seat as its plain string.
        if (null != Bypass.venue) {
            savedInstanceState.putString("VENUE", Bypass.venue.toJson());
        }

        if (null != Bypass.section) {
            savedInstanceState.putString("SECTION", Bypass.section.toJson());
        }

        if (null != Bypass.row) {
            savedInstanceState.putString("ROW", Bypass.row.toJson());
        }

        if (null != Bypass.seat) {
            savedInstanceState.putString("SEAT", Bypass.seat);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Refresh restarts the location lookup, which may again end in the location-disabled
        // dialog; the item is still passed to super and its result returned.
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                runLastKnownLocation();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Callbacks for each pick, each given the button that was tapped; the fragment reads
     * Bypass.section and Bypass.row right after the first two return.
     */
    public interface OnSeatInformationListener {

        public void onSectionSelected(Sections section, Button button);

        public void onRowSelected(Rows row, Button button);

        public void onSeatSelected(String seat, Button button);
    }

    /**
     * onVenueUpdated comes only from the dialog-backed venue load and may receive null;
     * onVenuesUpdated's nearby flag is true for location results and false for the full listing.
     */
    public interface OnVenuesListener {

        public void onVenueUpdated(Venues venue, ImageView venuePortrait);

        public void onVenuesUpdated(List<Venues> venues, ImageView venuePortrait, View oldFooter,
                View newFooter, boolean nearby);
    }

    /**
     * Called only with a non-null category loaded for the current concession.
     */
    public interface OnCategoriesListener {

        public void onCategoriesUpdated(Category category);
    }

    /**
     * Set by runLastKnownLocation; the manager is also used by onDestroy and mCoarse to remove the
     * network listener.
     */
    private Location mLastKnown;
    private LocationManager mLocationManager;

    /**
     * Each task field is non-null only while its request is pending, because both its result and
     * cancel callbacks set it back to null.
     */
    private Venues.IndexVenues mIndexVenues;
    private Venues.ShowVenues mShowVenues;
    /**
     * Set when onPause cancels a venue search, so onResume knows to start the lookup again.
     */
    private boolean mVenuesCancelled;
    private Category.ShowCategory mShowCategory;
    private Sections.IndexSections mIndexSections;

    /**
     * Listens to the network provider only; changes in provider state are ignored.
     */
    private LocationListener mCoarse = new LocationListener() {

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onLocationChanged(Location location) {

            // Updates stop at the first fix, so one location yields one venue search; if a search
            // is already pending, runShowGeoVenues drops it.
            mLocationManager.removeUpdates(mCoarse);
            runShowGeoVenues(location);
        }
    };

    private void runIndexSections(String venue, String section) {

        if (null == mIndexSections) {
            mIndexSections = new Sections.IndexSections(getActivity(), venue, section,
                    new Sections.IndexSections.OnResultListener() {

                @Override
                public void onPreExecute() {}

                @Override
                public void onPostExecute(Sections section) {

                    if (null != section) {
                        Bypass.section = section;
                        // An in-seat concession takes precedence over the section's regular one,
                        // and isInseat records which was chosen.
                        if (null != Bypass.section.getInseatConcession()) {
                            Bypass.concession = Bypass.section.getInseatConcession();
                            Bypass.isInseat = true;
                        } else {
                            Bypass.concession = Bypass.section.getConcession();
                            Bypass.isInseat = false;
                        }
                        // Categories load at once for a pickup concession; otherwise they wait for
                        // a non-empty seat. For example, with no pickup and a null seat nothing
                        // loads, until a seat pick runs this fetch again and takes the second
                        // branch.
                        if (Bypass.concession.hasPickup()) {
                            runShowCategories(Bypass.concession.getId());
                        } else if (null != Bypass.seat && Bypass.seat.isEmpty() == false) {
                            runShowCategories(Bypass.concession.getId());
                        }
                    }
                    // Cleared whether or not a section came back, so a later pick can fetch again;
                    // a null result leaves the previous section and concession in place.
                    mIndexSections = null;
                }

                @Override
                public void onCancelled() {

                    mIndexSections = null;
                }
            });
        }
    }

    /**
     * Loads a venue quietly: no progress dialog and no host callback, only Bypass is updated.
     */
    private void runIndexVenues(String venue) {

        runIndexVenues(venue, false);
    }

    private void runIndexVenues(String venue, final boolean dialog) {

        if (null == mIndexVenues) {
            mIndexVenues = new Venues.IndexVenues(venue, new Venues.IndexVenues.OnResultListener() {

                private ProgressDialog loading;

                @Override
                public void onPreExecute() {

                    // Cancelling the progress dialog cancels the pending venue load, whose
                    // onCancelled then clears the field.
                    if (dialog) {
                        loading = ProgressDialog.show(getActivity(), "",
                                "Loading. Please wait...", true, true, new OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface cancelledDialog) {
                                        if (null != mIndexVenues) {
                                            mIndexVenues.cancel(true);
                                        }
                                    }
                                });
                    }
                }

                @Override
                public void onPostExecute(Venues venue) {

                    // A null result keeps the previous venue and concessions.
                    if (null != venue) {
                        Bypass.venue = venue;
                        Bypass.concessions = Bypass.venue.getConcessions();
                    }

                    // Only the dialog-backed load tells the host, and it passes the result even
                    // when it is null.
                    if (dialog && null != loading) {
                        mVenuesListener.onVenueUpdated(venue, mVenuePortrait);
                        loading.dismiss();
                    }

                    mIndexVenues = null;
                }

                @Override
                public void onCancelled() {

                    mIndexVenues = null;
                }
            });
        }
    }

    private void runLastKnownLocation() {

        // With location services off the user must choose, because the dialog cannot be dismissed:
        // "Yes" lists every venue and "No" finishes the host activity.
        if (!Bypass.isGPSAvailable(getActivity())) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setCancelable(false)
            .setTitle(String.format("Location Services Disabled"))
            .setMessage("Would you like to view all of our participating locations?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    runShowAllVenues();
                    dialog.dismiss();
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                    dialog.dismiss();
                }
            })
            .create();
            dialog.show();
        } else {
            mLocationManager = (LocationManager) getSherlockActivity().getSystemService(Context.LOCATION_SERVICE);
            // Example: a GPS fix taken 3 minutes ago (180000 ms < 300000) is used as is; a fix 6
            // minutes old, or no fix at all, waits for a network fix.
            mLastKnown = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // A GPS fix younger than five minutes is used directly, otherwise ask the network provider
            if (null != mLastKnown
                    && System.currentTimeMillis() - mLastKnown.getTime() < MINUTES) {
                runShowGeoVenues(mLastKnown);
            } else {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, SECONDS, 0, mCoarse);
            }
        }
    }

    private void runShowCategories(String concession) {

        // Categories are requested only when none are pending; a concession that arrives in the
        // meantime gets no categories.
        if (null == mShowCategory) {
            mShowCategory = new Category.ShowCategory(concession, new Category.ShowCategory.OnResultListener() {

                @Override
                public void onPreExecute() {}

                @Override
                public void onPostExecute(Category category) {

                    if (null != category) {
                        mCategoriesListener.onCategoriesUpdated(category);
                    }

                    mShowCategory = null;
                }

                @Override
                public void onCancelled() {

                    mShowCategory = null;
                }
            });
        }
    }

    private void runShowAllVenues() {

        // Shares mShowVenues with runShowGeoVenues, so the full listing is skipped while a nearby
        // search is pending, and the reverse.
        if (null == mShowVenues) {
            mShowVenues = new Venues.ShowVenues(getSherlockActivity(),
                    new Venues.ShowVenues.OnResultListener() {

                @Override
                public void onPreExecute() {}

                @Override
                public void onPostExecute(List<Venues> venues) {

                    if (null != venues) {
                        // The new footer replaces the previous one in the host's list; from the
                        // full listing it offers a return to the location lookup.
                        View oldFooter = mFooterView;
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        mFooterView = inflater.inflate(R.layout.bl_venue_list_all_footer, null, false);
                        mFooterView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                runLastKnownLocation();
                            }
                        });
                        mVenuesListener.onVenuesUpdated(venues, mVenuePortrait,
                                oldFooter, mFooterView, false);
                        // Loads the details of whatever venue Bypass.venue holds after the host
                        // has handled the list, with no dialog.
                        runIndexVenues(Bypass.venue.getId());
                    }
                    mShowVenues = null;
                }

                @Override
                public void onCancelled() {

                    mShowVenues = null;
                }
            });
        }
    }

    private void runShowGeoVenues(Location location) {

        if (null == mShowVenues) {
            mShowVenues = new Venues.ShowVenues(getSherlockActivity(), location,
                    new Venues.ShowVenues.OnResultListener() {

                @Override
                public void onPreExecute() {}

                @Override
                public void onPostExecute(List<Venues> venues) {

                    if (null != venues) {

                        // From nearby results the footer offers the full listing instead, and the
                        // host gets nearby set to true.
                        View oldFooter = mFooterView;
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        mFooterView = inflater.inflate(R.layout.bl_venue_list_geo_footer, null, false);
                        mFooterView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                runShowAllVenues();
                            }
                        });
                        mVenuesListener.onVenuesUpdated(venues, mVenuePortrait,
                                oldFooter, mFooterView, true);
                        // An empty result only asks to list all venues; there is no venue to load.
                        if (venues.size() > 0) {
                            runIndexVenues(Bypass.venue.getId());
                        }
                    }

                    // Cleared even when venues is null, so the refresh item or a footer can start
                    // another search.
                    mShowVenues = null;

                }

                @Override
                public void onCancelled() {

                    mShowVenues = null;
                }
            });
        }
    }
}
