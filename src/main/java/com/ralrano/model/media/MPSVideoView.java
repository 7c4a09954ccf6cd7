package com.ralrano.model.media;

import android.content.Context;
import android.util.AttributeSet;

import io.vov.vitamio.widget.VideoView;

/**
 * The player's video surface. Adds the layout switch the player's full-screen button uses, and a
 * flag the player sets when it is destroyed so a late buffering event cannot restart playback.
 */
public class MPSVideoView extends VideoView {

    /** Set by the player in onDestroy. */
    public boolean isActivityDestroy;

    public MPSVideoView(Context context) {
        super(context);
    }

    public MPSVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param viewId the id of this view in the player's layout
     * @param mode   1 keeps the source's aspect inside the screen, 0 stretches it to fill the screen
     */
    public void setVideoLayout(int viewId, int mode) {
        setVideoLayout(mode == 1 ? VIDEO_LAYOUT_SCALE : VIDEO_LAYOUT_STRETCH, 0f);
    }

    @Override
    public void start() {
        if (isActivityDestroy) {
            return;
        }
        super.start();
    }
}
