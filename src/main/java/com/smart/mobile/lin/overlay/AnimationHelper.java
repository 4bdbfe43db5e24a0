/*
 * Builds exit animations that end with the target view GONE and an optional callback. Each public
 * method combines alpha, scale, rotate or translate animations and attaches an
 * AnimationEndListener, which hides the view and notifies the listener registered through
 * setEndListener. collapse, rotateOut and slideOut add their fade only when the constructor flag
 * is true, while fadeOut, zoomFadeOut and spinShrink always fade. The listener field is shared, so
 * each animation reports to whichever listener is set when it ends.
 */
package com.smart.mobile.lin.overlay;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * 
 * This class contains all the animations
 * 
 */
public final class AnimationHelper {
	private boolean withFade;
	private OnAnimationFinishedListener endListener;
	
	public AnimationHelper(boolean fade) {
		withFade = fade;
	}
	
	public final void setEndListener(OnAnimationFinishedListener endListener) {
		this.endListener = endListener;
	}
	
	/**
	 * Types 0 to 7 select linear, accelerate, decelerate, accelerate-decelerate, bounce,
	 * overshoot, anticipate or anticipate-overshoot. Any other value leaves the interpolator as it
	 * is, while duration and offset are always set.
	 */
	private static void applyInterpolator(Animation anim, int type, long duration, long startOffset) {
		switch (type) {
		case 0:
			anim.setInterpolator(new LinearInterpolator());
			break;
		
		case 1:
			anim.setInterpolator(new AccelerateInterpolator());
			break;
			
		case 2:
			anim.setInterpolator(new DecelerateInterpolator());
			break;
			
		case 3:
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			break;
			
		case 4:
			anim.setInterpolator(new BounceInterpolator());
			break;
			
		case 5:
			anim.setInterpolator(new OvershootInterpolator());
			break;
			
		case 6:
			anim.setInterpolator(new AnticipateInterpolator());
			break;
			
		case 7:
			anim.setInterpolator(new AnticipateOvershootInterpolator());
			break;
		}
		anim.setDuration(duration);
		anim.setStartOffset(startOffset);
	}
	
	private void startAnimation(View view, Animation anim, long duration, long startOffset) {
		// Type -1 matches no case, so only the duration and start offset are applied. On an
		// AnimationSet the duration is pushed down to every child, so all parts run the same 500
		// ms.
		applyInterpolator(anim, -1, duration, startOffset);
		anim.setAnimationListener(new AnimationEndListener(view));
		view.startAnimation(anim);
	}
	
	public final void fadeOut(View v, long duration, long startOffset) {
		Animation anim = new AlphaAnimation(1.f, 0.f);
		applyInterpolator(anim, 0, 500, 0);
		anim.setAnimationListener(new AnimationEndListener(v));
		v.startAnimation(anim);
	}
	
	public final void zoomFadeOut(View v, long duration, long startOffset) {
		// Grows to 1.5 times its size around the parent's centre while fading; the pivot is
		// measured against the parent, not the view.
		Animation anim = new ScaleAnimation(1.f, 1.5f, 1.f, 1.5f, Animation.RELATIVE_TO_PARENT, .5f, Animation.RELATIVE_TO_PARENT, .5f);
		Animation anim2 = new AlphaAnimation(1.f, 0.f);
		// false lets each child keep its own interpolator instead of sharing the set's.
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(anim);
		set.addAnimation(anim2);
		startAnimation(v, set, 500, 0);
	}
	
	public final void spinShrink(View v, int clockwise) {
		// Shrinks to a tenth around the view's centre while fading over 600 ms; the rotation
		// starts 50 ms in and lasts 550 ms, so it ends together with the scale and the fade.
		Animation s = new ScaleAnimation(1.f, .1f, 1.f, .1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		s.setDuration(600);
		// clockwise 0 turns from 360 down to 0 degrees, which is counter-clockwise on screen; any
		// other value turns from 0 to 360.
		Animation rotate = new RotateAnimation(clockwise==0?360:0, clockwise==0?0:360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		rotate.setDuration(550);	
		rotate.setStartOffset(50);
		Animation alpha = new AlphaAnimation(1.f, 0.f);
		alpha.setDuration(600);
		
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(s);
		set.addAnimation(rotate);
		set.addAnimation(alpha);
		set.setAnimationListener(new AnimationEndListener(v));
		v.startAnimation(set);
	}
	
	public final void collapse(View v) {
		// Squashes the height to zero around the parent's vertical centre over 500 ms; the
		// optional fade runs 100 ms longer.
		Animation s = new ScaleAnimation(1.f, 1.f, 1.f, 0.f,Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
		s.setDuration(500);
		Animation alpha = new AlphaAnimation(1.f, 0.f);
		alpha.setDuration(600);
		
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(s);
		if (withFade) {
			set.addAnimation(alpha);
		}
		set.setAnimationListener(new AnimationEndListener(v));
		v.startAnimation(set);
	}

	public final void rotateOut(View v) {
		// Turns 90 degrees counter-clockwise about the view's top-left corner.
		Animation rotate = new RotateAnimation(0, -90, Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 0.f);
		rotate.setDuration(500);
		Animation alpha = new AlphaAnimation(1.f, 0.f);
		alpha.setDuration(500);
		
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(rotate);
		if (withFade) {
			set.addAnimation(alpha);
		}
		set.setAnimationListener(new AnimationEndListener(v));
		v.startAnimation(set);
	}
	
	public final void slideOut(View v, long duration, long startOffset, int type) {
		// The default and type 3 slide one parent width to the left, types 1 and 2 move one parent
		// height up or down, and type 4 moves one width right. Any other type keeps the default.
		TranslateAnimation slide = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, .0f, 
				TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, 
				TranslateAnimation.RELATIVE_TO_PARENT, .0f, 
				TranslateAnimation.RELATIVE_TO_PARENT, .0f);
	
		switch (type) {
		case 1:	
			slide = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, .0f, 	// start x
					TranslateAnimation.RELATIVE_TO_PARENT, .0f, 	// end x
					TranslateAnimation.RELATIVE_TO_PARENT, .0f, 	// start y
					TranslateAnimation.RELATIVE_TO_PARENT, -1.0f);
			break;
		case 2:
			slide = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, .0f, 	// start x
					TranslateAnimation.RELATIVE_TO_PARENT, .0f, 	// end x
					TranslateAnimation.RELATIVE_TO_PARENT, .0f, 	// start y
					TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
			break;
		case 3:
			slide = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, .0f, 	// start x
					TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, 	// end x
					TranslateAnimation.RELATIVE_TO_PARENT, .0f, 	// start y
					TranslateAnimation.RELATIVE_TO_PARENT, .0f);
			break;
		case 4:
			slide = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, .0f, 	// start x
					TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, 	// end x
					TranslateAnimation.RELATIVE_TO_PARENT, .0f, 	// start y
					TranslateAnimation.RELATIVE_TO_PARENT, .0f);
			break;
		}
		
		Animation fade = new AlphaAnimation(1.f, 0.f);
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(slide);
		if(withFade) {
			set.addAnimation(fade);
		}
		startAnimation(v, set, 500, 0);
	}
	
	public interface OnAnimationFinishedListener {
		void onAnimationFinished();
	}
	
	final class AnimationEndListener implements Animation.AnimationListener {
		private AnimationHelper owner;
		private View target;
		
		public AnimationEndListener(View v) {
			owner = AnimationHelper.this;
			target = v;
		}
		
		@Override
		public final void onAnimationStart(Animation anim) {
		}

		@Override
		public final void onAnimationEnd(Animation anim) {
			// A finished view animation does not keep its final transform without fillAfter, so
			// the view is hidden here; otherwise it would snap back into place.
			target.setVisibility(View.GONE);
			if (owner.endListener != null) {
				owner.endListener.onAnimationFinished();
			}
		}

		@Override
		public final void onAnimationRepeat(Animation anim) {
		}
	}
}
