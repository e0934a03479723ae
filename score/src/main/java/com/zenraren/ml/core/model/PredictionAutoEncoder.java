/*
 * An autoencoder's prediction for one row: the input values and the model's reconstruction of
 * them, in the same order.
 */
package com.zenraren.ml.core.model;

import java.util.List;

public class PredictionAutoEncoder implements IPrediction {

	List<Double> original;
	List<Double> reconstructed;

	public PredictionAutoEncoder(List<Double> original, List<Double> reconstructed) {
		this.original = original;
		this.reconstructed = reconstructed;
	}

	public List<Double> getOriginal() {
		return this.original;
	}
	public List<Double> getReconstructed() {
		return this.reconstructed;
	}
}
