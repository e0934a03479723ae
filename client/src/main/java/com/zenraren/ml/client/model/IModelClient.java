/*
 * Declares Retrofit calls for models: training from a frame into a job, exporting and importing by
 * path, streaming or persisting an executable form, listing, fetching and deleting.
 */
package com.zenraren.ml.client.model;

import com.zenraren.ml.core.job.Job;
import com.zenraren.ml.core.model.AlgorithmType;
import com.zenraren.ml.core.model.Model;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;

public interface IModelClient {

    /**
     * Unlike the other paths here, this one starts with a slash, so Retrofit resolves it from the
     * host root instead of after the base URL's path. Each entry of parameters becomes its own
     * query parameter with its value turned to a string, and Retrofit rejects a null key or value
     * in that map.
     */
    @POST("/machine-learning/v1/models/train")
    Call<Job> trainModel(@Query("algorithmType") AlgorithmType algorithmType,
                    @Query("destinationModelName") String destinationModelName,
                    @Query("trainingFrameName") String trainingFrameName,
                    @QueryMap Map<String, Object> parameters);

    @GET("machine-learning/v1/models/{modelName}/export")
    Call<Model> exportModel(@Path("modelName") String modelName,
                            @Query("path") String path);

    @GET("machine-learning/v1/models/{modelName}/exportExecutable")
    @Streaming
    Call<ResponseBody> exportModelExecutable(@Path("modelName") String modelName);

    @POST("machine-learning/v1/models/{modelName}/persist")
    Call<Void> persistModelExecutable(@Path("modelName") String modelName,
                                            @Query("group") String group,
                                            @Query("name") String name);

    /**
     * Adds the version, and passing null here gives the same request as the three-argument
     * overload.
     */
    @POST("machine-learning/v1/models/{modelName}/persist")
    Call<Void> persistModelExecutable(@Path("modelName") String modelName,
                                            @Query("group") String group,
                                            @Query("name") String name,
                                            @Query("version") String version);

    @GET("machine-learning/v1/models/import")
    Call<Model> importModel(@Query("path") String path);

    @GET("machine-learning/v1/models/compatible-models")
    Call<List<Model>> getCompatibleModels(@Query("frameName") String frameName);

    /**
     * Both getModels overloads hit the same path with its trailing slash, and a null jobName drops
     * the filter.
     */
    @GET("machine-learning/v1/models/")
    Call<List<Model>> getModels(@Query("jobName") String jobName);

    @GET("machine-learning/v1/models/")
    Call<List<Model>> getModels();

    @GET("machine-learning/v1/models/{modelName}")
    Call<Model> getModel(@Path("modelName") String modelName);

    @DELETE("machine-learning/v1/models/{modelName}")
    Call<Boolean> deleteModel(@Path("modelName") String modelName);

}
