package com.midavel.android.popup_notifications;

import com.nineoldandroids.animation.Animator;

/**
 * Animator listener whose methods do nothing; subclasses override the ones they need.
 */
public abstract class OnAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
