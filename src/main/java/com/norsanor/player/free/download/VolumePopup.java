/*
 * Popup with a seek bar, number and icon for the music stream volume. Drags, volume keys and taps
 * on the icon or number each update the bar, text and icon, notify the VolumeChangeListener, set
 * STREAM_MUSIC on the AudioManager and restart a 3.5 s dismiss timer. setVolumeLevel must run
 * before key adjustments, since it sets maxVolume, the upper clamp, which is 0 until then.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import in.jalnerex.android.widgets.SmartImageView;
import in.jalnerex.android.widgets.SmartTextView;

public class VolumePopup extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    interface VolumeChangeListener {
        void onVolumeChanged(int level);
    }

    AppCompatSeekBar volumeSeekBar;
    SmartTextView volumeText;
    SmartImageView volumeIcon;
    AudioManager audioManager;
    VolumeChangeListener listener;
    Context context;
    int maxVolume;
    /**
     * Built with no Looper argument, so the dismiss runnable runs on the looper of the thread that
     * created the popup.
     */
    Handler handler = new Handler();
    Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public VolumePopup(Context context,AudioManager audioManager,VolumeChangeListener listener) {
        super(context);
        this.context=context;
        this.audioManager=audioManager;
        this.listener=listener;

        LayoutInflater inflater = LayoutInflater.from(context);
        View v=inflater.inflate(R.layout.volume_popup,null);
        volumeSeekBar=v.findViewById(R.id.sb_volume);
        volumeText= v.findViewById(R.id.tv_volume);
        volumeIcon= v.findViewById(R.id.iv_volume);

        volumeSeekBar.setOnSeekBarChangeListener(this);
        volumeIcon.setOnClickListener(this);
        volumeText.setOnClickListener(this);

        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(v);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable(context.getResources(),""));
        // setElevation exists only from API 21.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            setElevation(context.getResources().getDimension(R.dimen.dp10));
    }

    /**
     * Dropping any pending dismiss first means only the latest interaction counts: the popup
     * closes 3500 ms after it.
     */
    void resetDismissTimer() {
        cancelDismissTimer();
        handler.postDelayed(dismissRunnable,3500);
    }

    void cancelDismissTimer() {
        handler.removeCallbacks(dismissRunnable);
    }

    /**
     * Steps one unit, clamped to 0..maxVolume; at 15 of 15, volume up stays 15. Other key codes
     * keep the level but still apply it. Text, icon and listener are updated by hand because
     * setProgress reports fromUser false, which onProgressChanged ignores.
     */
    public void adjustVolumeByKey(int keyCode) {
        int volume=volumeSeekBar.getProgress();
        if (keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
            volume++;
            if (volume>maxVolume)
                volume=maxVolume;
        }
        else if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) {
            volume--;
            if (volume<0)
                volume=0;
        }
        volumeSeekBar.setProgress(volume);
        volumeText.setText(volume+"");
        volumeIcon.setImageResource(Toaster.getVolumeIcon(volume, maxVolume));
        listener.onVolumeChanged(volume);
        // Flags 0 changes the stream volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);
        resetDismissTimer();
    }

    /**
     * Max is set before progress because a SeekBar clamps progress to its max; only the display is
     * synced, with no listener call or AudioManager change.
     */
    public void setVolumeLevel(int level, int max) {
        maxVolume=max;
        volumeSeekBar.setMax(max);
        volumeSeekBar.setProgress(0);
        volumeSeekBar.setProgress(level);
        volumeText.setText(level+"");
        volumeIcon.setImageResource(Toaster.getVolumeIcon(level, max));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_volume:
            case R.id.tv_volume:
                // A tap on the icon or number mutes: level 0 is applied to the listener, bar,
                // text, icon and stream.
                listener.onVolumeChanged(0);
                volumeSeekBar.setProgress(0);
                volumeText.setText("0");
                volumeIcon.setImageResource(Toaster.getVolumeIcon(0, maxVolume));
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0,0);
                resetDismissTimer();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes are skipped; the methods that make them update everything
        // themselves.
        if (!fromUser)
            return;
        listener.onVolumeChanged(progress);
        volumeText.setText(progress+"");
        volumeIcon.setImageResource(Toaster.getVolumeIcon(progress, maxVolume));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,progress,0);
        resetDismissTimer();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
