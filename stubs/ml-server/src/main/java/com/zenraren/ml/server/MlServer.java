// Stand-in for the platform's REST server, which can't be had here: it keeps frames and jobs in
// memory and answers the routes that Client calls, computing each answer from the request.
package com.zenraren.ml.server;

import com.google.gson.GsonBuilder;
import com.zenraren.ml.core.frame.Frame;
import com.zenraren.ml.core.job.Job;

import io.javalin.Javalin;
import io.javalin.http.NotFoundResponse;
import io.javalin.http.UploadedFile;
import io.javalin.json.JavalinGson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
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
    private static final AtomicInteger jobCount = new AtomicInteger();

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 7070);
    }

    /**
     * Starts the server on the port (0 takes a free one, which port() then tells).
     */
    public static Javalin start(int port) {
        Javalin app = Javalin.create(config -> config.jsonMapper(
                new JavalinGson(new GsonBuilder().serializeSpecialFloatingPointValues().create(), false)));

        app.delete(API + "core", ctx -> {
            frames.clear();
            texts.clear();
            jobs.clear();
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

        app.get(API + "frames/compatible-frames", ctx -> ctx.json(List.of()));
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
        Job job = new Job("job-" + jobCount.incrementAndGet(), "RUNNING", destinationName);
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
