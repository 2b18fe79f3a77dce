package com.aldenor.orpheodroidui.stop;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

/**
 * Base of the stop screens: loads the tour and the stop named by the extras "tour" and "stop"
 * (ids) from persistence into mTour and mStop before the screen builds itself.
 */
public abstract class StopActivity extends AppCompatActivity {

    protected Tour mTour;
    protected Stop mStop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String stopId = getIntent().getStringExtra("stop");
        new DataFilesPersistence(this).getTourById(getIntent().getStringExtra("tour"), new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour tour) {
                mTour = tour;
                for (Stop stop : tour.getStopList()) {
                    if (stop.getId().equals(stopId)) mStop = stop;
                }
            }
        });
    }

    public abstract void pause();

    public abstract void resume();

    public abstract void finishActivity();
}
