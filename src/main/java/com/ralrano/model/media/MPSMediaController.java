package com.ralrano.model.media;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;

import io.vov.vitamio.widget.MediaController;

/**
 * The player's control bar with an extra audio/video switch. The switch stays hidden until the
 * player finds an audio copy of the video.
 */
public class MPSMediaController extends MediaController {

    /** Switch type: go on as audio only. */
    public static final int AV_SWITCH_AUDIO = 1;

    public interface OnAVSwitchListener {
        void OnAVSwitch(View v, int type);
    }

    /** The audio/video switch; the player shows or hides it. */
    public View mAvSwitchBtn;

    private OnAVSwitchListener mAvSwitchListener;

    public MPSMediaController(Context context) {
        super(context);
    }

    @Override
    protected View makeControllerView() {
        View bar = super.makeControllerView();
        TextView avSwitch = new TextView(getContext());
        avSwitch.setId(R.id.media_av_switch_btn);
        avSwitch.setText(R.string.media_av_switch_audio);
        avSwitch.setTextColor(Color.WHITE);
        avSwitch.setPadding(16, 8, 16, 8);
        avSwitch.setVisibility(View.GONE);
        avSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAvSwitchListener != null) {
                    mAvSwitchListener.OnAVSwitch(v, AV_SWITCH_AUDIO);
                }
            }
        });
        mBar.addView(avSwitch);
        mAvSwitchBtn = avSwitch;
        return bar;
    }

    public void setOnExtralAvSwitchListener(OnAVSwitchListener listener) {
        mAvSwitchListener = listener;
    }
}
