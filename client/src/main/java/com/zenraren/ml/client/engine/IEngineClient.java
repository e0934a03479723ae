/*
 * Declares Retrofit calls to the engine execution endpoint and the scheduler's task endpoints.
 * Every path here starts with a slash, so Retrofit resolves it from the host root rather than
 * appending it to the base URL's path.
 */
package com.zenraren.ml.client.engine;

import com.google.gson.JsonObject;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Calls endpoints provided by the engine and the scheduler
 */
public interface IEngineClient {

    /**
     * All four segments are path parameters that Retrofit URL-encodes, so a rulePath containing a
     * slash arrives as one encoded segment. The raw RequestBody is sent unchanged, and the answer
     * is read as a generic JsonObject.
     */
    @POST("/engine/v1/executions/{group}/{name}/{version}/{rulePath}")
    Call<JsonObject> executeTask(@Path("group") String group, @Path("name") String name, @Path("version") String version, @Path("rulePath") String rulePath, @Body RequestBody body);

    @POST("/scheduler/v1/tasks/")
    Call<Task> createScheduledTask(@Body JsonObject task);

    @DELETE("/scheduler/v1/tasks/{taskName}")
    Call<Task> stopScheduledTask(@Path("taskName") String taskName);

    @GET("/scheduler/v1/tasks")
    Call<List<Task>> getScheduledTasks();
}
