/*
 * Picks the computer's hand, 1 to 3, from weighted win, draw and lose chances relative to the
 * user's hand.
 */
package com.alnemex.newstarway.utils;

import java.util.Random;

public class GetChoiceUtil {

	private static final int JIANDAO = 1;
	private static final int SHITOU = 2;
	private static final int BU = 3;

	private static final Random random = new Random();

	/**
	 * A random r in [0, total) selects the outcome. With win 2, draw 1 and lose 1, total is 4: r
	 * below 2 returns losesTo(user), r from 2 to 3 returns user, and anything above returns
	 * beats(user). An out-of-range user becomes 1. !(x >= 0) turns both negative values and NaN
	 * into 0. A total of 0, or one that overflows to infinity, falls back to equal weights.
	 */
	public static int getChoice(float win, float draw, float lose, int user) {
		if (user < JIANDAO || user > BU) {
			user = JIANDAO;
		}
		if (!(win >= 0)) {
			win = 0;
		}
		if (!(draw >= 0)) {
			draw = 0;
		}
		if (!(lose >= 0)) {
			lose = 0;
		}
		float total = win + draw + lose;
		if (total <= 0 || Float.isInfinite(total)) {
			win = 1;
			draw = 1;
			lose = 1;
			total = 3;
		}
		float r = random.nextFloat() * total;
		if (r < win) {
			return losesTo(user);
		} else if (r < win + draw) {
			return user;
		} else {
			return beats(user);
		}
	}

	/**
	 * Maps 1→3, 2→1 and 3→2; beats is its inverse, so the two never return the same hand for the
	 * same input.
	 */
	private static int losesTo(int hand) {
		switch (hand) {
		case JIANDAO:
			return BU;
		case SHITOU:
			return JIANDAO;
		default:
			return SHITOU;
		}
	}

	private static int beats(int hand) {
		switch (hand) {
		case JIANDAO:
			return SHITOU;
		case SHITOU:
			return BU;
		default:
			return JIANDAO;
		}
	}

}
