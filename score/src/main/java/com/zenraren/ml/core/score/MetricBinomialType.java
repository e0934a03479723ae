/*
 * Metrics a binomial leaderboard can be sorted by, AUC among them.
 */
package com.zenraren.ml.core.score;

public enum MetricBinomialType {
	MSE, RMSE, R2, LOGLOSS, AUC, MEAN_PER_CLASS_ERROR
}
