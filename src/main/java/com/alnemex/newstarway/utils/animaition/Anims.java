/*
 * Builds view animations, most with a shared 500 ms duration. It offers simple translate and alpha
 * factories, slide-down and slide-up moves for a layout of given height, a fade-in for loaded
 * images, and a scale-and-fade that hides a result text view when done. It also offers two-stage
 * slide-in/slide-out sequences for image views. Those sequences start the second translation from
 * the first one's end callback. Their width-based offsets place the view half the width plus 100
 * px to the left or right, for example -(1080/2) - 100 = -640 for width 1080; integer division
 * truncates, so width 1081 gives the same offset.
 */
package com.alnemex.newstarway.utils.animaition;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class Anims {
	public static final int GAMERESULT_DURATION = 500;

	public static Animation translate(float startX, float toX, float fromYDelta, float toYDelta) {
		Animation translate = new TranslateAnimation(startX, toX, fromYDelta, toYDelta);
		translate.setDuration(GAMERESULT_DURATION);
		return translate;
	}
	
	public static Animation alpha(float fromyAlpha, float toAlpha) {
		//渐变
		Animation alpha=new AlphaAnimation(fromyAlpha,toAlpha);
		alpha.setDuration(GAMERESULT_DURATION);
		return alpha;
	}
	
	/**
	 * @param height int
	 * @return Animation
	 */
	public static Animation hideStartLayout(int height) {
		// Moves the view from its place to height pixels below. fillAfter keeps it drawn there
		// after the end, while its layout position stays unchanged.
		Animation translateAnimation = new TranslateAnimation(
				0, 0, 0, height);
		translateAnimation.setDuration(GAMERESULT_DURATION);
		translateAnimation.setFillAfter(true);
		return translateAnimation;
	}

	/**
	 * @param height  int  _layout的高度
	 * @return Animation
	 */
	public static Animation showStartLayouyt(int height) {
		// The reverse of hideStartLayout: it starts height pixels below and ends in place.
		Animation translateAnimation = new TranslateAnimation(
				0, 0, height, 0);
		translateAnimation.setDuration(GAMERESULT_DURATION);
		translateAnimation.setFillAfter(true);
		return translateAnimation;
	}

	public static Animation loadImgAnimation() {
		// Fades from 30% opacity to full and holds full opacity after the end.
		Animation AlphaAnimation = new AlphaAnimation(0.3f,
				1);
		AlphaAnimation.setDuration(GAMERESULT_DURATION);
		AlphaAnimation.setFillAfter(true);
		return AlphaAnimation;
	}
	
	public static void playGameResultTextAnimation(final View view){
		view.setVisibility(View.VISIBLE);
		ScaleAnimation sa = new ScaleAnimation(1, 2, 1, 2);
		//改成相对于自己
		sa = new ScaleAnimation(1, 2, 1, 2,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
		// The scale pivots at the view's own centre (0.5 of its size), so the view doubles in
		// place while the alpha fades from 1 to 0. Both run for 1500 ms, not GAMERESULT_DURATION.
		sa.setDuration(1500);
		 
		//透明放大，说明慢慢消失了			
		AlphaAnimation aa = new AlphaAnimation(1, 0);
		aa.setDuration(1500);
		
		// true makes the children share the set's interpolator.
		AnimationSet as = new AnimationSet(true);
		as.addAnimation(sa);
		as.addAnimation(aa);
		
		//完成后是否保持状态不变
		as.setFillAfter(false);
		as.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// With fillAfter false, the view returns to normal scale and alpha but is hidden;
				// the next call makes it visible again before replaying.
				view.setVisibility(View.GONE);
			}
		});
		
		// Clearing first cancels a set still running, so a quick second call restarts from the
		// beginning.
		view.clearAnimation();
		view.setAnimation(as);
		view.startAnimation(as);
	}
	
	public static void playGameResultPlayerChuquanSet(final ImageView playerImageView, final int width) {
		final Animation anim1 = new TranslateAnimation(-width/2 - 100, 0, 0, 0);
		anim1.setDuration(GAMERESULT_DURATION);
		final Animation anim2 = new TranslateAnimation(0, -width/2 - 100, 0, 0);
		anim2.setDuration(GAMERESULT_DURATION);
		// anim2 returns the view to the same left offset it entered from. It has no fillAfter, so
		// the view is drawn back at its layout position once the slide-out ends.
		playerImageView.setAnimation(anim1);
		playerImageView.startAnimation(anim1);
		anim1.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				playerImageView.setAnimation(anim2);
				playerImageView.startAnimation(anim2);
						
			}
		});
	}
	
	public static void playGameResultPhoneChuquanSet(final ImageView phoneImageView, final int width) {
		// Mirror of the player method: the view slides in from the right and back out to the
		// right.
		final Animation anim1 = new TranslateAnimation(width/2 + 100, 0, 0, 0);
		anim1.setDuration(GAMERESULT_DURATION);
		final Animation anim2 = new TranslateAnimation(0, width/2 + 100, 0, 0);
		anim2.setDuration(GAMERESULT_DURATION);
		phoneImageView.setAnimation(anim1);
		phoneImageView.startAnimation(anim1);
		anim1.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				phoneImageView.setAnimation(anim2);
				phoneImageView.startAnimation(anim2);
			}
		});
	}
	
	/**
	 * Returns the left-side slide-in used in playGameResultPlayerChuquanSet, for the caller to
	 * start and chain itself.
	 */
	public static Animation UseXianzhiCardPhoneChuquanAnimation1(final int width) {
		Animation anim1 = new TranslateAnimation(-width/2 - 100, 0, 0, 0);
		anim1.setDuration(GAMERESULT_DURATION);
		return anim1;
	}
	
	public static Animation UseXianzhiCardPhoneChuquanAnimation2(final int width) {
		Animation anim2 = new TranslateAnimation(0, -width/2 - 100, 0, 0);
		anim2.setDuration(GAMERESULT_DURATION);
		return anim2;
	}
	
		
	/**
	 * Right-side pair matching the offsets in playGameResultPhoneChuquanSet, returned for the
	 * caller to sequence.
	 */
	public static Animation playerChuquAnimation1(final int width) {
		Animation animation = new TranslateAnimation(width/2 + 100, 0, 0, 0);
		animation.setDuration(GAMERESULT_DURATION);
		return animation;
	}
	
	public static Animation playerChuquAnimation2(final int width) {
		Animation animation = new TranslateAnimation(0, width/2 + 100, 0, 0);
		animation.setDuration(GAMERESULT_DURATION);
		return animation;
	}
}
