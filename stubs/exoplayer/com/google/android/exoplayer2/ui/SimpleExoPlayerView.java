package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Stands in for ExoPlayer 2.5's SimpleExoPlayerView (ExoPlayer, a media renderer, is not served
 * here): the view a layout names for the player. It draws nothing; it keeps its player and
 * resize mode, and a playback controller that it only records as shown or hidden: showController
 * shows it and hides it again after 5000 ms, and the visibility listener hears each change.
 */
public final class SimpleExoPlayerView extends FrameLayout {

    private static final int CONTROLLER_SHOW_TIMEOUT_MS = 5000;

    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            setControllerVisible(false);
        }
    };

    private SimpleExoPlayer player;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    private boolean controllerVisible;
    private PlaybackControlView.VisibilityListener controllerVisibilityListener;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlayer(SimpleExoPlayer player) {
        // The player is only stored, while ExoPlayer's view also attaches its video output to the
        // player.
        this.player = player;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /** One of AspectRatioFrameLayout's RESIZE_MODE_ constants. */
    public void setResizeMode(int resizeMode) {
        // The mode is only stored, while ExoPlayer's resizes the video frame.
        this.resizeMode = resizeMode;
    }

    public int getResizeMode() {
        return resizeMode;
    }

    public void setControllerVisibilityListener(
            PlaybackControlView.VisibilityListener listener) {
        controllerVisibilityListener = listener;
    }

    public void showController() {
        removeCallbacks(hideAction);
        postDelayed(hideAction, CONTROLLER_SHOW_TIMEOUT_MS);
        setControllerVisible(true);
    }

    private void setControllerVisible(boolean visible) {
        if (controllerVisible == visible) {
            return;
        }
        controllerVisible = visible;
        if (controllerVisibilityListener != null) {
            controllerVisibilityListener.onVisibilityChange(visible ? View.VISIBLE : View.GONE);
        }
    }
}
