package com.aldenor.orpheodroidui.menu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;

import java.util.Arrays;

/**
 * A fragment of MenuActivity showing mStop of mTour, either as the current screen or as a pop-up
 * over it. MenuActivity sets the tour, the stop and isPopUp before adding it.
 */
public abstract class MenuFragment extends Fragment {

    protected Tour mTour;
    protected Stop mStop;
    protected boolean isPopUp = false;
    protected Activity mParentActivity;
    protected Context mContext;
    protected IDataPersistence dataPersistence;
    protected boolean displayKeycodeBeforeTitle = false;
    protected String keycode;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mParentActivity = getActivity();
        dataPersistence = new DataFilesPersistence(context);
    }

    /**
     * Reads the stop's keycode and whether the title shows it; the subclass builds the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        keycode = TourMLManager.getInstance().getProperty(mStop, Arrays.asList("keycode", "poi_keycode"));
        displayKeycodeBeforeTitle = getResources().getBoolean(R.bool.title_display_keycode_before_title);
        return null;
    }

    /**
     * Called when the fragment becomes the current one again.
     */
    public abstract void refresh();

    public abstract void clear();
}
