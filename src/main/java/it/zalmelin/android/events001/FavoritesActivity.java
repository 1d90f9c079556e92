/*
 * Lists the saved favourite events and opens the details screen for the one tapped. onCreate loads
 * the favourites into an EAPIEventAdapter with a null spacer row appended at the end. It also
 * installs a touch listener that tells taps from drags by horizontal movement. A tap is mapped to
 * a list position, and that row's event is stored in EAPIEvents.lastSelectedEvent before
 * EventDetailsActivity starts, since that screen reads the static rather than its Intent.
 */
package it.zalmelin.android.events001;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import it.zalmelin.android.events001.api.EAPIEvent;
import it.zalmelin.android.events001.api.EAPIEvents;
import it.zalmelin.android.events001.home.EAPIEventAdapter;
import it.zalmelin.android.events001.home.Favorites;
import it.zalmelin.android.events001.tracking.EAPITracking;

import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends AppCompatActivity {

    public ListView favoritesView;
    public ImageView logo;
    public Button btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        setTitle("...");

        EAPITracking.didEnterFavorites();

        favoritesView = (ListView) findViewById(R.id.favoritesView);
        logo = (ImageView) findViewById(R.id.logo);
        btnClose = (Button) findViewById(R.id.btnClose);

        setOnSelectionListener();
        setAdapter(Favorites.getFavorites(this));
    }

    public void handleTap(MotionEvent event) {
        try {
            // pointToPosition turns the touch coordinates into a row index; any exception from
            // here or from the selection is dropped, so a failed tap just does nothing.
            int position = favoritesView.pointToPosition((int) event.getX(), (int) event.getY());
            handleItemSelection(position);
        } catch (Exception e) {

        }
    }

    public void handleItemSelection(int position) {

        EAPIEventAdapter adapter = (EAPIEventAdapter) favoritesView.getAdapter();

        EAPIEvent event = adapter.getItem(position);

        // Set before starting the details screen, which reads this static in onCreate and closes
        // if it is null.
        EAPIEvents.lastSelectedEvent = event;

        EAPITracking.didSeeFavorite(event);

        // The appended spacer row holds null: with three favourites it sits at position 3, so
        // tapping it clears the selection and opens nothing.
        if (EAPIEvents.lastSelectedEvent != null) {

            Intent i = new Intent(this, EventDetailsActivity.class);
            startActivity(i);
        }
    }

    public void setOnSelectionListener() {
        favoritesView.setOnTouchListener(new View.OnTouchListener() {
            float x1,x2;
            float MIN_DISTANCE_FOR_SWIPE = 200;
            float MAX_DISTANCE_FOR_TAP = 5;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only horizontal movement is measured: a press at x=100 released at x=103 moves
                // 3, under the limit of 5, and counts as a tap, while a release at x=110 does not.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x1 = motionEvent.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        x2 = motionEvent.getX();

                        float deltaX = Math.abs(x2 - x1);
                        
                        if (deltaX < MAX_DISTANCE_FOR_TAP) {
                            FavoritesActivity.this.handleTap(motionEvent);
                        }

                        break;
                }
                // Returning false leaves the events to the ListView, so scrolling still works
                // alongside this listener.
                return false;
            }
        });
    }

    public void closeTapped(View view) {
        finish();
    }

    public void setAdapter(ArrayList<EAPIEvent> events) {
        // The list passed in gains a trailing null, so the caller's list is changed; its old size
        // becomes the spacer's position.
        int bottomSpacingPosition = events.size();
        events.add(null);

        setAdapter(
                events,
                null,
                10000,
                bottomSpacingPosition
        );
    }

    public void setAdapter(ArrayList<EAPIEvent> events, List<Integer> dayPositions, Integer reloadItemPosition, Integer bottomSpacingPosition) {
        EAPIEventAdapter eadapter = new EAPIEventAdapter(this, events);

        if (dayPositions != null) {
            eadapter.dayPositions = dayPositions;
        }

        eadapter.isShowingAllEvents = true;
        eadapter.reloadItemPosition = reloadItemPosition;
        eadapter.bottomSpacingPosition = bottomSpacingPosition;

        favoritesView.setAdapter(eadapter);
    }

}
