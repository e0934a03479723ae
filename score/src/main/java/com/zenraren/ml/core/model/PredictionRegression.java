/*
 * A regression prediction for one row: the one predicted numeric value.
 */
package com.zenraren.ml.core.model;

public class PredictionRegression implements IPrediction {

	double value;

	public PredictionRegression(double value) {
		this.value = value;
	}

	public double getValue() {
		return this.value;
	}
}
