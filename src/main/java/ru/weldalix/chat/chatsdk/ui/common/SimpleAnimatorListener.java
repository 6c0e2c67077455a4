package ru.weldalix.chat.chatsdk.ui.common;

import android.animation.Animator;

/**
 * Animator listener whose callbacks all do nothing, so a subclass overrides only the ones it needs.
 */
public abstract class SimpleAnimatorListener implements Animator.AnimatorListener {

  /**
   * These bodies are left empty; work added here runs for every subclass that does not override
   * it.
   */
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
