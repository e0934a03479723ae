/*
 * Sorting metrics for multinomial leaderboards; unlike the binomial set, this has no AUC.
 */
package com.zenraren.ml.core.score;

public enum MetricMultinomialType {
	MSE, RMSE, R2, LOGLOSS, MEAN_PER_CLASS_ERROR
}
