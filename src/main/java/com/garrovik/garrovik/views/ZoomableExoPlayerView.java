/*
 * Swaps PlayerView's own video surface for a ZoomableTextureView and keeps the current player
 * rendering into it. The constructor hides the default surface and inserts the texture view below
 * the content frame's other children, or below this view's children when no frame is found.
 * setPlayer moves video output from the old player to the new one. getVideoSurfaceView hands out
 * the texture view, so code that asks for the surface gets the zoomable one.
 */
package com.garrovik.garrovik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * PlayerView whose video is shown on a ZoomableTextureView (pinch and double-tap zoom) placed in
 * the content frame instead of the default surface. A tap on the video is reported to the click
 * listener.
 */
public class ZoomableExoPlayerView extends PlayerView {
    private ZoomableTextureView zoomableTextureView;

    public interface OnZoomableExoPlayerViewClickListener {
        void onPlayerViewClicked();
    }

    public ZoomableExoPlayerView(Context context) {
        this(context, null);
    }

    public ZoomableExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This calls the base method explicitly because the override below returns
        // zoomableTextureView, which is still null at this point.
        View defaultSurfaceView = super.getVideoSurfaceView();
        if (defaultSurfaceView != null)
            defaultSurfaceView.setVisibility(View.GONE);
        zoomableTextureView = new ZoomableTextureView(context, this);
        // Index 0 puts the texture view first in drawing order, so the frame's existing children
        // are drawn above it.
        ViewGroup contentFrame = findViewById(com.google.android.exoplayer2.ui.R.id.exo_content_frame);
        (contentFrame != null ? contentFrame : this).addView(zoomableTextureView, 0,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public View getVideoSurfaceView() {
        return zoomableTextureView;
    }

    @Override
    public void setPlayer(Player player) {
        Player oldPlayer = getPlayer();
        super.setPlayer(player);
        // Output is cleared only when the player really changes, so setting the same player again
        // keeps it bound.
        if (oldPlayer != null && oldPlayer != player)
            oldPlayer.clearVideoTextureView(zoomableTextureView);
        if (player != null)
            player.setVideoTextureView(zoomableTextureView);
    }

    public void setOnZoomableExoPlayerViewClickListener(OnZoomableExoPlayerViewClickListener listener) {
        // A null listener is passed on as null instead of a lambda wrapping null.
        zoomableTextureView.setOnZoomableTextureViewClickListener(listener == null ? null : listener::onPlayerViewClicked);
    }
}
