/*
 * Runs trained models and Python functions locally instead of over HTTP. A file name is first
 * resolved to a URL through up to three class loaders. Then either a Python script is run in an
 * embedded Jep interpreter and one of its functions is called with a string, or an H2O MOJO model
 * is loaded and each Row is converted to RowData and scored. predict chooses the scoring method
 * from the model's category and wraps the result in the matching IPrediction type. The
 * package-private overloads pass a null loader, which skips straight to this class's own loader.
 */
package com.zenraren.ml.client;

import com.zenraren.ml.client.core.jep.JepFactory;
import com.zenraren.ml.client.exception.ClientException;
import com.zenraren.ml.core.model.IPrediction;
import com.zenraren.ml.core.model.PredictionAutoEncoder;
import com.zenraren.ml.core.model.PredictionBinomial;
import com.zenraren.ml.core.model.PredictionClustering;
import com.zenraren.ml.core.model.PredictionMultinomial;
import com.zenraren.ml.core.model.PredictionRegression;
import com.zenraren.ml.core.model.Row;
import com.zenraren.ml.core.model.exception.ModelException;
import com.zenraren.ml.core.model.exception.PredictionException;

import hex.ModelCategory;
import hex.genmodel.ModelMojoReader;
import hex.genmodel.MojoModel;
import hex.genmodel.MojoReaderBackend;
import hex.genmodel.MojoReaderBackendFactory;
import hex.genmodel.easy.EasyPredictModelWrapper;
import hex.genmodel.easy.RowData;
import hex.genmodel.easy.exception.PredictException;
import hex.genmodel.easy.prediction.AutoEncoderModelPrediction;
import hex.genmodel.easy.prediction.BinomialModelPrediction;
import hex.genmodel.easy.prediction.ClusteringModelPrediction;
import hex.genmodel.easy.prediction.MultinomialModelPrediction;
import hex.genmodel.easy.prediction.RegressionModelPrediction;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import jep.Jep;
import jep.JepException;

public class RuntimeClient {

    String executePythonScript(String input, String fileName, String functionName) {
        return executePythonScript(input, fileName, functionName, null);
    }

    /**
     * The resource URL is turned into a filesystem path because runScript takes a file path. A new
     * interpreter is created for each call and closed by try-with-resources, so no Python state
     * carries over between calls. The function receives input as its only argument, and its return
     * value is converted with toString.
     */
    public String executePythonScript(String input, String fileName, String functionName, ClassLoader classLoader) {
        String path = createPathByFileName(fileName, classLoader);
        String absolutePath = createAbsolutePathByPath(path);
        JepFactory jepFactory = new JepFactory();
        try (Jep jep = jepFactory.create()) {
            jep.runScript(absolutePath);
            return jep.invoke(functionName, input).toString();
        } catch (JepException exception) {
            throw new ClientException("The Python script cannot be executed", exception);
        }
    }

    <T extends IPrediction> T predictRow(Row row, String fileName) {
        return predictRow(row, fileName, null);
    }

    /**
     * Wraps the row in a one-element list and returns the single prediction, so it follows the
     * same path and failure rules as predictRows.
     */
    public <T extends IPrediction> T predictRow(Row row, String fileName, ClassLoader classLoader) {
        String path = createPathByFileName(fileName, classLoader);
        return this.<T>createPredictions(Collections.singletonList(row), path).get(0);
    }

    <T extends IPrediction> List<T> predictRows(List<Row> rows, String fileName) {
        return predictRows(rows, fileName, null);
    }

    public <T extends IPrediction> List<T> predictRows(List<Row> rows, String fileName, ClassLoader classLoader) {
        String path = createPathByFileName(fileName, classLoader);
        return createPredictions(rows, path);
    }

    /**
     * The first row whose prediction fails aborts the whole batch with PredictionException, and
     * predictions already made are discarded. predict loads the model file again for every row.
     */
    private <T extends IPrediction> List<T> createPredictions(List<Row> rows, String path) {
        List<T> predictions = new ArrayList<>();
        rows.forEach(row -> {
            try {
                predictions.add(predict(row, path));
            } catch (PredictException exception) {
                throw new PredictionException("The prediction cannot be created: " + row.toString());
            }
        });
        return predictions;
    }

    /**
     * The cast to T is unchecked: if the caller's T does not match the model's category, the
     * ClassCastException appears at the caller's assignment, not here.
     */
    private <T extends IPrediction> T predict(Row row, String path) throws PredictException {
        RowData rowData = createRowData(row);
        EasyPredictModelWrapper easyPredictionModelWrapper = createEasyPredictModelWrapper(path);
        ModelCategory modelCategory = easyPredictionModelWrapper.getModelCategory();
        IPrediction prediction;
        if (modelCategory.equals(ModelCategory.Binomial)) {
            BinomialModelPrediction modelPrediction = easyPredictionModelWrapper.predictBinomial(rowData);
            // Pairs each response domain label with the probability at the same index. Example:
            // domain ["no","yes"] with probabilities [0.8,0.2] gives {no=0.8, yes=0.2}.
            Map<String, Double> classProbabilities = IntStream.range(0, easyPredictionModelWrapper
                    .getResponseDomainValues().length).boxed()
                    .collect(Collectors.toMap(i -> easyPredictionModelWrapper.getResponseDomainValues()[i],
                            i -> modelPrediction.classProbabilities[i]));
            prediction = new PredictionBinomial(classProbabilities);
        } else if (modelCategory.equals(ModelCategory.Regression)) {
            RegressionModelPrediction modelPrediction = easyPredictionModelWrapper.predictRegression(rowData);
            prediction = new PredictionRegression(modelPrediction.value);
        } else if (modelCategory.equals(ModelCategory.Multinomial)) {
            MultinomialModelPrediction modelPrediction = easyPredictionModelWrapper.predictMultinomial(rowData);
            Map<String, Double> classProbabilities = IntStream.range(0, easyPredictionModelWrapper
                    .getResponseDomainValues().length).boxed()
                    .collect(Collectors.toMap(i -> easyPredictionModelWrapper.getResponseDomainValues()[i],
                            i -> modelPrediction.classProbabilities[i]));
            prediction = new PredictionMultinomial(classProbabilities);
        } else if (modelCategory.equals(ModelCategory.Clustering)) {
            ClusteringModelPrediction modelPrediction = easyPredictionModelWrapper.predictClustering(rowData);
            prediction = new PredictionClustering(modelPrediction.cluster);
        } else if (modelCategory.equals(ModelCategory.AutoEncoder)) {
            AutoEncoderModelPrediction modelPrediction = easyPredictionModelWrapper.predictAutoEncoder(rowData);
            // The primitive double arrays are boxed into lists because the prediction types take
            // List<Double>.
            List<Double> original = Arrays.stream(modelPrediction.original).boxed().collect(Collectors.toList());
            List<Double> reconstructed = Arrays.stream(modelPrediction.reconstructed).boxed().collect(Collectors.toList());
            prediction = new PredictionAutoEncoder(original, reconstructed);
        } else {
            // Any category without a branch above, such as an unhandled category value, is
            // rejected here.
            throw new ModelException("The model category is not supported:" + modelCategory.toString());
        }
        return (T) prediction;
    }

    private RowData createRowData(Row row) {
        RowData rowData = new RowData();
        // Null and empty values are removed from the row itself before copying
        row.getData().values().removeIf(value -> value == null || value.equals(""));
        // putIfAbsent into a fresh RowData copies each remaining entry exactly once. Example:
        // {"age":"42", "city":""} becomes RowData {"age":"42"}.
        row.getData().forEach(rowData::putIfAbsent);
        return rowData;
    }

    /**
     * A path that already is a URL, such as the file: or jar: form from createPathByFileName, is
     * used as given. Otherwise it is treated as a filesystem path, for example models/gbm.zip, and
     * turned into an absolute file URI via Paths. The MEMORY strategy reads the model archive into
     * memory before the MOJO is parsed.
     */
    private EasyPredictModelWrapper createEasyPredictModelWrapper(String path) {
        URL url;
        try {
            url = new URL(path);
        } catch (MalformedURLException exception) {
            path = Paths.get(path).toUri().toString();
            try {
                url = new URL(path);
            } catch (MalformedURLException e) {
                throw new ClientException("The URL is not well formed: " + path);
            }
        }
        try {
            final MojoReaderBackend mojoReaderBackend = MojoReaderBackendFactory.createReaderBackend(url, MojoReaderBackendFactory.CachingStrategy.MEMORY);
            final MojoModel mojoModel = ModelMojoReader.readFrom(mojoReaderBackend);
            return new EasyPredictModelWrapper(mojoModel);
        } catch (IOException exception) {
            throw new ModelException("The model cannot be loaded: " + path);
        }
    }

    /**
     * Lookup order is the supplied loader if any, then the loader of this class, then the thread's
     * context loader; the first one that finds the resource wins.
     */
    private String createPathByFileName(String fileName, ClassLoader classLoader) {
        URL url = null;
        if (classLoader != null) {
            url = classLoader.getResource(fileName);
        }
        if (url == null) {
            url = getClass().getClassLoader().getResource(fileName);
        }
        if (url == null) {
            url = Thread.currentThread().getContextClassLoader().getResource(fileName);
        }
        if (url == null) {
            throw new ClientException("The file cannot be found: " + fileName);
        }
        // toExternalForm gives strings like file:/... or jar:file:...!/..., which
        // createEasyPredictModelWrapper can parse directly as URLs.
        return url.toExternalForm();
    }

    /**
     * File(URI) accepts only hierarchical file: URIs, so a script passed through here must exist
     * on the filesystem, not only inside a jar.
     */
    private String createAbsolutePathByPath(String path) {
        try {
            return new File(new URL(path).toURI()).getAbsolutePath();
        } catch (URISyntaxException | MalformedURLException ex) {
            throw new ClientException("The URL is not well formed: " + path);
        }
    }

}
