/*
 * Exercises RuntimeClient, which predicts rows locally from model archives on the test classpath
 * under mojo/, without any server. predictRow and predictRows return the prediction class that
 * fits the model's category, here chosen by the variable each result is assigned to. Expected
 * values come from the coefficients in each archive, passed through the logistic function or a
 * softmax. The later tests cover rows with empty or missing values, a model reachable only through
 * a given class loader, and inputs or categories that fail.
 */
package com.zenraren.ml.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenraren.ml.client.exception.ClientException;
import com.zenraren.ml.core.model.PredictionAutoEncoder;
import com.zenraren.ml.core.model.PredictionBinomial;
import com.zenraren.ml.core.model.PredictionClustering;
import com.zenraren.ml.core.model.PredictionMultinomial;
import com.zenraren.ml.core.model.PredictionRegression;
import com.zenraren.ml.core.model.Row;
import com.zenraren.ml.core.model.exception.ModelException;
import com.zenraren.ml.core.model.exception.PredictionException;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The models in mojo/ are written by hand; their model.ini gives the coefficients used below.
 */
class PredictionTest {

    /**
     * Needs no server; JUnit gives each test method a fresh instance.
     */
    private final RuntimeClient client = new RuntimeClient();

    /**
     * Arguments alternate name and value; a HashMap is used because predicting removes entries
     * from the row and because a value may be null.
     */
    private static Row row(Object... namesAndValues) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            data.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return new Row(data);
    }

    private static double logistic(double eta) {
        return 1 / (1 + Math.exp(-eta));
    }

    @Test
    void eachCategoryGivesItsPrediction() {
        // x may be given as text; "2" is read as the number 2, and with red the model's linear sum
        // is 1.5.
        PredictionBinomial binomial = client.predictRow(row("color", "red", "x", "2"), "mojo/glm_binomial.zip");
        assertEquals(logistic(1.5), binomial.getClassProbabilities().get("yes"), 1e-9);
        assertEquals(1 - logistic(1.5), binomial.getClassProbabilities().get("no"), 1e-9);

        // The class scores exponentiate to 1, e and e, so the sum is 1 + 2e; a takes the 1 and c
        // one of the e terms.
        PredictionMultinomial multinomial = client.predictRow(row("x", 1.0), "mojo/glm_multinomial.zip");
        double sum = 1 + 2 * Math.E;
        assertEquals(1 / sum, multinomial.getClassProbabilities().get("a"), 1e-9);
        assertEquals(Math.E / sum, multinomial.getClassProbabilities().get("c"), 1e-9);

        PredictionRegression regression = client.predictRow(row("x", 1.0, "z", 2.0), "mojo/glm_regression.zip");
        assertEquals(3.0, regression.getValue(), 1e-9);

        PredictionClustering clustering = client.predictRow(row("x", 9.0, "y", 8.0), "mojo/kmeans.zip");
        // The model returns the index of the assigned cluster: 1 for a point near (9, 8).
        assertEquals(1, clustering.getCluster());

        PredictionAutoEncoder autoEncoder = client.predictRow(row("x", 2.0, "y", 4.0), "mojo/autoencoder.zip");
        // The original list repeats the inputs in order; the reconstructed list is the model's
        // output for them.
        assertEquals(List.of(2.0, 4.0), autoEncoder.getOriginal());
        assertEquals(List.of(3.0, 3.0), autoEncoder.getReconstructed());
    }

    @Test
    void predictRowsKeepsTheOrderAndDropsEmptyValues() {
        List<PredictionClustering> clusters = client.predictRows(
                List.of(row("x", 9.0, "y", 9.0), row("x", 1.0, "y", 1.0), row("x", 8.0, "y", 7.0)), "mojo/kmeans.zip");
        // Results come back in the order of the input rows: (9,9) and (8,7) fall in cluster 1,
        // (1,1) in cluster 0.
        assertEquals(List.of(1, 0, 1), clusters.stream().map(PredictionClustering::getCluster).collect(Collectors.toList()));

        // The model imputes the mean of x, 2.0, for the missing value.
        Row empty = row("color", "red", "x", "");
        Row missing = row("color", null, "x", 2.0);
        List<PredictionBinomial> binomials = client.predictRows(List.of(empty, missing), "mojo/glm_binomial.zip");
        assertEquals(logistic(1.5), binomials.get(0).getClassProbabilities().get("yes"), 1e-9);
        // With color null the sum drops to 1.0, below the 1.5 that red gives with the same x.
        assertEquals(logistic(1.0), binomials.get(1).getClassProbabilities().get("yes"), 1e-9);
        // The empty value was removed from the caller's own row map, not from a copy.
        assertFalse(empty.getData().containsKey("x"));
    }

    @Test
    void theClassLoaderArgumentFindsAModelOnlyItSees(@TempDir Path folder) throws Exception {
        // The archive is copied outside the classpath, and the null parent makes the loader see
        // only that folder.
        Files.copy(getClass().getResourceAsStream("/mojo/glm_regression.zip"), folder.resolve("hidden.zip"));
        try (URLClassLoader loader = new URLClassLoader(new URL[]{folder.toUri().toURL()}, null)) {
            PredictionRegression prediction = client.predictRow(row("x", 0.0, "z", 1.0), "hidden.zip", loader);
            assertEquals(2.0, prediction.getValue(), 1e-9);
        }
        // Without the loader the default lookup cannot find hidden.zip, so the call throws
        // ClientException.
        assertThrows(ClientException.class, () -> client.predictRow(row("x", 0.0), "hidden.zip"));
    }

    @Test
    void badValuesAndUnhandledCategoriesFail() {
        // A level the model never saw, green, and text that is not a number both fail as
        // PredictionException.
        assertThrows(PredictionException.class,
                () -> client.predictRow(row("color", "green", "x", 1.0), "mojo/glm_binomial.zip"));
        assertThrows(PredictionException.class,
                () -> client.predictRow(row("color", "red", "x", "abc"), "mojo/glm_binomial.zip"));
        // An ordinal model fails earlier, as ModelException, and its message names the category.
        ModelException exception = assertThrows(ModelException.class,
                () -> client.predictRow(row("color", "red", "x", 1.0), "mojo/glm_ordinal.zip"));
        assertTrue(exception.getMessage().contains("Ordinal"));
    }

}
