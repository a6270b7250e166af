// Stand-in for the material-stepper library's step, which is not served: a fragment that the
// stepper shows, with defaults for what a step leaves out.
package com.github.fcannizzaro.materialstepper;

import androidx.fragment.app.Fragment;

public abstract class AbstractStep extends Fragment {
    /** The title shown above the step. */
    public abstract String name();

    public String optional() {
        return "";
    }

    /** Shown when Next is pressed while the step may not be left. */
    public String error() {
        return "";
    }

    /** Whether Next may leave the step. */
    public boolean nextIf() {
        return true;
    }

    /** An optional step may be left with Next whatever nextIf says. */
    public boolean isOptional() {
        return false;
    }

    public void onStepVisible() {
    }

    public void onNext() {
    }

    public void onPrevious() {
    }
}
