// Stand-in for the material-stepper library's stepper screen, which is not served. It shows the
// added steps one at a time, with the step's name as title and Back and Next below it. Next moves
// on when the step's nextIf() is true or the step is optional, else it shows the step's error();
// Next on the last step ends the screen. Its views are built in code, so it brings no resources.
package com.github.fcannizzaro.materialstepper;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class StepperActivity extends AppCompatActivity {
    private final List<AbstractStep> steps = new ArrayList<>();
    private int current;
    private TextView title;
    private TextView error;
    private Button back;
    private FrameLayout container;

    /** Adds a step; call before super.onCreate. */
    protected void addStep(AbstractStep step) {
        steps.add(step);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        title.setTextSize(20);
        title.setPadding(32, 32, 32, 16);
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        error = new TextView(this);
        error.setTextColor(0xFFC62828);
        error.setPadding(32, 16, 32, 16);
        back = new Button(this);
        back.setText("Back");
        back.setOnClickListener(v -> onBackClick());
        Button next = new Button(this);
        next.setText("Next");
        next.setOnClickListener(v -> onNextClick());
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(back, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(title);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(error);
        root.addView(buttons);
        setContentView(root);
        show(0);
    }

    private void show(int index) {
        current = index;
        AbstractStep step = steps.get(index);
        getSupportFragmentManager().beginTransaction().replace(container.getId(), step).commitNow();
        title.setText(step.name());
        error.setText("");
        back.setEnabled(index > 0);
        step.onStepVisible();
    }

    private void onNextClick() {
        AbstractStep step = steps.get(current);
        if (!step.nextIf() && !step.isOptional()) {
            error.setText(step.error());
            return;
        }
        step.onNext();
        if (current == steps.size() - 1) {
            finish();
        } else {
            show(current + 1);
        }
    }

    private void onBackClick() {
        steps.get(current).onPrevious();
        show(current - 1);
    }
}
