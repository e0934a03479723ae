/*
 * Exercises the client's model, scoring, engine and scheduling calls against a server started
 * in-process on a free port. Before each test every object is deleted, then the two CSVs are
 * imported and parsed as the frames train and check, label is converted to enum, and two models
 * are trained on train: GLM "bin" on label and GBM "multi" on size. Each training job is awaited,
 * so the models exist before any test body runs. The scoring tests check the server's metrics
 * against numbers worked out by hand from the class frequencies of train, which the models predict
 * for every row.
 */
package com.zenraren.ml.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenraren.ml.client.engine.Task;
import com.zenraren.ml.client.exception.ClientException;
import com.zenraren.ml.core.frame.Frame;
import com.zenraren.ml.core.job.Job;
import com.zenraren.ml.core.model.AlgorithmType;
import com.zenraren.ml.core.model.Model;
import com.zenraren.ml.core.model.TwoDimensionalTable;
import com.zenraren.ml.core.score.MetricBinomialType;
import com.zenraren.ml.core.score.Score;
import com.zenraren.ml.core.score.ScoreBinomial;
import com.zenraren.ml.core.score.ScoreMultinomial;
import com.zenraren.ml.server.MlServer;

import io.javalin.Javalin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Client against the server's stand-in: models trained on "train", where label is 0 five times
 * in eight and 1 three times, and size is s four times, m and l twice each; scored on "check".
 */
class ModelTest {

    static Javalin server;
    static Client client;
    @TempDir
    static Path folder;

    @BeforeAll
    static void start() throws Exception {
        server = MlServer.start(0);
        client = new Client("http://localhost:" + server.port());
        // In train label runs 0,1,0,1,0,0,1,0 and size s,m,l,s,m,l,s,s; in check label runs
        // 0,1,1,1 and size s,m,m,l.
        Files.writeString(folder.resolve("train.csv"), "x,size,label\n1,s,0\n2,m,1\n3,l,0\n4,s,1\n5,m,0\n6,l,0\n7,s,1\n8,s,0\n");
        Files.writeString(folder.resolve("check.csv"), "x,size,label\n1,s,0\n2,m,1\n3,m,1\n4,l,1\n");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static void await(Job job) {
        client.waitForJobCompletion(job.getName(), 20L, 500);
    }

    static Job train(AlgorithmType algorithmType, String name, String response) {
        // With no response column the parameter map is empty, which the KMEANS clustering model
        // uses.
        return client.trainModel(algorithmType, name, "train", response == null ? Map.of() : Map.of("responseColumnName", response));
    }

    @BeforeEach
    void trainBothModels() {
        client.deleteObjects();
        for (String name : List.of("train", "check")) {
            client.importFileByPath(folder.resolve(name + ".csv").toString());
            await(client.parseFrame(name + ".csv", name));
            // The parse makes label numeric; converting it to enum is what makes a model trained
            // on it Binomial rather than Regression.
            client.convertColumnType(name, "label");
        }
        await(train(AlgorithmType.GLM, "bin", "label"));
        await(train(AlgorithmType.GBM, "multi", "size"));
    }

    @Test
    void trainsByTheResponseColumn() {
        assertEquals("Binomial", client.getModel("bin").getModelCategory());
        assertEquals("Multinomial", client.getModel("multi").getModelCategory());
        // The numeric response x makes a Regression model, and KMEANS with no response makes a
        // Clustering one.
        await(train(AlgorithmType.DRF, "reg", "x"));
        assertEquals("Regression", client.getModel("reg").getModelCategory());
        await(train(AlgorithmType.KMEANS, "clusters", null));
        assertEquals("Clustering", client.getModel("clusters").getModelCategory());
        // A response column the frame lacks makes the training job fail, so waiting on it throws.
        Job failed = train(AlgorithmType.GLM, "none", "missing");
        assertThrows(ClientException.class, () -> client.waitForJobCompletion(failed.getName(), 20L, 5));
        assertEquals("FAILED", client.getJob(failed.getName()).getStatus());
    }

    @Test
    void readsAndDeletesModels() {
        Job job = train(AlgorithmType.DEEP_LEARNING, "deep", "label");
        await(job);
        // getModels with a job name returns only the models that job made.
        assertEquals(List.of("deep"), client.getModels(job.getName()).stream().map(Model::getName).collect(Collectors.toList()));
        // Three models exist here: bin, multi and deep.
        assertEquals(3, client.getModels().size());
        Model model = client.getModel("bin");
        assertEquals(AlgorithmType.GLM, model.getAlgorithmType());
        assertEquals(List.of("x", "size", "label"), model.getColumnNames());
        // check has the same columns as train, so all three models accept it.
        assertEquals(3, client.getCompatibleModels("check").size());
        assertEquals(List.of("train", "check"),
                client.getCompatibleFrames("bin").stream().map(Frame::getName).collect(Collectors.toList()));
        assertTrue(client.deleteModel("deep"));
        assertFalse(client.deleteModel("deep"));
        assertNull(client.getModel("deep"));
    }

    @Test
    void exportsAndImportsAModel() {
        String path = folder.resolve("multi.json").toString();
        // Exporting writes the model to the path and returns it; after deleting it, importing from
        // the path brings back its category and response column.
        assertEquals("multi", client.exportModel("multi", path).getName());
        client.deleteModel("multi");
        assertEquals("Multinomial", client.importModel(path).getModelCategory());
        assertEquals("size", client.getModel("multi").getResponseColumnName());
        assertNull(client.importModel(folder.resolve("missing.json").toString()));
    }

    @Test
    void exportsTheExecutableAndPersistsItForTheEngine() throws Exception {
        assertTrue(client.exportModelExecutable("bin").string().contains("\"name\":\"bin\""));
        // bin is persisted as version 1 and multi without a version, after it; the asserts below
        // show "latest" then resolves to multi.
        client.persistModelExecutable("bin", "group", "churn", "1");
        client.persistModelExecutable("multi", "group", "churn");
        // executeTask returns JSON naming the model and rule path, with the body parsed as a JSON
        // object.
        JsonObject result = new JsonParser().parse(
                client.executeTask("group", "churn", "1", "decide", "{\"a\":1}".getBytes())).getAsJsonObject();
        assertEquals("bin", result.get("modelName").getAsString());
        assertEquals("decide", result.get("rulePath").getAsString());
        assertEquals(1, result.getAsJsonObject("body").get("a").getAsInt());
        // Without a body the result's body is an empty object.
        result = new JsonParser().parse(client.executeTask("group", "churn", "latest", "decide")).getAsJsonObject();
        assertEquals("multi", result.get("modelName").getAsString());
        assertEquals(new JsonObject(), result.get("body"));
    }

    @Test
    void schedulesAndStopsTasks() {
        // The scheduled task keeps its body as a string inside taskInput, not as a parsed object.
        Task task = client.executeScheduledTask("group", "churn", "1", "decide", "{\"a\":1}".getBytes(), "0 0 * * * ?");
        assertEquals("SCHEDULED", task.getStatus());
        assertEquals("0 0 * * * ?", task.getCronTrigger());
        assertEquals("{\"a\":1}", task.getTaskInput().get("body").getAsString());
        Task empty = client.executeScheduledTask("group", "churn", "1", "decide", "0 0 * * * ?");
        // Without a body, taskInput holds an empty string.
        assertEquals("", empty.getTaskInput().get("body").getAsString());
        assertEquals("STOPPED", client.stopScheduledTask(task.getName()).getStatus());
        // Tasks are listed in the order they were scheduled, so the stopped one comes first.
        assertEquals(List.of("STOPPED", "SCHEDULED"),
                client.getScheduledTasks().stream().map(Task::getStatus).collect(Collectors.toList()));
        // Stopping an unknown task gives null.
        assertNull(client.stopScheduledTask("missing"));
    }

    @Test
    void scoresABinomialModel() {
        // On check, label is 0 once and 1 three times; the baseline gives 0 0.625, 1 0.375 and predicts 0.
        ScoreBinomial score = client.scoreBinomialModel("bin", "check");
        // MSE traced: the row with label 0 has error (1 - 0.625)^2 = 0.140625, and each of the
        // three rows with label 1 has (1 - 0.375)^2 = 0.390625, so (0.140625 + 3 * 0.390625) / 4 =
        // 0.328125.
        assertEquals(0.328125, score.getMse(), 1e-12);
        assertEquals(Math.sqrt(0.328125), score.getRmse(), 1e-12);
        assertEquals(-(Math.log(0.625) + 3 * Math.log(0.375)) / 4, score.getLogloss(), 1e-12);
        // 0.1875 is the variance of check's labels: mean 0.75, so 0.75 * 0.25.
        assertEquals(1 - 0.328125 / 0.1875, score.getR2(), 1e-12);
        // Class 0 is always right and class 1 always wrong, so the mean of 0 and 1 is 0.5; with
        // one constant prediction the AUC is 0.5 as well.
        assertEquals(0.5, score.getMeanPerClassError(), 1e-12);
        assertEquals(0.5, score.getAuc(), 1e-12);
        // Rows are the actual class and columns the predicted one; every row is predicted 0, so
        // the second column is empty.
        assertEquals(new TwoDimensionalTable(List.of("0", "1"), List.of("0", "1"), List.of(List.of(1.0, 0.0), List.of(3.0, 0.0))),
                score.getConfusionMatrix());
        assertEquals("check", score.getFrameName());
        // A multinomial model is not scored as binomial; the call gives null.
        assertNull(client.scoreBinomialModel("multi", "check"));
    }

    @Test
    void scoresAMultinomialModel() {
        // On check, size is s, m, m, l; the baseline gives s 0.5, m and l 0.25 and predicts s.
        ScoreMultinomial score = client.scoreMultinomialModel("multi", "check");
        // MSE traced with (1 - p)^2 for the true class: 0.25 for s, 0.5625 for each m and for l,
        // so (0.25 + 3 * 0.5625) / 4 = 0.484375.
        assertEquals(0.484375, score.getMse(), 1e-12);
        assertEquals(-(Math.log(0.5) + 3 * Math.log(0.25)) / 4, score.getLogloss(), 1e-12);
        assertEquals(1 - 0.484375 / 0.40625, score.getR2(), 1e-12);
        // l and m are always wrong and s always right, so (1 + 1 + 0) / 3.
        assertEquals(2.0 / 3, score.getMeanPerClassError(), 1e-12);
        // The only nonzero column is the predicted s, and its counts 1, 2, 1 match l, m, s in
        // check, so the levels run l, m, s.
        assertEquals(List.of(List.of(0.0, 0.0, 1.0), List.of(0.0, 0.0, 2.0), List.of(0.0, 0.0, 1.0)),
                score.getConfusionMatrix().getCellValues());
        // A binomial model is not scored as multinomial; the call gives null.
        assertNull(client.scoreMultinomialModel("bin", "check"));
    }

    @Test
    void keepsScoresAndRanksThemOnLeaderboards() {
        for (String frame : List.of("check", "train")) {
            client.scoreBinomialModel("bin", frame);
            client.scoreMultinomialModel("multi", frame);
        }
        // Each model kept one score per frame, and only of its own kind, so multi has no binomial
        // scores.
        assertEquals(2, client.getScoresBinomial("bin").size());
        assertEquals(List.of(), client.getScoresBinomial("multi"));
        // Scores are listed in the order they were made, check first.
        assertEquals("check", client.getScoresMultinomial("multi").get(0).getFrameName());
        // The baseline fits its own training frame best, by every metric.
        assertEquals(List.of("train", "check"), frames(client.getLeaderboardBinomial(null, MetricBinomialType.R2).getScores()));
        // With both arguments null, scores from both frames are ranked.
        assertEquals(List.of("train", "check"), frames(client.getLeaderboardMultinomial(null, null).getScores()));
        // A frame name limits the board to that frame's scores.
        assertEquals(List.of("check"), frames(client.getLeaderboardBinomial("check", MetricBinomialType.MSE).getScores()));
    }

    /**
     * Reduces scores to their frame names, so board order can be compared as a list.
     */
    static List<String> frames(List<? extends Score> scores) {
        return scores.stream().map(Score::getFrameName).collect(Collectors.toList());
    }

}
