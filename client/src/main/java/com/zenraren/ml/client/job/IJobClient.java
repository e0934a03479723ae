/*
 * Declares Retrofit calls that list jobs, fetch one by name and ask for one to be aborted.
 */
package com.zenraren.ml.client.job;

import com.zenraren.ml.core.job.Job;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface IJobClient {

    @GET("machine-learning/v1/jobs")
    Call<List<Job>> getJobs();

    @GET("machine-learning/v1/jobs/{jobName}")
    Call<Job> getJob(@Path("jobName") String jobName);

    /**
     * The abort is issued as a GET, answering with a Boolean.
     */
    @GET("machine-learning/v1/jobs/{jobName}/abort")
    Call<Boolean> abortJob(@Path("jobName") String jobName);

}
