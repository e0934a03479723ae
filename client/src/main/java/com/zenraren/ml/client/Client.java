/*
 * Wraps a remote machine-learning HTTP service as blocking Java calls. The constructor builds one
 * Retrofit instance over a shared OkHttp client and creates six typed endpoint proxies from it.
 * Most public methods pass their arguments to one proxy, run the call synchronously through
 * executeCall and return the decoded response body. waitForJobCompletion polls the job endpoint,
 * so a caller can start a parse or training job and block until the server reports DONE. The
 * scheduled-task methods build their JSON request body locally, and local prediction and script
 * execution are inherited from RuntimeClient.
 */
package com.zenraren.ml.client;

import com.zenraren.ml.client.core.ICoreClient;
import com.zenraren.ml.client.engine.IEngineClient;
import com.zenraren.ml.client.engine.Task;
import com.zenraren.ml.client.exception.ClientException;
import com.zenraren.ml.client.frame.IFrameClient;
import com.zenraren.ml.client.job.IJobClient;
import com.zenraren.ml.client.model.IModelClient;
import com.zenraren.ml.client.score.IScoreClient;
import com.zenraren.ml.core.frame.Frame;
import com.zenraren.ml.core.job.Job;
import com.zenraren.ml.core.model.AlgorithmType;
import com.zenraren.ml.core.model.Model;
import com.zenraren.ml.core.score.LeaderboardBinomial;
import com.zenraren.ml.core.score.LeaderboardMultinomial;
import com.zenraren.ml.core.score.MetricBinomialType;
import com.zenraren.ml.core.score.MetricMultinomialType;
import com.zenraren.ml.core.score.ScoreBinomial;
import com.zenraren.ml.core.score.ScoreMultinomial;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.java8.Java8CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class Client extends RuntimeClient {

    /**
     * Target used by the no-argument constructor; every endpoint path declared on the proxy
     * interfaces is resolved against this base.
     */
    private static final String DEFAULT_BASE_URL = "http://localhost:7070";
    /**
     * Pause between job polls in milliseconds, because the value is handed to Thread.sleep.
     */
    private static final Long DEFAULT_SLEEP_TIME = 1000L;
    /**
     * With the default of 3, waitForJobCompletion fetches the job at most four times before giving
     * up (see the loop below).
     */
    private static final Integer DEFAULT_MAX_RETRIES = 3;

    /**
     * Static, so every Client instance reuses this one OkHttp client whatever its base URL; read,
     * write and connect each get 60 seconds, and exceeding one surfaces as an IOException inside
     * executeCall.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .build();

    private ICoreClient coreClient;
    private IFrameClient frameClient;
    private IJobClient jobClient;
    private IModelClient modelClient;
    private IScoreClient scoreClient;
    private IEngineClient engineClient;

    public Client() {
        this(DEFAULT_BASE_URL);
    }

    /**
     * Retrofit.Builder.baseUrl rejects a malformed URL with IllegalArgumentException, so a bad
     * address fails here rather than on the first request. Lenient Gson lets the converter accept
     * loosely formatted JSON responses. All six proxies share this Retrofit instance and therefore
     * the same converter and HTTP client.
     */
    public Client(String baseUrl) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .addCallAdapterFactory(Java8CallAdapterFactory.create())
                .client(okHttpClient)
                .build();

        this.coreClient = retrofit.create(ICoreClient.class);
        this.frameClient = retrofit.create(IFrameClient.class);
        this.jobClient = retrofit.create(IJobClient.class);
        this.modelClient = retrofit.create(IModelClient.class);
        this.scoreClient = retrofit.create(IScoreClient.class);
        this.engineClient = retrofit.create(IEngineClient.class);
    }

    /**
     * Runs the call on the calling thread and wraps a transport failure or timeout in
     * UncheckedIOException, so the public methods need no throws clause. An HTTP error status does
     * not throw: Retrofit returns the Response with body() set to null, so most callers of this
     * helper receive null in that case.
     */
    private <T> Response<T> executeCall(final Call<T> call) {
        try {
            return call.execute();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * The shorter overloads only fill in DEFAULT_SLEEP_TIME and/or DEFAULT_MAX_RETRIES before
     * delegating to the three-argument form.
     */
    public void waitForJobCompletion(String jobName) {
        waitForJobCompletion(jobName, DEFAULT_SLEEP_TIME, DEFAULT_MAX_RETRIES);
    }

    public void waitForJobCompletion(String jobName, long sleepTime) {
        waitForJobCompletion(jobName, sleepTime, DEFAULT_MAX_RETRIES);
    }

    public void waitForJobCompletion(String jobName, int maxRetries) {
        waitForJobCompletion(jobName, DEFAULT_SLEEP_TIME, maxRetries);
    }

    /**
     * Blocks until the named job reports DONE, sleeping sleepTime milliseconds between polls and
     * throwing ClientException once maxRetries extra polls have been used up.
     */
    public void waitForJobCompletion(String jobName, long sleepTime, int maxRetries) {
        int index = 0;
        while (true) {
            // A null body covers both an empty response and any non-success status, so either one
            // is reported as a missing job.
            Job response = executeCall(jobClient.getJob(jobName)).body();
            if (response == null) {
                throw new ClientException("No job was found for " + jobName);
            }
            // Exact, case-sensitive match; any other status keeps the loop polling until the retry
            // limit is reached.
            if (response.getStatus().equals("DONE")) {
                return;
            }
            try {
                // The sleep happens before the retry check, so the final unsuccessful poll is
                // still followed by one full sleep before the timeout is thrown.
                Thread.sleep(sleepTime);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag that catching InterruptedException cleared, so code
                // further up the stack can still see the interruption.
                Thread.currentThread().interrupt();
                throw new ClientException("Error while executing thread sleep", exception);
            }
            // Worked example with maxRetries 3 and sleepTime 1000: polls happen at index 0, 1, 2
            // and 3. After the fourth poll and its sleep, index equals 3 and the exception is
            // thrown, roughly four seconds after the first request. With maxRetries 0 there is
            // exactly one poll and one sleep.
            if (index == maxRetries) {
                throw new ClientException("Polling timeout because job is still running");
            }
            index++;
        }
    }

    // Core

    public Boolean deleteObjects() {
        return executeCall(coreClient.deleteObjects()).body();
    }

    // Frame

    public Frame importFile(MultipartBody.Part file) {
        // Uploads the file as a multipart part; the overload below also names the frame the server
        // should create.
        return executeCall(frameClient.importFile(file)).body();
    }

    public Frame importFile(MultipartBody.Part file, String destinationFrameName) {
        return executeCall(frameClient.importFile(file, destinationFrameName)).body();
    }

    /**
     * Unlike importFile, only a path string is sent, so the path must be readable by the server
     * rather than by this client.
     */
    public Frame importFileByPath(String path) {
        return executeCall(frameClient.importFileByPath(path)).body();
    }

    public Frame importFileByPath(String path, String destinationFrameName) {
        return executeCall(frameClient.importFileByPath(path, destinationFrameName)).body();
    }

    public List<Frame> importFilesByPaths(List<String> paths) {
        return executeCall(frameClient.importFilesByPaths(paths)).body();
    }

    public List<Frame> importFilesByPaths(List<String> paths, List<String> destinationFrameNames) {
        return executeCall(frameClient.importFilesByPaths(paths, destinationFrameNames)).body();
    }

    /**
     * Parsing runs on the server as a job; the returned Job can be passed to waitForJobCompletion
     * before the parsed frame is used.
     */
    public Job parseFrame(String frameName) {
        return executeCall(frameClient.parseFrame(frameName)).body();
    }

    public Job parseFrame(String frameName, String destinationFrameName) {
        return executeCall(frameClient.parseFrame(frameName, destinationFrameName)).body();
    }

    public List<Job> parseFrames(List<String> frameNames) {
        return executeCall(frameClient.parseFrames(frameNames)).body();
    }

    public List<Job> parseFrames(List<String> frameNames, List<String> destinationFrameNames) {
        return executeCall(frameClient.parseFrames(frameNames, destinationFrameNames)).body();
    }

    /**
     * Full form that lets the caller set column names and types, header presence, delimiter and
     * whether the source is deleted when parsing finishes; the shorter overloads leave these to
     * the server.
     */
    public Job parseFrame(String frameName, String destinationFrameName,
        List<String> columnNames, List<String> columnTypes,
        Boolean containsHeader, String delimiter, Boolean deleteOnDone) {
        return executeCall(frameClient.parseFrame(frameName, destinationFrameName, columnNames, columnTypes, containsHeader, delimiter, deleteOnDone)).body();
    }

    /**
     * The response is discarded, so only transport errors from executeCall reach the caller.
     */
    public void convertColumnType(String frameName, String columnName) {
        executeCall(frameClient.convertColumnType(frameName, columnName));
    }

    /**
     * One ratio list and one destination-name list are forwarded together; the overload below adds
     * deleteOnDone and a seed.
     */
    public List<Frame> splitFrame(String frameName, List<Double> splitRatios, List<String> destinationFrameNames) {
        return executeCall(frameClient.splitFrame(frameName, splitRatios, destinationFrameNames)).body();
    }

    public List<Frame> splitFrame(String frameName, List<Double> splitRatios, List<String> destinationFrameNames, Boolean deleteOnDone, Integer seed) {
        return executeCall(frameClient.splitFrame(frameName, splitRatios, destinationFrameNames, deleteOnDone, seed)).body();
    }

    public List<Frame> getCompatibleFrames(String modelName) {
        return executeCall(frameClient.getCompatibleFrames(modelName)).body();
    }

    public List<Frame> getFrames() {
        return executeCall(frameClient.getFrames()).body();
    }

    /**
     * Fetches a window of rows, rowCount rows starting at rowOffset, optionally shuffled; the
     * one-argument overload lets the server pick the defaults.
     */
    public Frame getFrame(String frameName, Long rowCount, Long rowOffset, boolean shuffle) {
        return executeCall(frameClient.getFrame(frameName, rowCount, rowOffset, shuffle)).body();
    }

    public Frame getFrame(String frameName) {
        return executeCall(frameClient.getFrame(frameName)).body();
    }

    public Boolean deleteFrame(String frameName) {
        return executeCall(frameClient.deleteFrame(frameName)).body();
    }

    // Job

    public List<Job> getJobs() {
        return executeCall(jobClient.getJobs()).body();
    }

    public Job getJob(String jobName) {
        return executeCall(jobClient.getJob(jobName)).body();
    }

    public Boolean abortJob(String jobName) {
        return executeCall(jobClient.abortJob(jobName)).body();
    }

    // Model

    public Job trainModel(AlgorithmType algorithmType, String destinationModelName, String trainingFrameName, Map<String, Object> trainingParameters) {
        // Training is started as a server job whose Job is returned; the trained model is
        // addressed afterwards through destinationModelName.
        return executeCall(modelClient.trainModel(algorithmType, destinationModelName, trainingFrameName, trainingParameters)).body();
    }

    public Model exportModel(String modelName, String path) {
        return executeCall(modelClient.exportModel(modelName, path)).body();
    }

    /**
     * Returns the raw OkHttp ResponseBody without decoding; the caller owns it and must read and
     * close it to release the connection.
     */
    public ResponseBody exportModelExecutable(String modelName) {
        return executeCall(modelClient.exportModelExecutable(modelName)).body();
    }

    public void persistModelExecutable(String modelName, String group, String name) {
        // Both persist overloads discard the response, and the four-argument form adds an explicit
        // version.
        executeCall(modelClient.persistModelExecutable(modelName, group, name));
    }

    public void persistModelExecutable(String modelName, String group, String name, String version) {
        executeCall(modelClient.persistModelExecutable(modelName, group, name, version));
    }

    public Model importModel(String path) {
        return executeCall(modelClient.importModel(path)).body();
    }

    public List<Model> getCompatibleModels(String modelName) {
        return executeCall(modelClient.getCompatibleModels(modelName)).body();
    }

    public List<Model> getModels(String jobName) {
        return executeCall(modelClient.getModels(jobName)).body();
    }

    public List<Model> getModels() {
        return executeCall(modelClient.getModels()).body();
    }

    public Model getModel(String modelName) {
        return executeCall(modelClient.getModel(modelName)).body();
    }

    public Boolean deleteModel(String modelName) {
        return executeCall(modelClient.deleteModel(modelName)).body();
    }

    // Score

    public ScoreBinomial scoreBinomialModel(String modelName, String frameName) {
        // Scores the named model against the named frame on the server; the binomial and
        // multinomial variants differ only in endpoint and result type.
        return executeCall(scoreClient.scoreBinomialModel(modelName, frameName)).body();
    }

    public ScoreMultinomial scoreMultinomialModel(String modelName, String frameName) {
        return executeCall(scoreClient.scoreMultinomialModel(modelName, frameName)).body();
    }

    public List<ScoreBinomial> getScoresBinomial(String modelName) {
        return executeCall(scoreClient.getScoresBinomial(modelName)).body();
    }

    public List<ScoreMultinomial> getScoresMultinomial(String modelName) {
        return executeCall(scoreClient.getScoresMultinomial(modelName)).body();
    }

    /**
     * Ranks models evaluated on the frame by the chosen metric.
     */
    public LeaderboardBinomial getLeaderboardBinomial(String frameName, MetricBinomialType sortingMetric) {
        return executeCall(scoreClient.getLeaderboardBinomial(frameName, sortingMetric)).body();
    }

    public LeaderboardMultinomial getLeaderboardMultinomial(String frameName, MetricMultinomialType sortingMetric) {
        return executeCall(scoreClient.getLeaderboardMultinomial(frameName, sortingMetric)).body();
    }

    /* Task Engine */

    public String executeTask(String group, String name, String version, String rulePath) {
        // Without a body the task receives the bytes of "{}".
        return executeTask(group, name, version, rulePath, emptyJsonObject());
    }

    public String executeTask(String group, String name, String version, String rulePath, byte[] body) {
        // A null body is replaced by "{}" so RequestBody.create always gets a byte array.
        body = (body == null) ? emptyJsonObject() : body;
        // The bytes are sent verbatim as application/octet-stream rather than as a JSON-typed
        // body.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), body);
        Response<JsonObject> response = executeCall(engineClient.executeTask(group, name, version, rulePath, requestBody));
        // The response is decoded as a Gson JsonObject and re-serialized to a compact JSON string
        // by toString.
        return response.body().toString();
    }

    public Task executeScheduledTask(String group, String name, String version, String rulePath, String cronTrigger) {
        // Passes an empty byte array, so the task's body property becomes an empty string rather
        // than the "{}" that the overload below uses for a null body.
        JsonObject scheduledTask = toJsonObject(group, name, version, rulePath, new byte[]{}, cronTrigger);
        return executeCall(engineClient.createScheduledTask(scheduledTask)).body();
    }

    public Task executeScheduledTask(String group, String name, String version, String rulePath, byte[] body, String cronTrigger) {
        body = (body == null) ? emptyJsonObject() : body;
        JsonObject scheduledTask = toJsonObject(group, name, version, rulePath, body, cronTrigger);
        return executeCall(engineClient.createScheduledTask(scheduledTask)).body();
    }

    public Task stopScheduledTask(String taskName) {
        return executeCall(engineClient.stopScheduledTask(taskName)).body();
    }

    public List<Task> getScheduledTasks() {
        return executeCall(engineClient.getScheduledTasks()).body();
    }

    /**
     * getBytes without a charset uses the platform default encoding.
     */
    private byte[] emptyJsonObject() {
        return "{}".getBytes();
    }

    /**
     * Builds {"cronTrigger":..., "taskType":"engineTask", "taskInput":{"group", "name", "version",
     * "rulePath", "body"}}. The body bytes are decoded with the platform default charset and sent
     * as a JSON string, not as raw bytes.
     */
    private JsonObject toJsonObject(String group, String name, String version, String rulePath, byte[] body, String cronTrigger) {
        JsonObject taskInputJsonObject = new JsonObject();
        taskInputJsonObject.addProperty("group", group);
        taskInputJsonObject.addProperty("name", name);
        taskInputJsonObject.addProperty("version", version);
        taskInputJsonObject.addProperty("rulePath", rulePath);
        taskInputJsonObject.addProperty("body", new String(body));
        JsonObject scheduledTaskJsonObject = new JsonObject();
        scheduledTaskJsonObject.addProperty("cronTrigger", cronTrigger);
        scheduledTaskJsonObject.addProperty("taskType", "engineTask");
        scheduledTaskJsonObject.add("taskInput", taskInputJsonObject);
        return scheduledTaskJsonObject;
    }

}
