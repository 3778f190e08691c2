// Stand-in for the intro library, which no registry serves: shows the added slides one at a time,
// with back and next buttons; next moves on only when the slide allows it, and the last slide's
// next calls onFinish().
package agency.tango.materialintroscreen;

import agency.tango.materialintroscreen.animations.ViewTranslationWrapper;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MaterialIntroActivity extends AppCompatActivity {
    private final List<SlideFragment> slides = new ArrayList<>();
    private int position = -1;
    private FrameLayout pager;
    private Button backButton;
    private Button nextButton;
    private ViewTranslationWrapper backButtonTranslationWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Slides sit in a plain frame here, so only the buttons change them, while the library
        // shows them in a pager that can also be swiped.
        pager = new FrameLayout(this);
        pager.setId(View.generateViewId());
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        backButton = new Button(this);
        backButton.setText("Back");
        nextButton = new Button(this);
        nextButton.setText("Next");
        buttons.addView(backButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(nextButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
        backButtonTranslationWrapper = new ViewTranslationWrapper(backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position > 0) {
                    show(position - 1);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveFurther();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (position < 0 && !slides.isEmpty()) {
            show(0);
        }
    }

    public void addSlide(SlideFragment slideFragment) {
        slides.add(slideFragment);
    }

    public ViewTranslationWrapper getBackButtonTranslationWrapper() {
        return backButtonTranslationWrapper;
    }

    /** Moves to the next slide, or finishes after the last, if the current slide allows it. */
    public void moveFurther() {
        SlideFragment slide = slides.get(position);
        if (!slide.canMoveFurther()) {
            Toast.makeText(this, slide.cantMoveFurtherErrorMessage(), Toast.LENGTH_SHORT).show();
        } else if (position + 1 < slides.size()) {
            show(position + 1);
        } else {
            onFinish();
        }
    }

    private void show(int index) {
        position = index;
        SlideFragment slide = slides.get(index);
        getSupportFragmentManager().beginTransaction().replace(pager.getId(), slide).commitNow();
        pager.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        int buttonsColor = ContextCompat.getColor(this, slide.buttonsColor());
        backButton.setBackgroundColor(buttonsColor);
        nextButton.setBackgroundColor(buttonsColor);
        backButton.setVisibility(index > 0 ? View.VISIBLE : View.INVISIBLE);
        backButtonTranslationWrapper.enter(index > 0 ? 1f : 0f);
    }

    public void onFinish() {
        finish();
    }
}
