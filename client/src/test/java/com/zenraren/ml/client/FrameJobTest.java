/*
 * Exercises the client's frame and job calls against a server started in-process on a free port
 * and shared by every test through one Client. Setup writes the six-row CSV once into a temporary
 * folder, and each test first deletes every object on the server, so frame names and job lists
 * never carry over between tests. Most tests follow the same path: import a file, which yields a
 * frame named after it, then parse that frame, then wait for the parse job by name, and only then
 * read the destination frame. Jobs run asynchronously, so reading a frame before its job ends
 * would race the server.
 */
package com.zenraren.ml.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenraren.ml.client.exception.ClientException;
import com.zenraren.ml.core.frame.Frame;
import com.zenraren.ml.core.job.Job;
import com.zenraren.ml.server.MlServer;

import io.javalin.Javalin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Client against the server's stand-in, on a CSV of six rows.
 */
class FrameJobTest {

    /**
     * The header is not a row, so the frame has six rows; the parse makes color, whose values are
     * red and blue, an enum and the other three columns numeric.
     */
    static final String CSV = "x,y,color,label\n1,2,red,0\n2,4,blue,1\n3,6,red,0\n4,8,blue,1\n5,10,red,1\n6,12,blue,0\n";

    static Javalin server;
    static Client client;
    @TempDir
    static Path folder;
    static Path csv;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server take any free port, which server.port() then reads back for the
        // client's base URL.
        server = MlServer.start(0);
        client = new Client("http://localhost:" + server.port());
        // Written once for the class; tests that need other inputs write more files into the same
        // folder.
        csv = Files.writeString(folder.resolve("data.csv"), CSV);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void clear() {
        // deleteObjects removes frames and jobs alike, as clearsTheServer checks, so each test
        // starts from empty lists.
        client.deleteObjects();
    }

    /**
     * Waits patiently, since an aborted job may still hold the server's one job thread.
     */
    static void await(Job job) {
        client.waitForJobCompletion(job.getName(), 20L, 500);
    }

    /**
     * Imports and parses the CSV with the defaults, and waits for the parse.
     */
    static Frame parsed(Path file) {
        // Importing by path names the frame after the file, here data.csv, and a parse with the
        // defaults names its destination data.csv.hex, which the job reports at once.
        Job job = client.parseFrame(client.importFileByPath(file.toString()).getName());
        await(job);
        return client.getFrame(job.getDestinationName());
    }

    @Test
    void clearsTheServer() {
        parsed(csv);
        assertTrue(client.deleteObjects());
        assertEquals(List.of(), client.getFrames());
        assertEquals(List.of(), client.getJobs());
    }

    @Test
    void importsByUploadAndByPath() {
        // The form field is "file", and its file name, upload.csv, becomes the frame's name unless
        // a name is passed.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", "upload.csv",
                RequestBody.create(MediaType.parse("text/csv"), CSV));
        assertEquals("upload.csv", client.importFile(part).getName());
        assertEquals("named", client.importFile(part, "named").getName());
        assertEquals("data.csv", client.importFileByPath(csv.toString()).getName());
        assertEquals("other", client.importFileByPath(csv.toString(), "other").getName());
        // Names pair with paths by position, so the same file can be imported twice under two
        // names.
        List<Frame> frames = client.importFilesByPaths(List.of(csv.toString(), csv.toString()), List.of("a", "b"));
        assertEquals(List.of("a", "b"), frames.stream().map(Frame::getName).collect(Collectors.toList()));
        assertEquals(1, client.importFilesByPaths(List.of(csv.toString())).size());
        // A path that does not exist gives null rather than an exception.
        assertNull(client.importFileByPath(folder.resolve("missing.csv").toString()));
    }

    @Test
    void parsesWithDefaultsAndWithOptions() throws Exception {
        Frame frame = parsed(csv);
        assertEquals("data.csv.hex", frame.getName());
        assertEquals(List.of("x", "y", "color", "label"), frame.getColumnNames());
        assertEquals(List.of("numeric", "numeric", "enum", "numeric"), frame.getColumnTypes());
        assertEquals(6, frame.getRowCount());
        // Values come back as text in column order; index 1 is the second data line, 2,4,blue,1.
        assertEquals(List.of("2", "4", "blue", "1"), frame.getRows().get(1));

        client.importFileByPath(Files.writeString(folder.resolve("plain.txt"), "1;a\n2;b\n").toString());
        // The assertions below show what these options give: the separator is ';', the columns get
        // the generated names C1 and C2, both columns are enum, and the source frame plain.txt is
        // gone afterwards.
        Job job = client.parseFrame("plain.txt", "plain", null, List.of("enum"), false, ";", true);
        await(job);
        Frame plain = client.getFrame("plain");
        assertEquals(List.of("C1", "C2"), plain.getColumnNames());
        assertEquals(List.of("enum", "enum"), plain.getColumnTypes());
        assertNull(client.getFrame("plain.txt"));

        // Sources and destinations pair by position; data.csv can be parsed again because the
        // default parse above left the source frame in place.
        List<Job> jobs = client.parseFrames(List.of("data.csv"), List.of("again"));
        await(jobs.get(0));
        assertEquals(6, client.getFrame("again").getRowCount());
        assertEquals("data.csv.2", client.parseFrame("data.csv", "data.csv.2").getDestinationName());
        assertEquals("data.csv.hex", client.parseFrames(List.of("data.csv")).get(0).getDestinationName());
        // An unknown source frame gives a null job instead of a failing one.
        assertNull(client.parseFrame("missing"));
    }

    @Test
    void convertsBetweenNumericAndEnum() {
        String name = parsed(csv).getName();
        // Traced through the asserts: label flips from numeric to enum and back again, while
        // color, whose values are words, stays enum when converted.
        client.convertColumnType(name, "label");
        assertEquals("enum", client.getFrame(name).getColumnTypes().get(3));
        client.convertColumnType(name, "color");
        assertEquals("enum", client.getFrame(name).getColumnTypes().get(2));
        client.convertColumnType(name, "label");
        assertEquals("numeric", client.getFrame(name).getColumnTypes().get(3));
    }

    @Test
    void splitsInOrderOrShuffledBySeed() {
        Frame frame = parsed(csv);
        // One ratio gives two parts named by the list; 0.5 of six rows is three and three, and
        // without shuffling the second part holds rows 3 to 5 in order.
        List<Frame> parts = client.splitFrame(frame.getName(), List.of(0.5), List.of("train", "test"));
        assertEquals(List.of(3L, 3L), parts.stream().map(Frame::getRowCount).collect(Collectors.toList()));
        assertEquals(frame.getRows().subList(3, 6), client.getFrame("test").getRows());

        // Both splits use seed 7 and differ only in the flag; the asserts show the same seed gives
        // the same first part both times, with the rows in an order other than the source's.
        client.splitFrame(frame.getName(), List.of(0.5), List.of("s1", "s2"), false, 7);
        client.splitFrame(frame.getName(), List.of(0.5), List.of("t1", "t2"), true, 7);
        List<List<String>> shuffled = new ArrayList<>(client.getFrame("s1").getRows());
        assertEquals(shuffled, client.getFrame("t1").getRows());
        shuffled.addAll(client.getFrame("s2").getRows());
        assertNotEquals(frame.getRows(), shuffled);
        assertTrue(shuffled.containsAll(frame.getRows()));
        // The splits before the last one still read the source frame, so the split with true is
        // the one that removes it.
        assertNull(client.getFrame(frame.getName()));
    }

    @Test
    void readsFramesWholeOrByPage() {
        Frame frame = parsed(csv);
        // Frames in the list carry no rows; index 1 is the parsed frame, after the imported
        // data.csv.
        assertNull(client.getFrames().get(1).getRows());
        // The result equals rows 1 and 2, so with these numbers the page is two rows starting at
        // offset 1, in order.
        assertEquals(frame.getRows().subList(1, 3), client.getFrame(frame.getName(), 2L, 1L, false).getRows());
        // With true the page is four rows drawn from the frame, not a fixed run of rows.
        List<List<String>> page = client.getFrame(frame.getName(), 4L, 0L, true).getRows();
        assertEquals(4, page.size());
        assertTrue(frame.getRows().containsAll(page));
        // An unknown model name gives an empty list, not null.
        assertEquals(List.of(), client.getCompatibleFrames("no-model"));
        assertNull(client.getFrame("missing"));
    }

    @Test
    void deletesAFrame() {
        String name = parsed(csv).getName();
        assertTrue(client.deleteFrame(name));
        // The second delete finds nothing and returns false.
        assertFalse(client.deleteFrame(name));
    }

    @Test
    void listsAndAbortsJobs() throws Exception {
        Job done = client.parseFrame(client.importFileByPath(csv.toString()).getName());
        client.waitForJobCompletion(done.getName());
        assertEquals("DONE", client.getJob(done.getName()).getStatus());
        // A job that has finished cannot be aborted, so abort returns false.
        assertFalse(client.abortJob(done.getName()));

        StringBuilder big = new StringBuilder("a,b\n");
        // Three hundred thousand rows make the parse long enough that it is still running when
        // abortJob is called.
        for (int i = 0; i < 300_000; i++) {
            big.append(i).append(",x").append(i % 7).append('\n');
        }
        client.importFileByPath(Files.writeString(folder.resolve("big.csv"), big).toString());
        Job running = client.parseFrame("big.csv");
        assertTrue(client.abortJob(running.getName()));
        assertEquals("ABORTED", client.getJob(running.getName()).getStatus());
        // Jobs come back in the order they were created, and only this test's two jobs exist after
        // the clear.
        assertEquals(List.of(done.getName(), running.getName()),
                client.getJobs().stream().map(Job::getName).collect(Collectors.toList()));
        // Jobs run one at a time, so the aborted parse has ended once a later job is done.
        await(client.parseFrame("data.csv"));
    }

    @Test
    void waitsUntilDoneAndFailsOtherwise() throws Exception {
        Job job = client.parseFrame(client.importFileByPath(csv.toString()).getName());
        client.waitForJobCompletion(job.getName(), 20);
        assertEquals("DONE", client.getJob(job.getName()).getStatus());
        // Waiting on an unknown job name throws ClientException.
        assertThrows(ClientException.class, () -> client.waitForJobCompletion("missing", 20L));

        // The second line has one value for two columns, so the parse job fails, waiting on it
        // throws, and its status becomes FAILED.
        client.importFileByPath(Files.writeString(folder.resolve("ragged.csv"), "a,b\n1\n").toString());
        Job failed = client.parseFrame("ragged.csv");
        assertThrows(ClientException.class, () -> client.waitForJobCompletion(failed.getName(), 20L, 5));
        assertEquals("FAILED", client.getJob(failed.getName()).getStatus());
    }

}
