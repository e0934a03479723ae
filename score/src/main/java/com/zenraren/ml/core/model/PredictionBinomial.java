/*
 * A binomial prediction for one row: each class label mapped to its probability, the two summing
 * to one.
 */
package com.zenraren.ml.core.model;

import java.util.Map;

public class PredictionBinomial implements IPrediction {

	Map<String, Double> classProbabilities;

	public PredictionBinomial(Map<String, Double> classProbabilities) {
		this.classProbabilities = classProbabilities;
	}

	public Map<String, Double> getClassProbabilities() {
		return this.classProbabilities;
	}
}
