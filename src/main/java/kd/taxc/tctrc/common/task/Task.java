/*
 * A subclass supplies the chunks and the work for one chunk. call wraps a chunk in a Callable that
 * runs executor only when the pool invokes it, and the Callable's result is executor's return
 * value.
 */
package kd.taxc.tctrc.common.task;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;

/**
 * Work split into chunks for the thread pools: ThreadPoolsService takes the chunks from getValue
 * and runs executor on each one on a pool thread.
 *
 * @param <T> one chunk, which executor also returns
 */
public abstract class Task<T> {

    /**
     * The chunks, each run on its own.
     */
    public abstract List<T> getValue();

    /**
     * Works one chunk.
     */
    public abstract T executor(T value);

    /**
     * The callable that works the chunk. The pool it is submitted to puts the request context on
     * its thread, so the given context is not set again here.
     */
    public Callable<T> call(RequestContext context, T value) {
        return () -> executor(value);
    }
}
