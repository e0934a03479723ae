package com.zenraren.ml.core.model;

/**
 * The result of predicting one row; its class follows the model's category.
 */
public interface IPrediction {
}
