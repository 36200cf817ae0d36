/*
 * Lets the user set the sound volume in ten-percent steps: eleven radio actions run from 0% to
 * 100%, and a click stores id / 10 through SoundOptions.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.options.SoundOptions;

@SuppressLint("NewApi")
public class SoundLevelFragment extends GuidedStepFragment {

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(
                LocaleManager.getString("Sound"),
                null,
                null,
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp)
                );
        return guidance;
    }


    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Id 7 gives a volume of 0.7; ids run from 0 to 10, so the result stays within 0 to 1.
        float volume = (int)action.getId() / 10f;
        SoundOptions.setVolume(volume);
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        float volume = SoundOptions.getVolume() * 100;
        // The loop bound of 11 covers 0% through 100%.
        for (int i = 0; i < 11; i++) {
            float elementVolume = i * 10;
            String val = "" + (int)Math.floor(elementVolume) + "%";

            GuidedAction action = new GuidedAction.Builder()
                    .id(i)
                    .title(val)
                    .checkSetId(1)
                    .build();
            // An item is checked when it is within 10 points of the stored volume: a volume of 0.7
            // (70) checks only the 70% item, since 60 and 80 are exactly 10 away.
            if (Math.abs(volume - elementVolume) < 10) {
                action.setChecked(true);
            }
            actions.add(action);
        }

        super.onCreateActions(actions, savedInstanceState);
    }
}
