/*
 * Lets the user choose the search radius, the centre (the GPS option or a place from the
 * PlacePicker) and the sort order, working on static settings held by MainActivity. onCreate reads
 * those statics into the radio buttons and only then attaches the change listeners. Checking the
 * pick button launches the picker, whose result sets latlng and locationName, while checking GPS
 * clears latlng. saveAndBackTapped writes everything back through applyChanges, persists it with
 * Settings and closes; closeTapped closes without writing anything.
 */
package it.zalmelin.android.events001;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;

import it.zalmelin.android.events001.home.MainActivity;
import it.zalmelin.android.events001.home.Settings;
import it.zalmelin.android.events001.tracking.EAPITracking;

public class LocationActivity extends AppCompatActivity {

    private RadioButton rdbLocationGPS, rdbLocationPick;
    private RadioButton rdbLocationRangeSmall, rdbLocationRangeMedium, rdbLocationRangeLarge;
    private RadioButton rdbSortingDate, rdbSortingDistance;
    private TextView locationTv;
    /**
     * Request code that onActivityResult checks to recognise the picker's reply.
     */
    int PLACE_PICKER_REQUEST = 1;
    /**
     * Null means the GPS option is the centre; non-null holds the picked place.
     */
    LatLng latlng;
    String locationName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        // Radiobuttons
        rdbLocationGPS = (RadioButton) findViewById(R.id.rdbLocationGPS);
        rdbLocationPick = (RadioButton) findViewById(R.id.rdbLocationPick);
        rdbLocationRangeSmall = (RadioButton) findViewById(R.id.rdbLocationRangeSmall);
        rdbLocationRangeMedium = (RadioButton) findViewById(R.id.rdbLocationRangeMedium);
        rdbLocationRangeLarge = (RadioButton) findViewById(R.id.rdbLocationRangeLarge);

        rdbSortingDate = (RadioButton) findViewById(R.id.rdbSortDate);
        rdbSortingDistance = (RadioButton) findViewById(R.id.rdbSortDistance);

        locationTv = (TextView) findViewById(R.id.txvPosition);

        // Set radiobuttons
        if (MainActivity.locationRangeKm <= 5) {
            rdbLocationRangeSmall.setChecked(true);
        } else if (MainActivity.locationRangeKm <= 40) {
            rdbLocationRangeMedium.setChecked(true);
        } else {
            rdbLocationRangeLarge.setChecked(true);
        }


        // A saved name is taken to mean a picked place. Saving keeps it unless GPS or another
        // place is chosen.
        if (MainActivity.locationName != null) {
            locationName = MainActivity.locationName;
            latlng = new LatLng(MainActivity.latitude, MainActivity.longitude);
            locationTv.setText(MainActivity.locationName);
            rdbLocationPick.setChecked(true);
        } else {
            rdbLocationGPS.setChecked(true);
        }

        // Any sorting other than BY_DISTANCE checks date. applyChanges only writes BY_DATE or
        // BY_DISTANCE.
        rdbSortingDate.setChecked(MainActivity.sorting != MainActivity.BY_DISTANCE);
        rdbSortingDistance.setChecked(MainActivity.sorting == MainActivity.BY_DISTANCE);

        // The listeners must be attached after the initial checks: if set earlier, restoring a
        // picked place would check the pick button and launch the picker as soon as the screen
        // opens.
        manageRadioButtonPosition();
    }

    public void applyChanges() {

        // Range
        double newLocationRangeValue;

        // Large is tested first, and small is the default when neither large nor medium is
        // checked.
        if (rdbLocationRangeLarge.isChecked()) {
            newLocationRangeValue = 200;
        } else if (rdbLocationRangeMedium.isChecked()) {
            newLocationRangeValue = 40;
        }else {
            newLocationRangeValue = 5;
        }

        MainActivity.locationRangeKm = newLocationRangeValue;

        // A place applies only while one is picked, saved or new.
        if(latlng != null) {
            MainActivity.latitude = latlng.latitude;
            MainActivity.longitude = latlng.longitude;
            MainActivity.locationName = locationName;
        }else {
            MainActivity.latitude = null;
            MainActivity.longitude = null;
            MainActivity.locationName = null;
        }

        MainActivity.sorting = rdbSortingDate.isChecked() ? MainActivity.BY_DATE : MainActivity.BY_DISTANCE;

        // Set on every apply, even when no choice changed.
        MainActivity.needsFullRefreshOnNextAppearance = true;

        EAPITracking.didFilter(MainActivity.locationRangeKm,
                MainActivity.latitude,
                MainActivity.longitude,
                MainActivity.sorting);
    }

    public void manageRadioButtonPosition() {
        rdbLocationPick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

                    try {
                        // If the picker cannot be started, the catch sends the screen back to GPS
                        // rather than leaving pick checked with no place.
                        startActivityForResult(builder.build(LocationActivity.this), PLACE_PICKER_REQUEST);
                    } catch (Exception e) {
                        setGPSLocationUI();
                    }


                }
            }
        });

        rdbLocationGPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    setGPSLocationUI();
                }

            }
        });
    }

    void setGPSLocationUI() {
        locationTv.setText(R.string.location_center);
        latlng = null;
        // Checking GPS from the picker fallback also fires the GPS listener, which calls this
        // method again. The second setChecked does nothing because the button is already checked,
        // so the calls stop.
        rdbLocationGPS.setChecked(true);
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == RESULT_OK) {
                Place place = PlacePicker.getPlace(this, data);
                // Concatenating with an empty string turns the returned name into a String.
                locationName = "" + place.getName();
                latlng = place.getLatLng();
                locationTv.setText(locationName);
            }else {
                // A cancelled pick goes back to GPS, the choice before it, so the picker opens again
                // on the next tap.
                setGPSLocationUI();
            }
        }
    }

    public void saveAndBackTapped(View view) {

        applyChanges();
        Settings.saveCurrentPreferences(this);
        finish();
    }

    public void closeTapped(View view) {
        finish();
    }

    public void aboutTapped(View view) {
        Intent i = new Intent(LocationActivity.this, AboutActivity.class);
        startActivity(i);
    }
}
