/*
 * Extends the MediaFragment bindings with six views of the video screen, stored on the fragment.
 * Unbinding runs in reverse order: these six fields are set to null first, and only then does the
 * superclass clear its own. Like any of these bindings, it can be unbound once; a second call
 * throws before reaching the superclass.
 */
package com.garrovik.garrovik.fragments;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.views.TouchImageView;
import com.garrovik.garrovik.views.ZoomableExoPlayerView;

/**
 * Binds VideoFragment's own views after the superclass has bound the MediaFragment ones from the
 * same source.
 */
public class VideoFragment_ViewBinding extends MediaFragment_ViewBinding {
  /**
   * Typed as VideoFragment so the video fields can be set without casting; null after unbind.
   */
  private VideoFragment target;

  public VideoFragment_ViewBinding(VideoFragment target, View source) {
    super(target, source);

    this.target = target;

    target.playerView = Utils.findRequiredViewAsType(source, R.id.player_view, "field 'playerView'", ZoomableExoPlayerView.class);
    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.video_surfaceView, "field 'surfaceView'", SurfaceView.class);
    // Bound as a plain View without a type check.
    target.video_mediaControllerView = Utils.findRequiredView(source, R.id.video_mediaControllerView, "field 'video_mediaControllerView'");
    target.playButton = Utils.findRequiredViewAsType(source, R.id.video_imageViewPlayButton, "field 'playButton'", ImageView.class);
    target.imageViewCurtain = Utils.findRequiredViewAsType(source, R.id.video_imageViewCurtain, "field 'imageViewCurtain'", ImageView.class);
    target.touchImageView = Utils.findRequiredViewAsType(source, R.id.video_touchImageViewFirstFrame, "field 'touchImageView'", TouchImageView.class);
  }

  @Override
  public void unbind() {
    VideoFragment target = this.target;
    // A second unbind fails here, before any field or the superclass is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.playerView = null;
    target.surfaceView = null;
    target.video_mediaControllerView = null;
    target.playButton = null;
    target.imageViewCurtain = null;
    target.touchImageView = null;

    // Called last, reversing the constructor, where the superclass bound its views first.
    super.unbind();
  }
}
