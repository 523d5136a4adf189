// Stand-in for the pattern lock view's listener (under the name the app's calls use), written from
// the app's calls.
package com.andrognito.patternlockview.a;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface a_2 {
    /** The user put a finger down and started a new pattern. */
    void a();

    /** The pattern grew by a dot. */
    void a(List<PatternLockView.Dot> pattern);

    /** The user lifted the finger: the pattern is complete. */
    void b(List<PatternLockView.Dot> pattern);

    /** The pattern was cleared. */
    void b();
}
