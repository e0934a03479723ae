/*
 * Marks a regression score that adds no fields to Score, so equality reduces to a type check
 * through canEqual and every instance hashes to 1.
 */
package com.zenraren.ml.core.score;

public class ScoreRegression extends Score {

	public String toString() {
		return "ScoreRegression()";
	}

	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof ScoreRegression)) return false;
		final ScoreRegression other = (ScoreRegression) o;
		if (!other.canEqual(this)) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof ScoreRegression;
	}

	public int hashCode() {
		return 1;
	}
}
