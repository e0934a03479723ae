// Stand-in for the platform's REST server, which can't be had here: it keeps frames, jobs, models,
// scores and scheduled tasks in memory and answers the routes that Client calls, computing each
// answer from the request. It trains no real algorithm and runs no rules or cron triggers.
package com.zenraren.ml.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenraren.ml.core.frame.Frame;
import com.zenraren.ml.core.job.Job;
import com.zenraren.ml.core.model.AlgorithmType;
import com.zenraren.ml.core.model.Model;
import com.zenraren.ml.core.model.TwoDimensionalTable;
import com.zenraren.ml.core.score.Score;
import com.zenraren.ml.core.score.ScoreBinomial;
import com.zenraren.ml.core.score.ScoreMultinomial;

import io.javalin.Javalin;
import io.javalin.http.BadRequestResponse;
import io.javalin.http.NotFoundResponse;
import io.javalin.http.UploadedFile;
import io.javalin.json.JavalinGson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class MlServer {

    private static final String API = "/machine-learning/v1/";

    private static final Map<String, Frame> frames = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * The text of each imported frame that is not parsed.
     */
    private static final Map<String, String> texts = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, Job> jobs = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final ExecutorService runner = Executors.newSingleThreadExecutor();
    private static final Map<String, Trained> models = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final List<Score> scores = Collections.synchronizedList(new ArrayList<>());
    /**
     * The models persisted for the engine, under group/name/version.
     */
    private static final Map<String, Trained> executables = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, JsonObject> tasks = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final AtomicInteger counter = new AtomicInteger();
    private static final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    /**
     * A model with the plain baseline that stands for its training: the class frequencies of its
     * response, or the response's mean for regression.
     */
    static class Trained {
        Model model;
        Map<String, Double> frequencies;
        double mean;
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 7070);
    }

    /**
     * Starts the server on the port (0 takes a free one, which port() then tells).
     */
    public static Javalin start(int port) {
        Javalin app = Javalin.create(config -> config.jsonMapper(new JavalinGson(gson, false)));

        app.delete(API + "core", ctx -> {
            frames.clear();
            texts.clear();
            jobs.clear();
            models.clear();
            scores.clear();
            ctx.json(true);
        });

        app.post(API + "frames/file/import", ctx -> {
            UploadedFile file = ctx.uploadedFile("file");
            String text = new String(file.content().readAllBytes(), StandardCharsets.UTF_8);
            ctx.json(importText(orElse(ctx.queryParam("destinationFrameName"), file.filename()), text));
        });
        app.post(API + "frames/file/import-path", ctx ->
                ctx.json(importPath(ctx.queryParam("path"), ctx.queryParam("destinationFrameName"))));
        app.post(API + "frames/files/import-paths", ctx -> {
            List<String> paths = ctx.queryParams("paths");
            List<String> names = ctx.queryParams("destinationFrameNames");
            ctx.json(IntStream.range(0, paths.size())
                    .mapToObj(i -> importPath(paths.get(i), i < names.size() ? names.get(i) : null)).toList());
        });

        app.post(API + "frames/parse", ctx -> {
            List<String> names = ctx.queryParams("frameNames");
            List<String> destinations = ctx.queryParams("destinationFrameNames");
            ctx.json(IntStream.range(0, names.size()).mapToObj(i -> parse(names.get(i),
                    i < destinations.size() ? destinations.get(i) : null, List.of(), List.of(), true, ",", false)).toList());
        });
        app.post(API + "frames/{frameName}/parse", ctx -> ctx.json(parse(ctx.pathParam("frameName"),
                ctx.queryParam("destinationFrameName"), ctx.queryParams("columnNames"), ctx.queryParams("columnTypes"),
                !"false".equals(ctx.queryParam("containsHeader")), orElse(ctx.queryParam("delimiter"), ","),
                "true".equals(ctx.queryParam("deleteOnDone")))));

        app.post(API + "frames/{frameName}/convert", ctx -> {
            Frame frame = frame(ctx.pathParam("frameName"));
            int column = frame.getColumnNames().indexOf(ctx.queryParam("columnName"));
            if (column < 0) {
                throw new NotFoundResponse();
            }
            List<String> types = frame.getColumnTypes();
            if (types.get(column).equals("numeric")) {
                types.set(column, "enum");
            } else if (frame.getRows().stream().allMatch(row -> isNumber(row.get(column)))) {
                types.set(column, "numeric");
            }
        });

        app.post(API + "frames/{frameName}/split", ctx -> {
            Frame frame = frame(ctx.pathParam("frameName"));
            List<List<String>> rows = new ArrayList<>(frame.getRows());
            if (ctx.queryParam("seed") != null) {
                Collections.shuffle(rows, new Random(Long.parseLong(ctx.queryParam("seed"))));
            }
            List<String> names = ctx.queryParams("destinationFrameNames");
            List<String> ratios = ctx.queryParams("splitRatios");
            List<Frame> parts = new ArrayList<>();
            int from = 0;
            for (int i = 0; i < names.size(); i++) {
                int to = i == names.size() - 1 ? rows.size()
                        : Math.min(rows.size(), from + (int) Math.round(Double.parseDouble(ratios.get(i)) * rows.size()));
                Frame part = new Frame(names.get(i), frame.getColumnNames(), new ArrayList<>(frame.getColumnTypes()),
                        to - from, new ArrayList<>(rows.subList(from, to)));
                frames.put(part.getName(), part);
                parts.add(withoutRows(part));
                from = to;
            }
            if ("true".equals(ctx.queryParam("deleteOnDone"))) {
                frames.remove(frame.getName());
            }
            ctx.json(parts);
        });

        app.get(API + "frames/compatible-frames", ctx -> {
            Trained trained = models.get(ctx.queryParam("modelName"));
            ctx.json(new ArrayList<>(frames.values()).stream().filter(frame -> trained != null && frame.getRows() != null
                    && frame.getColumnNames().containsAll(trained.model.getColumnNames())).map(MlServer::withoutRows).toList());
        });
        app.get(API + "frames", ctx -> ctx.json(new ArrayList<>(frames.values()).stream().map(MlServer::withoutRows).toList()));
        app.get(API + "frames/{frameName}", ctx -> {
            Frame frame = frame(ctx.pathParam("frameName"));
            List<List<String>> rows = frame.getRows() == null ? List.of() : new ArrayList<>(frame.getRows());
            if ("true".equals(ctx.queryParam("shuffle"))) {
                Collections.shuffle(rows);
            }
            int offset = Math.min(rows.size(), Integer.parseInt(orElse(ctx.queryParam("rowOffset"), "0")));
            int count = Integer.parseInt(orElse(ctx.queryParam("rowCount"), String.valueOf(rows.size())));
            ctx.json(new Frame(frame.getName(), frame.getColumnNames(), frame.getColumnTypes(), frame.getRowCount(),
                    rows.subList(offset, Math.min(rows.size(), offset + count))));
        });
        app.delete(API + "frames/{frameName}", ctx -> {
            texts.remove(ctx.pathParam("frameName"));
            ctx.json(frames.remove(ctx.pathParam("frameName")) != null);
        });

        app.get(API + "jobs", ctx -> ctx.json(new ArrayList<>(jobs.values())));
        app.get(API + "jobs/{jobName}", ctx -> ctx.json(job(ctx.pathParam("jobName"))));
        app.get(API + "jobs/{jobName}/abort", ctx -> {
            Job job = job(ctx.pathParam("jobName"));
            synchronized (job) {
                boolean running = job.getStatus().equals("RUNNING");
                if (running) {
                    job.setStatus("ABORTED");
                }
                ctx.json(running);
            }
        });

        app.post(API + "models/train", ctx -> {
            String name = ctx.queryParam("destinationModelName");
            String frameName = ctx.queryParam("trainingFrameName");
            String response = ctx.queryParam("responseColumnName");
            AlgorithmType algorithmType = AlgorithmType.valueOf(ctx.queryParam("algorithmType"));
            ctx.json(submit(name, () -> {
                Frame frame = frame(frameName);
                Trained trained = new Trained();
                String category = "Clustering";
                if (response != null) {
                    int column = frame.getColumnNames().indexOf(response);
                    if (column < 0) {
                        throw new IllegalArgumentException("No column " + response);
                    }
                    List<String> values = column(frame, response);
                    if (frame.getColumnTypes().get(column).equals("numeric")) {
                        category = "Regression";
                        trained.mean = values.stream().mapToDouble(Double::parseDouble).average().orElse(0);
                    } else {
                        trained.frequencies = frequencies(values);
                        category = trained.frequencies.size() == 2 ? "Binomial" : "Multinomial";
                    }
                }
                trained.model = new Model(name, algorithmType, category, frameName, response, frame.getColumnNames());
                models.put(name, trained);
            }));
        });
        app.get(API + "models/import", ctx -> {
            Trained trained;
            try {
                trained = gson.fromJson(Files.readString(Path.of(ctx.queryParam("path"))), Trained.class);
            } catch (IOException exception) {
                throw new NotFoundResponse();
            }
            models.put(trained.model.getName(), trained);
            ctx.json(trained.model);
        });
        app.get(API + "models/compatible-models", ctx -> {
            Frame frame = frames.get(ctx.queryParam("frameName"));
            ctx.json(new ArrayList<>(models.values()).stream().map(trained -> trained.model)
                    .filter(model -> frame != null && frame.getColumnNames().containsAll(model.getColumnNames())).toList());
        });
        app.get(API + "models", ctx -> {
            String jobName = ctx.queryParam("jobName");
            ctx.json(new ArrayList<>(models.values()).stream().map(trained -> trained.model).filter(model ->
                    jobName == null || model.getName().equals(job(jobName).getDestinationName())).toList());
        });
        app.get(API + "models/{modelName}", ctx -> ctx.json(model(ctx.pathParam("modelName")).model));
        app.delete(API + "models/{modelName}", ctx -> ctx.json(models.remove(ctx.pathParam("modelName")) != null));
        app.get(API + "models/{modelName}/export", ctx -> {
            Trained trained = model(ctx.pathParam("modelName"));
            Files.writeString(Path.of(ctx.queryParam("path")), gson.toJson(trained));
            ctx.json(trained.model);
        });
        app.get(API + "models/{modelName}/exportExecutable", ctx ->
                ctx.result(gson.toJson(model(ctx.pathParam("modelName"))).getBytes(StandardCharsets.UTF_8)));
        app.post(API + "models/{modelName}/persist", ctx -> executables.put(ctx.queryParam("group") + "/"
                + ctx.queryParam("name") + "/" + orElse(ctx.queryParam("version"), "latest"), model(ctx.pathParam("modelName"))));

        for (String kind : List.of("Binomial", "Multinomial")) {
            String path = kind.toLowerCase();
            app.post(API + "scores/{modelName}/frames/{frameName}/score/" + path, ctx -> {
                Trained trained = model(ctx.pathParam("modelName"));
                Frame frame = frame(ctx.pathParam("frameName"));
                if (!trained.model.getModelCategory().equals(kind)) {
                    throw new BadRequestResponse();
                }
                Score score = score(trained, frame);
                scores.add(score);
                ctx.json(score);
            });
            app.get(API + "scores/leaderboard/" + path, ctx -> {
                String frameName = ctx.queryParam("frameName");
                String metric = orElse(ctx.queryParam("sortingMetric"), "LOGLOSS");
                String field = Pattern.compile("_(.)").matcher(metric.toLowerCase()).replaceAll(m -> m.group(1).toUpperCase());
                Comparator<Score> order = Comparator.comparingDouble(score -> gson.toJsonTree(score).getAsJsonObject().get(field).getAsDouble());
                Map<String, Object> leaderboard = new HashMap<>();
                leaderboard.put("frameName", frameName);
                leaderboard.put("sortingMetric", metric);
                leaderboard.put("scores", new ArrayList<>(scores).stream().filter(score -> score.getModelCategory().equals(kind)
                        && (frameName == null || score.getFrameName().equals(frameName)))
                        .sorted(metric.equals("AUC") || metric.equals("R2") ? order.reversed() : order).toList());
                ctx.json(leaderboard);
            });
            app.get(API + "scores/{modelName}/" + path, ctx -> ctx.json(new ArrayList<>(scores).stream().filter(score ->
                    score.getModelCategory().equals(kind) && score.getModelName().equals(ctx.pathParam("modelName"))).toList()));
        }

        app.post("/engine/v1/executions/{group}/{name}/{version}/{rulePath}", ctx -> {
            Trained trained = executables.get(ctx.pathParam("group") + "/" + ctx.pathParam("name") + "/" + ctx.pathParam("version"));
            if (trained == null) {
                throw new NotFoundResponse();
            }
            JsonObject result = new JsonObject();
            result.addProperty("rulePath", ctx.pathParam("rulePath"));
            result.addProperty("modelName", trained.model.getName());
            result.add("body", gson.fromJson(ctx.body(), JsonElement.class));
            ctx.json(result);
        });
        app.post("/scheduler/v1/tasks", ctx -> {
            JsonObject task = gson.fromJson(ctx.body(), JsonObject.class);
            task.addProperty("name", "task-" + counter.incrementAndGet());
            task.addProperty("status", "SCHEDULED");
            tasks.put(task.get("name").getAsString(), task);
            ctx.json(task);
        });
        app.delete("/scheduler/v1/tasks/{taskName}", ctx -> {
            JsonObject task = tasks.get(ctx.pathParam("taskName"));
            if (task == null) {
                throw new NotFoundResponse();
            }
            task.addProperty("status", "STOPPED");
            ctx.json(task);
        });
        app.get("/scheduler/v1/tasks", ctx -> ctx.json(new ArrayList<>(tasks.values())));

        return app.start(port);
    }

    private static String orElse(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    private static boolean isNumber(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    private static Frame frame(String name) {
        Frame frame = frames.get(name);
        if (frame == null) {
            throw new NotFoundResponse();
        }
        return frame;
    }

    private static Job job(String name) {
        Job job = jobs.get(name);
        if (job == null) {
            throw new NotFoundResponse();
        }
        return job;
    }

    private static Trained model(String name) {
        Trained trained = models.get(name);
        if (trained == null) {
            throw new NotFoundResponse();
        }
        return trained;
    }

    private static List<String> column(Frame frame, String name) {
        int column = frame.getColumnNames().indexOf(name);
        return frame.getRows().stream().map(row -> row.get(column)).toList();
    }

    private static Map<String, Double> frequencies(List<String> values) {
        return values.stream().collect(Collectors.groupingBy(value -> value, TreeMap::new,
                Collectors.summingDouble(value -> 1.0 / values.size())));
    }

    /**
     * Scores the baseline on the frame's response column: it gives each class its training
     * frequency, and predicts the most frequent class for every row.
     */
    private static Score score(Trained trained, Frame frame) {
        Map<String, Double> p = trained.frequencies;
        List<String> actual = column(frame, trained.model.getResponseColumnName());
        Map<String, Double> own = frequencies(actual);
        String predicted = Collections.max(p.entrySet(), Map.Entry.comparingByValue()).getKey();
        double mse = actual.stream().mapToDouble(a -> Math.pow(1 - p.getOrDefault(a, 0.0), 2)).average().orElse(0);
        double ownMse = actual.stream().mapToDouble(a -> Math.pow(1 - own.get(a), 2)).average().orElse(0);
        double logloss = -actual.stream().mapToDouble(a -> Math.log(Math.max(p.getOrDefault(a, 0.0), 1e-15))).average().orElse(0);
        List<String> classes = new ArrayList<>(own.keySet());
        double meanPerClassError = classes.stream().mapToDouble(c -> c.equals(predicted) ? 0 : 1).average().orElse(0);
        List<String> columns = new ArrayList<>(p.keySet());
        TwoDimensionalTable confusionMatrix = new TwoDimensionalTable(classes, columns, classes.stream().map(c -> columns.stream()
                .map(k -> k.equals(predicted) ? (double) Collections.frequency(actual, c) : 0.0).toList()).toList());
        Model model = trained.model;
        String description = model.getAlgorithmType() + " baseline scored on " + frame.getName();
        long scoringTime = System.currentTimeMillis();
        return model.getModelCategory().equals("Binomial")
                ? new ScoreBinomial(model.getName(), frame.getName(), description, model.getModelCategory(), scoringTime,
                        mse, Math.sqrt(mse), 1 - mse / ownMse, logloss, 0.5, meanPerClassError, confusionMatrix)
                : new ScoreMultinomial(model.getName(), frame.getName(), description, model.getModelCategory(), scoringTime,
                        mse, Math.sqrt(mse), 1 - mse / ownMse, logloss, meanPerClassError, confusionMatrix);
    }

    private static Frame withoutRows(Frame frame) {
        return new Frame(frame.getName(), frame.getColumnNames(), frame.getColumnTypes(), frame.getRowCount(), null);
    }

    private static Frame importText(String name, String text) {
        texts.put(name, text);
        Frame frame = new Frame(name, List.of(), List.of(), text.lines().count(), null);
        frames.put(name, frame);
        return frame;
    }

    private static Frame importPath(String path, String name) {
        try {
            return importText(orElse(name, Path.of(path).getFileName().toString()), Files.readString(Path.of(path)));
        } catch (IOException exception) {
            throw new NotFoundResponse();
        }
    }

    /**
     * A job that makes the parsed frame; a column that is not given a type is numeric when all its
     * values are numbers, else enum.
     */
    private static Job parse(String name, String destination, List<String> columnNames, List<String> columnTypes,
            boolean containsHeader, String delimiter, boolean deleteOnDone) {
        String text = texts.get(name);
        if (text == null) {
            throw new NotFoundResponse();
        }
        String target = orElse(destination, name + ".hex");
        return submit(target, () -> {
            List<List<String>> rows = text.lines().filter(line -> !line.isEmpty())
                    .map(line -> List.of(line.split(Pattern.quote(delimiter), -1))).collect(Collectors.toList());
            List<String> names = containsHeader ? rows.remove(0)
                    : IntStream.rangeClosed(1, rows.get(0).size()).mapToObj(i -> "C" + i).toList();
            names = columnNames.isEmpty() ? names : columnNames;
            List<String> types = new ArrayList<>(columnTypes);
            for (int column = types.size(); column < names.size(); column++) {
                int index = column;
                types.add(rows.stream().allMatch(row -> isNumber(row.get(index))) ? "numeric" : "enum");
            }
            frames.put(target, new Frame(target, names, types, rows.size(), rows));
            if (deleteOnDone) {
                frames.remove(name);
                texts.remove(name);
            }
        });
    }

    /**
     * Jobs run one at a time: RUNNING, then DONE, or FAILED when their work throws; an aborted
     * job keeps ABORTED.
     */
    private static Job submit(String destinationName, Runnable work) {
        Job job = new Job("job-" + counter.incrementAndGet(), "RUNNING", destinationName);
        jobs.put(job.getName(), job);
        runner.execute(() -> {
            String status = "DONE";
            try {
                work.run();
            } catch (RuntimeException exception) {
                status = "FAILED";
            }
            synchronized (job) {
                if (job.getStatus().equals("RUNNING")) {
                    job.setStatus(status);
                }
            }
        });
        return job;
    }

}
