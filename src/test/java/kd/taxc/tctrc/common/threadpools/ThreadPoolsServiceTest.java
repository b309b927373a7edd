/*
 * Tests ThreadPoolsService, which runs a task's chunks on executor threads. Each worker thread
 * carries the caller's request context. The blocking submit returns only after every chunk
 * finishes and reports false if any chunk throws. The future-returning forms give row counts, one
 * future per chunk, or a single chunkless run, and submitAsync returns before work starts. A
 * recording task notes, for every chunk, the thread name and the user it saw. One real element
 * task shows that results reach the store.
 */
package kd.taxc.tctrc.common.threadpools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.RiskExample;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.ElementSqlServiceTest;
import kd.taxc.tctrc.common.entity.calculate.ElementResultDo;
import kd.taxc.tctrc.common.task.ElementDoCalTask;
import kd.taxc.tctrc.common.task.Task;
import kd.taxc.tctrc.common.util.ElementUtil;

class ThreadPoolsServiceTest {

    /**
     * A user id kept distinct so the tests can tell the caller's context from a default one.
     */
    private static final long USER = 4711L;

    /**
     * The pool is a shared singleton, so its threads outlive each test.
     */
    private final ThreadPoolsService pools = ThreadPoolsService.getInstance();

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        RequestContext.signIn(USER);
    }

    /** Records for each chunk the thread and the signed-in user it ran with; a chunk "fail" throws. */
    private static class RecordingTask extends Task<Object> {
        /**
         * The chunks handed back by getValue; each one becomes a separate executor call.
         */
        final List<Object> chunks;
        /**
         * Concurrent because chunks write from different pool threads.
         */
        final Map<String, String> seen = new ConcurrentHashMap<>();
        /**
         * When set, every chunk blocks until the test opens the gate.
         */
        CountDownLatch gate;
        /**
         * Milliseconds each chunk sleeps, to keep chunks in flight while the caller waits.
         */
        long pause;

        RecordingTask(Object... chunks) {
            this.chunks = Arrays.asList(chunks);
        }

        @Override
        public List<Object> getValue() {
            return chunks;
        }

        @Override
        public Object executor(Object chunk) {
            try {
                // The timed wait makes a never-opened gate fail the chunk instead of hanging the
                // pool thread.
                if (gate != null && !gate.await(10, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("gate never opened");
                }
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Read inside the worker, so it shows whether the caller's context reached this
            // thread.
            long user = RequestContext.get().getCurrUserId();
            seen.put(String.valueOf(chunk), Thread.currentThread().getName() + "|" + user);
            if ("fail".equals(chunk)) {
                throw new IllegalStateException("chunk failed");
            }
            // A null chunk returns a map holding the user; other chunks are echoed back unchanged.
            return chunk == null ? Collections.singletonMap("user", user) : chunk;
        }
    }

    @Test
    void submitRunsAnElementDoCalTaskAndTheResultsAreSaved() {
        RiskExample.Data data = RiskExample.Data.store();
        String org = data.org.getString("id");
        Map<String, DynamicObject> eles = ElementSqlService.queryAllEnableEleInfoMap();
        // Asks for ratio in Q1 and inc in Q2 for the example org.
        List<ElementResultDo> todo = Arrays.asList(
                new ElementResultDo(org, "ratio", "2024-01-01", "2024-01-01", "2024-03-31", "2"),
                new ElementResultDo(org, "inc", "2024-04-01", "2024-04-01", "2024-06-30", "2"));
        assertTrue(pools.submit(new ElementDoCalTask(todo, eles, ElementUtil.getCodeNameMappings(eles))));
        // An empty list of element requests still counts as success.
        assertTrue(pools.submit(new ElementDoCalTask(new ArrayList<>(), eles, ElementUtil.getCodeNameMappings(eles))));
        // inc for Q1 is stored as well, because computing ratio 90 = 360 / 4 needs it.
        assertEquals(Arrays.asList("inc 2024-01-01 360.0000", "inc 2024-04-01 1000.0000", "ratio 2024-01-01 90.0000"),
                ElementSqlServiceTest.storedResults());
    }

    @Test
    void submitWaitsForEveryChunkOnExecutorThreadsWithTheCallersUser() {
        // The two chunks are lists, so their keys in the recording map are their printed forms.
        RecordingTask task = new RecordingTask(Arrays.asList("a"), Arrays.asList("b", "c"));
        // The pause keeps both chunks running, so the size check below proves submit waited for
        // them.
        task.pause = 100;
        assertTrue(pools.submit(task));
        assertEquals(2, task.seen.size());
        for (String ran : task.seen.values()) {
            // The prefix shows the chunks ran on the pool's threads, not on the caller's.
            assertTrue(ran.startsWith("taxc-tctrc-executor-"), ran);
            assertTrue(ran.endsWith("|" + USER), ran);
        }
        // the caller's thread keeps its own user
        assertEquals(USER, RequestContext.get().getCurrUserId());
    }

    @Test
    void submitAnswersFalseWhenAChunkFails() {
        // The "fail" chunk throws while the other chunk succeeds.
        RecordingTask task = new RecordingTask("fail", Arrays.asList("x"));
        assertFalse(pools.submit(task));
        // The failing chunk did run; false reflects its exception, not a skipped chunk.
        assertTrue(task.seen.containsKey("fail"));
    }

    @Test
    void submitFutrueCountsTheRowsOfAllChunksOrReturnsTheCallablesValue() throws Exception {
        RecordingTask task = new RecordingTask(Arrays.asList("a"), Arrays.asList("b", "c"), Collections.emptyList());
        // Counts rows across all chunks: 1 + 2 + 0 = 3.
        assertEquals(3, pools.submitFutrue(task).get(10, TimeUnit.SECONDS));

        // The Callable overload returns the callable's own value, also run with the caller's user.
        Future<Object> value = pools.submitFutrue(() -> Thread.currentThread().getName() + "|" + RequestContext.get().getCurrUserId());
        String ran = (String) value.get(10, TimeUnit.SECONDS);
        assertTrue(ran.startsWith("taxc-tctrc-executor-") && ran.endsWith("|" + USER), ran);
    }

    @Test
    void submitReturnFutureGivesOneFuturePerChunkInChunkOrder() throws Exception {
        RecordingTask task = new RecordingTask(Arrays.asList("a"), Arrays.asList("b", "c"));
        // Futures come back in the same order as the chunks, whatever order they finish in.
        List<Future<Object>> futures = pools.submitReturnFuture(task);
        List<Object> results = new ArrayList<>();
        for (Future<Object> future : futures) {
            results.add(future.get(10, TimeUnit.SECONDS));
        }
        assertEquals(Arrays.asList(Arrays.asList("a"), Arrays.asList("b", "c")), results);
        assertTrue(task.seen.get("[b, c]").endsWith("|" + USER));
    }

    @Test
    void submitCountFutureRunsTheTaskOnceWithoutAChunk() throws Exception {
        RecordingTask task = new RecordingTask(Arrays.asList("a"), Arrays.asList("b"));
        // The outer future yields the inner future, which yields the task's value.
        Future<Future<Map<String, Object>>> outer = pools.submitCountFuture(task);
        Map<String, Object> result = outer.get(10, TimeUnit.SECONDS).get(10, TimeUnit.SECONDS);
        assertEquals(USER, result.get("user"));
        // The task ran once with a null chunk, recorded under the text "null".
        assertEquals(Collections.singleton("null"), task.seen.keySet());
    }

    @Test
    void submitAsyncReturnsBeforeTheWorkIsDone() throws Exception {
        RecordingTask task = new RecordingTask(Arrays.asList("a"), Arrays.asList("b"));
        // The closed gate holds every chunk before it can record anything.
        task.gate = new CountDownLatch(1);
        assertTrue(pools.submitAsync(task));
        // Empty here proves submitAsync returned before any chunk finished.
        assertTrue(task.seen.isEmpty());
        task.gate.countDown();
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls for up to ten seconds, because nothing else signals when the async chunks finish.
        while (task.seen.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(2, task.seen.size());
        assertTrue(task.seen.get("[a]").endsWith("|" + USER));
    }
}
