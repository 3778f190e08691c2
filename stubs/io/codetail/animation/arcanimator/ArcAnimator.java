// Stand-in for arcanimator, which no registry serves: moves a view's centre to a point along an
// arc that bends to the given side, as material-sheet-fab asks.
package io.codetail.animation.arcanimator;

import android.view.View;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class ArcAnimator {
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    private ArcAnimator(final View view, final float endX, final float endY, float degree, Side side) {
        final float startX = view.getX() + view.getWidth() / 2f;
        final float startY = view.getY() + view.getHeight() / 2f;
        final float startTx = view.getTranslationX();
        final float startTy = view.getTranslationY();
        // the bend: a share of the distance, as wide as the degree asks, to the chosen side
        final float bend = (float) Math.sin(Math.toRadians(degree) / 2) * (side == Side.LEFT ? -1 : 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = animation.getAnimatedFraction();
                float dx = endX - startX;
                float dy = endY - startY;
                float arc = 4 * t * (1 - t) * bend;
                view.setTranslationX(startTx + dx * t - dy * arc / 2);
                view.setTranslationY(startTy + dy * t + dx * arc / 2);
            }
        });
    }

    public static ArcAnimator createArcAnimator(View view, float endX, float endY, float degree, Side side) {
        return new ArcAnimator(view, endX, endY, degree, side);
    }

    public ArcAnimator setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void addListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    public void start() {
        animator.start();
    }
}
