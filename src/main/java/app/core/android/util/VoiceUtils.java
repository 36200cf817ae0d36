/*
 * Builds the system speech recognition intent and checks whether any installed activity can take
 * it.
 */
package app.core.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;

/**
 * Speech input through the system recognizer.
 */
public class VoiceUtils {
    /**
     * Free-form speech in the device language; the recognized phrases come back in
     * RecognizerIntent.EXTRA_RESULTS.
     */
    public static Intent createSpeechIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Only the language model is set; no prompt or result count is requested.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        return intent;
    }

    /**
     * True when an activity on the device handles speech recognition.
     */
    public static boolean isVoiceEnabled(Context context) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // MATCH_DEFAULT_ONLY counts only activities an implicit startActivity could reach;
        // checking first matters because starting the intent with none installed throws
        // ActivityNotFoundException.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
