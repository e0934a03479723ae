/*
 * Declares Retrofit calls that score a model against a frame, list a model's stored scores and
 * fetch a leaderboard for a frame. Each comes in a binomial and a multinomial variant, and the two
 * differ only in path suffix, metric enum and result type.
 */
package com.zenraren.ml.client.score;

import com.zenraren.ml.core.score.LeaderboardBinomial;
import com.zenraren.ml.core.score.LeaderboardMultinomial;
import com.zenraren.ml.core.score.MetricBinomialType;
import com.zenraren.ml.core.score.MetricMultinomialType;
import com.zenraren.ml.core.score.ScoreBinomial;
import com.zenraren.ml.core.score.ScoreMultinomial;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IScoreClient {

    /**
     * Both names are path segments, so Retrofit URL-encodes them, including any slash.
     */
    @POST("machine-learning/v1/scores/{modelName}/frames/{frameName}/score/binomial")
    Call<ScoreBinomial> scoreBinomialModel(@Path("modelName") String modelName,
                                                     @Path("frameName") String frameName);

    @POST("machine-learning/v1/scores/{modelName}/frames/{frameName}/score/multinomial")
    Call<ScoreMultinomial> scoreMultinomialModel(@Path("modelName") String modelName,
                                                     @Path("frameName") String frameName);

    @GET("machine-learning/v1/scores/{modelName}/binomial")
    Call<List<ScoreBinomial>> getScoresBinomial(@Path("modelName") String modelName);

    @GET("machine-learning/v1/scores/{modelName}/multinomial")
    Call<List<ScoreMultinomial>> getScoresMultinomial(@Path("modelName") String modelName);

    /**
     * The sorting metric enum is sent in its string form, and a null metric leaves that parameter
     * out.
     */
    @GET("machine-learning/v1/scores/leaderboard/binomial")
    Call<LeaderboardBinomial> getLeaderboardBinomial(@Query("frameName") String frameName,
                                                         @Query("sortingMetric") MetricBinomialType sortingMetric);

    /**
     * Mirrors the binomial leaderboard but uses the multinomial metric enum and result type.
     */
    @GET("machine-learning/v1/scores/leaderboard/multinomial")
    Call<LeaderboardMultinomial> getLeaderboardMultinomial(@Query("frameName") String frameName,
                                                               @Query("sortingMetric") MetricMultinomialType sortingMetric);

}
