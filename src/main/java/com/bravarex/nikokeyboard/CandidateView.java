package com.bravarex.nikokeyboard;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.List;

/**
 * A strip that shows the suggested words.
 */
public class CandidateView extends TextView {

    public CandidateView(Context context) {
        super(context);
    }

    public void setSuggestions(List<String> suggestions, boolean completions, boolean typedWordValid) {
        setText(suggestions == null ? "" : TextUtils.join("  ", suggestions));
    }

    public void clear() {
        setText("");
    }
}
