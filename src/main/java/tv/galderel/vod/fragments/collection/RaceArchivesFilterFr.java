/*
 * Shows a filter screen for race archives with begin and end dates, a location and a venue, and
 * sends the choice back to the collection fragment named in its Params. Params arrive in the
 * fragment arguments with the location as a code ("SA" or "INT") and the venue as a track code.
 * onCreateView turns these into the labels and track names the spinners show. The Apply button
 * turns them back into codes with getLocationCode and getTrackCodeByName before calling
 * applyFilter. Picking a location rebuilds the venue spinner so it only lists venues for that
 * location.
 */
package tv.galderel.vod.fragments.collection;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.customViews.TextViewLabel;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.RaceVenue;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Const;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class RaceArchivesFilterFr extends BaseFragment {
    private static final String TAG = RaceArchivesFilterFr.class.getSimpleName();
    /**
     * Short, locale-dependent date style, used both to show the stored dates and to show newly
     * picked ones.
     */
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    /**
     * Shared with every listener below, which write the user's choices into it; it is read back
     * when Apply is pressed.
     */
    Params params;
    private ArrayAdapter<String> locationAdapter;
    private ArrayAdapter<String> venueAdapter;
    private Spinner locationSpinner;
    private Spinner venueSpinner;
    private DataStore dataStore;

    /**
     * Returns the track names for the venue spinner, with an "All" entry always first. The venue
     * list is copied so that inserting the placeholder does not change the list held by the
     * DataStore.
     */
    private String[] getVenueNamesByLocation(String location) {
        List<RaceVenue> races = new ArrayList<>(dataStore.getRaceVenues());

        races.add(0, new RaceVenue(null, null, "All"));

        Stream<RaceVenue> stream = StreamSupport.stream(races);

        // A location with no code, such as the first entry of Const.RACE_LOCATIONS when it is
        // neither label, returns null here and leaves the list unfiltered.
        String locationCode = getLocationCode(location);

        if (locationCode != null) {
            // Venues with a null countryAbbreviation pass for every location. Others must match
            // the code exactly, so "International Races" keeps only venues whose abbreviation is
            // literally "INT".
            stream = stream.filter(n -> n.countryAbbreviation == null || n.countryAbbreviation.contentEquals(locationCode));
        }

        return stream.map(f -> f.trackName).toArray(String[]::new);
    }

    /**
     * True when at least one venue has an abbreviation other than "SA"; onViewCreated uses it to
     * hide the location row when every venue is South African.
     */
    private boolean hasInternationalVenues() {
        return StreamSupport.stream(dataStore.getRaceVenues())
                .anyMatch(n -> !n.countryAbbreviation.contentEquals("SA"));
    }

    /**
     * Params travel as a Serializable argument under the key "Params", which onCreateView reads
     * back.
     */
    public static RaceArchivesFilterFr newInstance(Params params) {
        RaceArchivesFilterFr mFragment = new RaceArchivesFilterFr();

        mFragment.initOverlayFragment();

        Bundle args = new Bundle();
        args.putSerializable("Params", params);
        mFragment.setArguments(args);

        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View mainView = inflater.inflate(R.layout.layout_race_archives_filter, container, false);

        Helper.setDefaultBackground(mainView);

        params = (Params)getArguments().getSerializable("Params");

        // Converts the incoming location code into the spinner label so that getPosition can find
        // it later. For example "SA" becomes "SA Races", and null becomes the first entry of
        // Const.RACE_LOCATIONS.
        if (params.raceLocation == null) {
            params.raceLocation = Const.RACE_LOCATIONS[0];
        } else if ("SA".contentEquals(params.raceLocation)) {
            params.raceLocation = "SA Races";
        } else if ("INT".contentEquals(params.raceLocation)) {
            params.raceLocation = "International Races";
        }

        // The venue arrives as a track code and is turned into a track name, so that
        // updateVenueSpinner can select it. A null code becomes "All", and a code with no matching
        // venue becomes null.
        params.raceVenue = getTrackNameByCode(params.raceVenue);

        return mainView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenMgr.getInstance().onScreenResumed();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        Helper.setupToolbar(getActivity(), view, dataStore.translate("_Filter_").toUpperCase(), new Menu.Icon[]{Menu.Icon.IC_CLOSE});

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Begin date
        GradientDrawable beginDateGradient = new GradientDrawable();
        // A single drawable instance serves as the background of all four rows below.
        beginDateGradient.setStroke(Const.getStrokeWidth(), UIConfigMgr.getInstance().getColors().borderColor);
        beginDateGradient.setCornerRadius(Const.getCornerRadius());

        RelativeLayout rlBeginDate = (RelativeLayout)view.findViewById(R.id.rlBeginDate);
        rlBeginDate.setBackground(beginDateGradient);

        ImageView tintedImageView = (ImageView) rlBeginDate.findViewById(R.id.imgBeginDateArrow);
        Helper.setAngleDownIcon(getActivity(), tintedImageView, UIConfigMgr.getInstance().getColors().borderColor);

        TextViewLabel lblBeginDate = (TextViewLabel)view.findViewById(R.id.lblBeginDate);
        lblBeginDate.setText(dataStore.translate("_Begin_Date_"));

        final TextViewBody txtBeginDate = (TextViewBody)view.findViewById(R.id.txtBeginDate);
        if (params.beginDate != null) {
            txtBeginDate.setText(dateFormat.format(params.beginDate));
        }

        rlBeginDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerFr(params.beginDate, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // DatePicker and Calendar both number months from zero, so the month is
                        // passed on unchanged. Hour and minute are set to zero, while seconds and
                        // milliseconds keep the values Calendar.getInstance() gave them.
                        Calendar c = Calendar.getInstance();
                        c.set(year, month, day, 0, 0);
                        params.beginDate = c.getTime();

                        txtBeginDate.setText(dateFormat.format(params.beginDate));
                    }
                }).show(getActivity().getSupportFragmentManager(), "beginDatePicker");
            }
        });

        // End date
        RelativeLayout rlEndDate = (RelativeLayout)view.findViewById(R.id.rlEndDate);
        rlEndDate.setBackground(beginDateGradient);

        tintedImageView = (ImageView) rlEndDate.findViewById(R.id.imgEndDateArrow);
        Helper.setAngleDownIcon(getActivity(), tintedImageView, UIConfigMgr.getInstance().getColors().borderColor);

        TextViewLabel lblEndDate = (TextViewLabel)view.findViewById(R.id.lblEndDate);
        lblEndDate.setText(dataStore.translate("_End_Date_"));

        final TextViewBody txtEndDate = (TextViewBody)view.findViewById(R.id.txtEndDate);
        if (params.endDate != null) {
            txtEndDate.setText(dateFormat.format(params.endDate));
        }

        rlEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerFr(params.endDate, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        Calendar c = Calendar.getInstance();
                        c.set(year, month, day, 0, 0);
                        params.endDate = c.getTime();

                        txtEndDate.setText(dateFormat.format(params.endDate));
                    }
                }).show(getActivity().getSupportFragmentManager(), "endDatePicker");
            }
        });

        // Location
        RelativeLayout rlLocation = (RelativeLayout)view.findViewById(R.id.rlLocation);
        rlLocation.setBackground(beginDateGradient);

        tintedImageView = (ImageView) rlLocation.findViewById(R.id.imgLocationArrow);
        Helper.setAngleDownIcon(getActivity(), tintedImageView, UIConfigMgr.getInstance().getColors().borderColor);

        TextViewLabel lblLocation = (TextViewLabel)view.findViewById(R.id.lblLocation);
        lblLocation.setText(dataStore.translate("_Location_"));

        // Uses hasInternationalVenues to decide whether the location row is visible.
        rlLocation.setVisibility(hasInternationalVenues() ? View.VISIBLE : View.GONE);

        locationSpinner = (Spinner)view.findViewById(R.id.spinnerLocations);
        locationSpinner.setPopupBackgroundDrawable(new ColorDrawable( UIConfigMgr.getInstance().getColors().backgroundColor));
        // The listener is attached before the adapter, so selecting the restored location also
        // runs it. Each selection stores the label, not the code, and rebuilds the venue list.
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                params.raceLocation = locationAdapter.getItem(position);

                updateVenueSpinner(params.raceLocation);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        locationAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner, Const.RACE_LOCATIONS);
        locationAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        locationSpinner.setAdapter(locationAdapter);
        // Restores the location label that onCreateView normalised.
        locationSpinner.setSelection(locationAdapter.getPosition(params.raceLocation));
        // !Location

        // Venue
        RelativeLayout rlVenue = (RelativeLayout)view.findViewById(R.id.rlVenue);
        rlVenue.setBackground(beginDateGradient);

        tintedImageView = (ImageView) rlVenue.findViewById(R.id.imgVenueArrow);
        Helper.setAngleDownIcon(getActivity(), tintedImageView, UIConfigMgr.getInstance().getColors().borderColor);

        TextViewLabel lblVenue = (TextViewLabel)view.findViewById(R.id.lblVenue);
        lblVenue.setText(dataStore.translate("_Venue_"));


        // The venue spinner must be looked up before updateVenueSpinner runs, because that method
        // sets its adapter.
        venueSpinner = (Spinner)view.findViewById(R.id.spinnerVenues);
        venueSpinner.setPopupBackgroundDrawable(new ColorDrawable( UIConfigMgr.getInstance().getColors().backgroundColor));
        venueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the track name; Apply converts it back to a code.
                params.raceVenue = venueAdapter.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Fills the venue list for the starting location and selects the venue restored in
        // onCreateView.
        updateVenueSpinner(params.raceLocation);
        // !Venue

        RelativeLayout rlBtnApply = (RelativeLayout)view.findViewById(R.id.rlBtnApply);
        rlBtnApply.removeAllViews();

        RelativeLayout btnTemplate = (RelativeLayout)inflater.inflate(R.layout.tmpl_button_no_deco, rlBtnApply, true);

        Helper.configureMaterialItem(getActivity(), new MaterialItem(btnTemplate, MaterialViewType.BUTTON_ACCENT_NO_DECO_ROUND, dataStore.translate("_Apply_").toUpperCase(), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the filter screen first, then finds the collection fragment by the tag
                // given in Params. If no fragment has that tag, nothing is applied.
                ScreenMgr.getInstance().goBack();
                RaceArchivesCollectionFr collectionFr = (RaceArchivesCollectionFr) ScreenMgr.getInstance().findFragmentByTag(params.fragmentTag);

                if (collectionFr != null) {
                    // Labels and names are converted back to codes here. For example "SA Races"
                    // becomes "SA", and the venue "All" becomes null, which means no venue filter.
                    // Dates are passed as picked and may be null.
                    collectionFr.applyFilter(getLocationCode(params.raceLocation), getTrackCodeByName(params.raceVenue), params.beginDate, params.endDate);
                }
            }
        }));

        RelativeLayout rlBtnClear = (RelativeLayout)view.findViewById(R.id.rlBtnClear);
        rlBtnClear.removeAllViews();

        btnTemplate = (RelativeLayout)inflater.inflate(R.layout.tmpl_button_no_deco, rlBtnClear, true);

        Helper.configureMaterialItem(getActivity(), new MaterialItem(btnTemplate, MaterialViewType.BUTTON_SECONDARY_NO_DECO_ROUND, dataStore.translate("_Clear_").toUpperCase(), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenMgr.getInstance().goBack();
                RaceArchivesCollectionFr collectionFr = (RaceArchivesCollectionFr) ScreenMgr.getInstance().findFragmentByTag(params.fragmentTag);

                if (collectionFr != null) {
                    // Clearing resets all four filter values to null on the collection, whatever
                    // the spinners currently show.
                    collectionFr.applyFilter(null, null, null, null);
                }
            }
        }));
    }

    /**
     * Creates a fresh adapter on each call, so the venue list always matches the given location.
     * The current venue stays selected when its name is still in the new list.
     */
    private void updateVenueSpinner(String location) {
        venueAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner, getVenueNamesByLocation(location));
        venueAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        venueSpinner.setAdapter(venueAdapter);
        venueSpinner.setSelection(venueAdapter.getPosition(params.raceVenue));
    }

    /**
     * Reverses getTrackNameByCode. "All" maps to null, which means no venue filter. Otherwise the
     * code of the first venue with that exact track name is returned, or null if no venue has that
     * name.
     */
    private String getTrackCodeByName(String trackName) {
        if (trackName.contentEquals("All")) {
            return null;
        }

        Optional<String> first = StreamSupport.stream(dataStore.getRaceVenues())
                .filter(n -> n.trackName.contentEquals(trackName))
                .map(f -> f.trackCode)
                .findFirst();

        if (first.isPresent()) {
            return first.get();
        }

        return null;
    }

    /**
     * Null maps to "All", matching the placeholder entry that getVenueNamesByLocation puts first.
     * Otherwise the name of the first venue with that track code is returned, or null when none
     * matches.
     */
    private String getTrackNameByCode(String trackCode) {
        if (trackCode == null) {
            return "All";
        }

        Optional<String> first = StreamSupport.stream(dataStore.getRaceVenues())
                .filter(n -> n.trackCode.contentEquals(trackCode))
                .map(f -> f.trackName)
                .findFirst();

        if (first.isPresent()) {
            return first.get();
        }

        return null;
    }

    /**
     * Maps the two spinner labels back to the codes the collection expects. Any other label,
     * including null, gives null, which means no location filter.
     */
    private String getLocationCode(String location) {
        if ("SA Races".contentEquals(location)) {
            return "SA";
        } else if ("International Races".contentEquals(location)) {
            return "INT";
        }

        return null;
    }

    /**
     * Holds the filter state. raceLocation and raceVenue hold codes when passed in, and labels or
     * names while this screen is open. fragmentTag names the fragment that receives the result.
     */
    public static class Params implements Serializable {
        public String fragmentTag;
        public String raceLocation;
        public String raceVenue;
        public Date beginDate;
        public Date endDate;

        public Params(String fragmentTag, String raceLocation, String raceVenue, Date beginDate, Date endDate) {
            this.fragmentTag = fragmentTag;
            this.raceLocation = raceLocation;
            this.raceVenue = raceVenue;
            this.beginDate = beginDate;
            this.endDate = endDate;
        }
    }
}
