/*
 * Retrofit declaration of one DELETE on the core endpoint, answering with a Boolean.
 */
package com.zenraren.ml.client.core;

import retrofit2.Call;
import retrofit2.http.DELETE;

public interface ICoreClient {

    @DELETE("machine-learning/v1/core")
    Call<Boolean> deleteObjects();

}
