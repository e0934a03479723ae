/*
 * Same shape as the binomial leaderboard, but for multinomial scores and metrics. The score list
 * is stored and returned as passed and is never sorted here, so the caller must supply it already
 * ranked.
 */
package com.zenraren.ml.core.score;

import java.util.List;

public class LeaderboardMultinomial {

	String frameName;
	MetricMultinomialType sortingMetric;
	/**
	 * Best first.
	 */
	List<ScoreMultinomial> scores;

	public LeaderboardMultinomial(String frameName, MetricMultinomialType sortingMetric, List<ScoreMultinomial> scores) {
		this.frameName = frameName;
		this.sortingMetric = sortingMetric;
		this.scores = scores;
	}

	public String getFrameName() {
		return this.frameName;
	}
	public MetricMultinomialType getSortingMetric() {
		return this.sortingMetric;
	}
	public List<ScoreMultinomial> getScores() {
		return this.scores;
	}
	public String toString() {
		return "LeaderboardMultinomial(frameName=" + this.getFrameName() + ", sortingMetric=" + this.getSortingMetric() + ", scores=" + this.getScores() + ")";
	}
}
