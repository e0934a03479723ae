/*
 * Declares the Retrofit calls for frames: importing files by upload or by path, parsing imported
 * frames into jobs, converting a column, splitting, listing, fetching and deleting. Overloads
 * share one endpoint and differ only in which query parameters they add. Retrofit leaves out a
 * query parameter whose value is null, so passing null to a longer overload gives the same request
 * as a shorter one. A List argument goes out as the same parameter repeated once for each element.
 */
package com.zenraren.ml.client.frame;

import com.zenraren.ml.core.frame.Frame;
import com.zenraren.ml.core.job.Job;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IFrameClient {

    @Multipart
    @POST("machine-learning/v1/frames/file/import")
    Call<Frame> importFile(@Part MultipartBody.Part file);

    @Multipart
    @POST("machine-learning/v1/frames/file/import")
    Call<Frame> importFile(@Part MultipartBody.Part file,
                     @Query("destinationFrameName") String destinationFrameName);

    /**
     * Only the path string is sent, as a query parameter; no file content is uploaded.
     */
    @POST("machine-learning/v1/frames/file/import-path")
    Call<Frame> importFileByPath(@Query("path") String path);

    @POST("machine-learning/v1/frames/file/import-path")
    Call<Frame> importFileByPath(@Query("path") String path,
                             @Query("destinationFrameName") String destinationFrameName);

    /**
     * An empty list adds no paths parameter at all, because Retrofit repeats the parameter once
     * per element.
     */
    @POST("machine-learning/v1/frames/files/import-paths")
    Call<List<Frame>> importFilesByPaths(@Query("paths") List<String> paths);

    @POST("machine-learning/v1/frames/files/import-paths")
    Call<List<Frame>> importFilesByPaths(@Query("paths") List<String> paths,
                                     @Query("destinationFrameNames") List<String> destinationFrameNames);

    /**
     * Parsing answers with a Job rather than a Frame.
     */
    @POST("machine-learning/v1/frames/{frameName}/parse")
    Call<Job> parseFrame(@Path("frameName") String frameName);

    @POST("machine-learning/v1/frames/{frameName}/parse")
    Call<Job> parseFrame(@Path("frameName") String frameName,
                     @Query("destinationFrameName") String destinationFrameName);

    /**
     * The boxed Boolean flags and the column lists let each option be passed as null, which leaves
     * it out of the query.
     */
    @POST("machine-learning/v1/frames/{frameName}/parse")
    Call<Job> parseFrame(@Path("frameName") String frameName,
                     @Query("destinationFrameName") String destinationFrameName,
                     @Query("columnNames") List<String> columnNames,
                     @Query("columnTypes") List<String> columnTypes,
                     @Query("containsHeader") Boolean containsHeader,
                     @Query("delimiter") String delimiter,
                     @Query("deleteOnDone") Boolean deleteOnDone);

    @POST("machine-learning/v1/frames/parse")
    Call<List<Job>> parseFrames(@Query("frameNames") List<String> frameNames);

    @POST("machine-learning/v1/frames/parse")
    Call<List<Job>> parseFrames(@Query("frameNames") List<String> frameNames,
                                @Query("destinationFrameNames") List<String> destinationFrameNames);

    /**
     * With a Void result the response body is discarded, so success shows only in the HTTP status.
     */
    @POST("machine-learning/v1/frames/{frameName}/convert")
    Call<Void> convertColumnType(@Path("frameName") String frameName,
                                           @Query("columnName") String columnName);

    /**
     * Each split ratio becomes its own repeated splitRatios parameter, sent alongside the repeated
     * destination names.
     */
    @POST("machine-learning/v1/frames/{frameName}/split")
    Call<List<Frame>> splitFrame(@Path("frameName") String frameName,
                                               @Query("splitRatios") List<Double> splitRatios,
                                               @Query("destinationFrameNames") List<String> destinationFrameNames);

    /**
     * The seed is a boxed Integer, so null omits it, just as it does for deleteOnDone.
     */
    @POST("machine-learning/v1/frames/{frameName}/split")
    Call<List<Frame>> splitFrame(@Path("frameName") String frameName,
                                              @Query("splitRatios") List<Double> splitRatios,
                                              @Query("destinationFrameNames") List<String> destinationFrameNames,
                                              @Query("deleteOnDone") Boolean deleteOnDone,
                                              @Query("seed") Integer seed);

    @GET("machine-learning/v1/frames/compatible-frames")
    Call<List<Frame>> getCompatibleFrames(@Query("modelName") String modelName);

    @GET("machine-learning/v1/frames")
    Call<List<Frame>> getFrames();

    @GET("machine-learning/v1/frames/{frameName}")
    Call<Frame> getFrame(@Path("frameName") String frameName);

    /**
     * Because shuffle is a primitive boolean, it is always sent as true or false, unlike rowCount
     * and rowOffset, which null can leave out.
     */
    @GET("machine-learning/v1/frames/{frameName}")
    Call<Frame> getFrame(@Path("frameName") String frameName,
                         @Query("rowCount") Long rowCount,
                         @Query("rowOffset") Long rowOffset,
                         @Query("shuffle") boolean shuffle);

    /**
     * The server's answer is read as a Boolean.
     */
    @DELETE("machine-learning/v1/frames/{frameName}")
    Call<Boolean> deleteFrame(@Path("frameName") String frameName);

}
