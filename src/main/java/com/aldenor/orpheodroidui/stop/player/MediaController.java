/*
 * Builds its control bar in code and adds itself to a caller's layout through setAnchorView,
 * starting hidden. The shared state is the player set by setMediaPlayer: until it is set, the
 * buttons, the seek bar and updateStates do nothing. show makes the bar visible, syncs it with the
 * player through updateStates and schedules hideRunnable to hide it again, while each play/pause
 * click acts on the player and then calls updateStates. Callers are expected to set the player and
 * the anchor before calling show.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.aldenor.orpheodroidui.R;

/**
 * The player's controls, laid over the bottom of its anchor view: a spinner shown until the
 * media is ready, play/pause, a seek bar, the description button (shown once it has a listener)
 * and a close button. It acts on a MediaPlayerControl.
 */
public class MediaController extends FrameLayout {

    /**
     * What the controls act on.
     */
    public interface MediaPlayerControl {
        /**
         * updateStates reads the four getters and isPlaying; the play button calls pause or
         * resume, the seek bar calls seekTo and the close button calls finishActivity.
         */
        int getBufferPercentage();
        int getCurrentPosition();
        int getDuration();
        boolean isPlaying();
        void pause();
        void resume();
        void finishActivity();
        void seekTo(int position);
        void start();
        boolean hasDescription();
    }

    /**
     * Milliseconds that show() keeps the bar visible, so four seconds.
     */
    private static final int DEFAULT_TIMEOUT = 4000;

    private final ProgressBar progressBar;
    private final Button playButton;
    private final SeekBar seekBar;
    private final Button descriptionButton;
    private final Button closeButton;
    /**
     * Null until setMediaPlayer, so every listener and updateStates check it before use.
     */
    private MediaPlayerControl player;

    /**
     * Kept as a single instance so that removeCallbacks in show and hide can cancel the exact hide
     * that was posted earlier.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public MediaController(Context context) {
        super(context);
        // A LinearLayout lays out horizontally by default, so the views added below sit in one
        // row.
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        progressBar = new ProgressBar(context);
        playButton = new Button(context);
        playButton.setText(R.string.media_controller_play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive before setMediaPlayer are ignored.
                if (player == null) return;
                if (player.isPlaying()) player.pause();
                else player.resume();
                // Refreshes the label right away so it shows the new state instead of waiting for
                // the next show.
                updateStates();
            }
        });
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek the player; without the fromUser check, each
                // setProgress in updateStates would seek the player back to its own position.
                if (fromUser && player != null) player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        descriptionButton = new Button(context);
        descriptionButton.setText(R.string.media_controller_description);
        setDescriptionResource(R.drawable.mediacontroller_description_selector);
        // Stays hidden until setDescriptionListener gives the button something to do.
        descriptionButton.setVisibility(GONE);
        closeButton = new Button(context);
        closeButton.setText(R.string.media_controller_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) player.finishActivity();
            }
        });
        bar.addView(progressBar);
        bar.addView(playButton);
        // A width of 0 with weight 1 lets the seek bar take whatever width the buttons leave.
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(descriptionButton);
        bar.addView(closeButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Hidden until show is called; isShowing reports false until then.
        setVisibility(GONE);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    /**
     * Lays the controls over the bottom of the anchor, a view group.
     */
    public void setAnchorView(View anchor) {
        // The params are RelativeLayout ones, so ALIGN_PARENT_BOTTOM only takes effect when the
        // anchor is a RelativeLayout, and an anchor that is not a ViewGroup fails the cast with
        // ClassCastException.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((ViewGroup) anchor).addView(this, params);
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the controls, and hides them after timeout ms (0: until hide).
     */
    public void show(int timeout) {
        setVisibility(VISIBLE);
        updateStates();
        // Cancelling first restarts the timer: show() at 0 ms and again at 3000 ms hides the bar
        // at 7000 ms rather than at 4000 ms.
        removeCallbacks(hideRunnable);
        if (timeout > 0) postDelayed(hideRunnable, timeout);
    }

    public void hide() {
        // Drops any pending hide so that a later show gets a fresh timer.
        removeCallbacks(hideRunnable);
        setVisibility(GONE);
    }

    public boolean isShowing() {
        // GONE and INVISIBLE both count as not showing.
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The close button is left out, so it still works while the bar is disabled.
        playButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        descriptionButton.setEnabled(enabled);
    }

    /**
     * Brings play/pause and the seek bar in line with the player.
     */
    public void updateStates() {
        if (player == null) return;
        playButton.setText(player.isPlaying() ? R.string.media_controller_pause : R.string.media_controller_play);
        seekBar.setMax(player.getDuration());
        seekBar.setProgress(player.getCurrentPosition());
        // The buffered part is a share of the duration: with a duration of 200000 ms and 50 %
        // buffered, the secondary progress is 100000.
        seekBar.setSecondaryProgress(player.getDuration() * player.getBufferPercentage() / 100);
    }

    public View getPlayButton() {
        return playButton;
    }

    /**
     * RequestSynchroTaskThenPlay hides this spinner once synchronised playback has started.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setDescriptionListener(OnClickListener listener) {
        descriptionButton.setOnClickListener(listener);
        // Showing the button when the listener is set means a bar without a listener never shows
        // it.
        descriptionButton.setVisibility(VISIBLE);
    }

    public void setDescriptionResource(int resource) {
        // Puts the drawable to the left of the text; the zeros mean no drawable on the other
        // sides.
        descriptionButton.setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);
    }
}
