// Replacement for the pattern lock view's pattern-to-text helper (under the name the app's calls
// use), written from the app's calls.
package com.andrognito.patternlockview.b;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class a_2 {

    /** The pattern as text: the id of each dot in drawing order, e.g. "0125" (ids 0..8, row by row). */
    public static String a(PatternLockView view, List<PatternLockView.Dot> pattern) {
        StringBuilder sb = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            sb.append(dot.getId());
        }
        return sb.toString();
    }
}
