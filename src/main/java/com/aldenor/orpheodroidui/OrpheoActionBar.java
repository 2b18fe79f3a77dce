package com.aldenor.orpheodroidui;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's action bar: a back button, the title and a home button, shown as the custom view of
 * the activity's support action bar. Back and home start hidden and shown respectively. Its views
 * take the action bar's themed context, so that their text reads on the bar's own background.
 */
public class OrpheoActionBar {

    private final TextView titleTextView;
    private final Button backButton;
    private final Button homeButton;

    public OrpheoActionBar(final Activity activity, Context context, ActionBar actionBar) {
        context = actionBar.getThemedContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        backButton = new Button(context);
        backButton.setText(R.string.action_bar_back);
        backButton.setVisibility(View.GONE);
        titleTextView = new TextView(context);
        homeButton = new Button(context);
        homeButton.setText(R.string.action_bar_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        layout.addView(backButton);
        layout.addView(titleTextView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(homeButton);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(layout, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public void hideHome() {
        homeButton.setVisibility(View.GONE);
    }

    public void displayBack() {
        backButton.setVisibility(View.VISIBLE);
    }

    public void hideBack() {
        backButton.setVisibility(View.GONE);
    }

    public void setOnClickBackListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }
}
