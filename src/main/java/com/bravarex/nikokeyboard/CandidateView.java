/*
 * A LinearLayout strip in the keyboard's colour, rebuilt from scratch on each setSuggestions call
 * with one text view per word. A click passes that word's position back to the keyboard's
 * pickSuggestionManually.
 */
package com.bravarex.nikokeyboard;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * A strip that shows the suggested words; touching one picks it.
 */
public class CandidateView extends LinearLayout {
    private final NikoKeyboard keyboard;

    public CandidateView(NikoKeyboard keyboard) {
        super(keyboard);
        this.keyboard = keyboard;
        setBackgroundColor(ContextCompat.getColor(keyboard, R.color.keyboard_background));
    }

    /**
     * A null list leaves the strip empty, and neither flag is read here.
     */
    public void setSuggestions(List<String> suggestions, boolean completions, boolean typedWordValid) {
        removeAllViews();
        if (suggestions == null) return;
        for (int i = 0; i < suggestions.size(); i++) {
            // Captures this pass's position for the click listener, so the third word calls back
            // with 2.
            int index = i;
            TextView word = new TextView(getContext());
            word.setText(suggestions.get(i));
            word.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text));
            word.setTextSize(20);
            word.setPadding(24, 12, 24, 12);
            word.setOnClickListener(view -> keyboard.pickSuggestionManually(index));
            addView(word);
        }
    }

    public void clear() {
        removeAllViews();
    }
}
