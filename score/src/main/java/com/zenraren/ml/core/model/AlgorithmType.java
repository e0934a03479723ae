/*
 * Algorithms a model can be trained with, passed to trainModel and read back from Model.
 */
package com.zenraren.ml.core.model;

public enum AlgorithmType {
	GLM, GBM, DRF, DEEP_LEARNING, KMEANS
}
