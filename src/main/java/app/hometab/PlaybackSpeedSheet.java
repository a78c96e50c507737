/*
 * Shows a bottom sheet for picking a playback speed from a wheel and toggling skip-silence, with
 * colours chosen by whether the dark theme is on. Each wheel move or button toggle writes the new
 * value to appContext.playbackPreferences and then calls mediaController.applyPlaybackSettings, so
 * the player reads settings that are already stored. selectCurrentSpeed goes the other way: it
 * reads the stored speed and skip-silence flag back into the wheel, label and button. It uses
 * speedOptions and the three views, so it can only run after onCreateView has filled them. The
 * reset button writes defaults and then resyncs through the same method.
 */
package app.hometab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.lantouzi.wheelview.WheelView;

import java.util.ArrayList;
import java.util.List;

import tiphu.com.monngon.R;

public class PlaybackSpeedSheet extends AppBottomSheetFragment {
    public TextView speedLabel;
    public MaterialButton skipSilenceButton;
    public MaterialButton resetButton;
    public View closeButton;
    public WheelView speedWheel;
    public List<String> speedOptions;

    /**
     * Sets the icon and background tint for the given checked state, picking the light or dark
     * colour. It then sets the text and icon colour from the theme alone, the same for both
     * states. It ends by setting the button's checked flag, so a caller can use it both to restyle
     * the button and to move its state.
     */
    public void updateSkipSilenceButton(boolean isChecked) {
        if (isChecked) {
            skipSilenceButton.setIconResource(R.drawable.check_circle_outline);
            if (!appContext.themeManager.isDarkTheme()) {
                skipSilenceButton.setBackgroundTintList(getResources()
                        .getColorStateList(R.color.bottomsheet_button_checked_light));
            } else {
                skipSilenceButton.setBackgroundTintList(getResources()
                        .getColorStateList(R.color.bottomsheet_button_checked_dark));
            }
        } else {
            skipSilenceButton.setIconResource(R.drawable.fast_forward_outline);
            if (!appContext.themeManager.isDarkTheme()) {
                skipSilenceButton.setBackgroundTintList(getResources()
                        .getColorStateList(R.color.bottomsheet_button_unchecked_light));
            } else {
                skipSilenceButton.setBackgroundTintList(getResources()
                        .getColorStateList(R.color.bottomsheet_button_unchecked_dark));
            }
        }
        if (appContext.themeManager.isDarkTheme()) {
            skipSilenceButton.setTextColor(getResources().getColor(R.color.bottomsheet_button_switch_text_dark));
            skipSilenceButton.setIconTint(getResources().getColorStateList(R.color.bottomsheet_button_switch_text_dark));
        } else {
            skipSilenceButton.setTextColor(getResources().getColor(R.color.bottomsheet_button_switch_text_light));
            skipSilenceButton.setIconTint(getResources().getColorStateList(R.color.bottomsheet_button_switch_text_light));
        }
        skipSilenceButton.setChecked(isChecked);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.exo_media_player_speed_control, container, false);

        if (appContext.themeManager.isDarkTheme()) {
            mainView.findViewById(R.id.media_player_frame).setBackgroundResource(R.drawable.bottomsheet_top_rounded_shape_dark);
        } else {
            mainView.findViewById(R.id.media_player_frame).setBackgroundResource(R.drawable.bottomsheet_top_rounded_shape_light);
        }

        // The list holds 19 entries, and index i gives 0.2 + 0.1 * i. So index 8 is "1.0", which
        // the fallback in selectCurrentSpeed depends on. Adding or removing entries shifts that
        // index.
        speedOptions = new ArrayList<>();
        speedOptions.add("0.2");
        speedOptions.add("0.3");
        speedOptions.add("0.4");
        speedOptions.add("0.5");
        speedOptions.add("0.6");
        speedOptions.add("0.7");
        speedOptions.add("0.8");
        speedOptions.add("0.9");
        speedOptions.add("1.0");
        speedOptions.add("1.1");
        speedOptions.add("1.2");
        speedOptions.add("1.3");
        speedOptions.add("1.4");
        speedOptions.add("1.5");
        speedOptions.add("1.6");
        speedOptions.add("1.7");
        speedOptions.add("1.8");
        speedOptions.add("1.9");
        speedOptions.add("2.0");


        speedLabel = mainView.findViewById(R.id.media_player_speed_wheel_text);
        speedWheel = mainView.findViewById(R.id.media_player_speed_wheel);

        if (appContext.themeManager.isDarkTheme()) {
            speedWheel.setMarkColor(getResources().getColor(R.color.speedwheel_mark_dark));
            speedWheel.setHighlightColor(getResources().getColor(R.color.speedwheel_hightlight_dark));
            speedLabel.setTextColor(getResources().getColor(R.color.speedwheel_hightlight_dark));
        } else {
            speedWheel.setMarkColor(getResources().getColor(R.color.speedwheel_mark_light));
            speedWheel.setHighlightColor(getResources().getColor(R.color.speedwheel_hightlight_light));
            speedLabel.setTextColor(getResources().getColor(R.color.speedwheel_hightlight_light));
        }

        // The wheel shows these strings as its items, so a wheel position is also an index into
        // speedOptions.
        speedWheel.setItems(speedOptions);
        speedWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onWheelItemChanged(WheelView wheel, int position) {
                // Only the label text changes here; for example, position 0 shows "0.2x".
                showSpeedAt(PlaybackSpeedSheet.this, position);

                // The preference is written before settings are applied. For example, position
                // 13 gives 1.5f.
                appContext.playbackPreferences.setPlaybackSpeed(Float.parseFloat(getSpeedOptions(PlaybackSpeedSheet.this).get(position)));
                appContext.mediaController.applyPlaybackSettings();
            }

            // Only position changes are handled; the separate selection callback does nothing.
            @Override
            public void onWheelItemSelected(WheelView wheel, int position) {

            }
        });

        skipSilenceButton = mainView.findViewById(R.id.media_player_skip_silence);
        // This listener is registered before selectCurrentSpeed runs below, so a checked-state
        // change made while syncing also reaches it.
        skipSilenceButton.addOnCheckedChangeListener(new MaterialButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MaterialButton button, boolean isChecked) {
                updateSkipSilenceButton(isChecked);
                appContext.playbackPreferences.setSkipSilence(isChecked);
                appContext.mediaController.applyPlaybackSettings();
            }
        });

        // This must come after the skip-silence lookup above, because selectCurrentSpeed restyles
        // that button.
        selectCurrentSpeed();

        resetButton = mainView.findViewById(R.id.media_player_reset);

        if (!appContext.themeManager.isDarkTheme()) {
            resetButton.setBackgroundTintList(getResources()
                    .getColorStateList(R.color.bottomsheet_button_light));
        } else {
            resetButton.setBackgroundTintList(getResources()
                    .getColorStateList(R.color.bottomsheet_button_dark));
        }

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preferences are written before syncSpeedWheel, because that call reads them
                // back. The wheel lands on index 8 ("1.0x") and the button shows as unchecked
                // before the sheet closes.
                appContext.playbackPreferences.setPlaybackSpeed(1.0f);
                appContext.playbackPreferences.setSkipSilence(false);
                syncSpeedWheel(PlaybackSpeedSheet.this);
                appContext.mediaController.applyPlaybackSettings();
                dismiss();
                if (dismissListener != null) {
                    dismissListener.onDismiss(null);
                }
            }
        });

        closeButton = mainView.findViewById(R.id.media_player_close);

        if (!appContext.themeManager.isDarkTheme()) {
            closeButton.setBackgroundTintList(getResources()
                    .getColorStateList(R.color.bottomsheet_button_light));
        } else {
            closeButton.setBackgroundTintList(getResources()
                    .getColorStateList(R.color.bottomsheet_button_dark));
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (dismissListener != null) {
                    dismissListener.onDismiss(null);
                }
            }
        });

        return mainView;
    }

    public final void selectCurrentSpeed() {
        float currentSpeed = appContext.playbackPreferences.getPlaybackSpeed();

        // Falls back to the "1.0" entry when the current speed is not listed
        int idx = 8;
        for (int i = 0; i < speedOptions.size(); i++) {
            // The stored float is compared exactly with each parsed entry. parseFloat("1.5")
            // equals a stored 1.5f, but a stored 1.25f matches no entry and keeps the fallback
            // index.
            if (Float.parseFloat(speedOptions.get(i)) == currentSpeed) {
                idx = i;
                break;
            }
        }

        setSpeedLabelText(idx);
        speedWheel.selectIndex(idx);

        boolean isSkipSilenceEnabled = appContext.playbackPreferences.isSkipSilence();
        updateSkipSilenceButton(isSkipSilenceEnabled);
    }

    public final void setSpeedLabelText(int idx) {
        // idx must lie between 0 and 18, or get throws IndexOutOfBoundsException. For example,
        // index 13 gives the label "1.5x".
        speedLabel.setText(speedOptions.get(idx) + "x");
    }

    public static PlaybackSpeedSheet newInstance() {
        return new PlaybackSpeedSheet();
    }

    /**
     * These static helpers take the sheet as an argument, so the anonymous listeners above can
     * reach its members through PlaybackSpeedSheet.this.
     */
    public static void showSpeedAt(PlaybackSpeedSheet speedSheet, int pos) {
        speedSheet.setSpeedLabelText(pos);
    }

    public static List<String> getSpeedOptions(PlaybackSpeedSheet speedSheet) {
        return speedSheet.speedOptions;
    }

    public static void syncSpeedWheel(PlaybackSpeedSheet speedSheet) {
        speedSheet.selectCurrentSpeed();
    }
}
