/*
 * Ranks binomial scores on one frame by one metric. The constructor keeps the score list by
 * reference, so its best-first order is whatever the caller built; there are no setters, and the
 * getters hand back the stored objects.
 */
package com.zenraren.ml.core.score;

import java.util.List;

public class LeaderboardBinomial {

	String frameName;
	MetricBinomialType sortingMetric;
	/**
	 * Best first.
	 */
	List<ScoreBinomial> scores;

	public LeaderboardBinomial(String frameName, MetricBinomialType sortingMetric, List<ScoreBinomial> scores) {
		this.frameName = frameName;
		this.sortingMetric = sortingMetric;
		this.scores = scores;
	}

	public String getFrameName() {
		return this.frameName;
	}
	public MetricBinomialType getSortingMetric() {
		return this.sortingMetric;
	}
	public List<ScoreBinomial> getScores() {
		return this.scores;
	}
	public String toString() {
		return "LeaderboardBinomial(frameName=" + this.getFrameName() + ", sortingMetric=" + this.getSortingMetric() + ", scores=" + this.getScores() + ")";
	}
}
