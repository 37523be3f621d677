/*
 * JUnit tests for four agent parts: Profiler entry paths and release order, the catch block
 * TraceEnhance weaves into methods, RateLimiter's non-blocking acquire, and FileAppender's close
 * and rollover. Profiler keeps trace state between calls, so clean runs cleanAll after every test
 * to keep one test's entries and trace id out of the next.
 */
package com.netease.sentry.javaagent.trace;

import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.trace.enhance.TraceEnhance;
import com.netease.sentry.javaagent.trace.log.FileAppender;
import com.netease.sentry.javaagent.trace.ratelimiter.RateLimiter;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TraceTest {

    /**
     * TemporaryFolder makes a fresh folder per test and deletes it afterwards, so the appender
     * tests never see files from earlier runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clean() {
        Profiler.cleanAll();
    }

    /**
     * A root continues the path it was sent ("0" without one); children number on from their
     * parent, and releasing an entry, through the Profiler or on the entry itself (as
     * ExceptionCollector does), makes its parent current again.
     */
    @Test
    public void pathsNumberChildrenUnderTheReceivedPath() {
        // A TraceId with a null path gives a root path of "0".
        assertEquals("0", Profiler.start("svc", "t", new TraceId("id", null)).getPath());
        TraceId tid = new TraceId("id", "0.2");
        Profiler.setTraceId(tid);
        Entry root = Profiler.start("svc", "t", tid);
        assertEquals("0.2", root.getPath());
        assertEquals("0.2.1", Profiler.enter("a", "t").getPath());
        assertEquals("0.2.1.1", Profiler.enter("a1", "t").getPath());
        Profiler.release();
        Profiler.release();
        Entry b = Profiler.enter("b", "t");
        assertEquals("0.2.2", b.getPath());
        b.release();
        assertSame(root, Profiler.getCurrentEntry());
        Profiler.release();
        assertTrue(root.isReleased());
        assertNull(Profiler.getCurrentEntry());
        List<?> children = (List<?>) root.toMap().get("children");
        assertEquals(2, children.size());
        assertEquals("0.2.1.1", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) children.get(0)).get("children")).get(0)).get("path"));
    }

    /**
     * The woven catch: with a trace but no current entry the application's exception still comes
     * out; with an entry it is recorded there, and once only when rethrown through nested frames.
     */
    @Test
    public void throwCatchRethrowsTheApplicationsException() throws Exception {
        ClassPool pool = ClassPool.getDefault();
        CtClass cc = pool.makeClass("com.netease.sentry.javaagent.trace.Thrower");
        CtMethod m = CtMethod.make("public static void run(Throwable t) throws Throwable { throw t; }", cc);
        cc.addMethod(m);
        // addCatch wraps the whole body of run in a handler for Throwable, with the caught object
        // named ex, whose code is TraceEnhance.throwCatch.
        m.addCatch(TraceEnhance.throwCatch, pool.get("java.lang.Throwable"), "ex");
        final byte[] bytes = cc.toBytecode();
        // defineClass is protected, so an anonymous ClassLoader subclass exposes it. Its parent is
        // the test's loader, which lets the woven code resolve Profiler.
        Class<?> c = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass("com.netease.sentry.javaagent.trace.Thrower", bytes, 0, bytes.length);
            }
        }.define();
        Method run = c.getMethod("run", Throwable.class);
        IllegalStateException app = new IllegalStateException("app");

        // A trace id is set but no entry has been started, so the catch block has nowhere to
        // record the exception and must still let it out.
        Profiler.setTraceId(new TraceId("id", "0"));
        assertSame(app, thrown(run, app));

        Entry root = Profiler.start("svc", "t", Profiler.getTraceId());
        assertSame(app, thrown(run, app));
        assertSame(app, thrown(run, app));
        // The same exception object thrown through run twice leaves exactly one item in
        // getStackThrowable.
        assertEquals(1, Profiler.getStackThrowable().size());
        // The root's "error" value is app.toString(), which is "java.lang.IllegalStateException:
        // app".
        assertEquals(app.toString(), root.toMap().get("error"));
    }

    private static Throwable thrown(Method run, Throwable t) throws Exception {
        try {
            run.invoke(null, t);
        } catch (InvocationTargetException e) {
            // Method.invoke wraps whatever run throws in InvocationTargetException, and getCause
            // unwraps it.
            return e.getCause();
        }
        fail("nothing thrown");
        // fail always throws AssertionError, so this return is never reached. It is there only
        // because the method must return a value.
        return null;
    }

    @Test
    public void rateLimiterLetsThroughItsRateWithoutWaiting() throws Exception {
        // At 10 permits per second one permit comes every 100 ms. The first tryAcquire succeeds,
        // and an immediate second one fails without blocking.
        RateLimiter limiter = RateLimiter.create(10);
        assertTrue(limiter.tryAcquire());
        assertFalse(limiter.tryAcquire());
        // 150 ms is more than one 100 ms interval, so exactly one more permit is available.
        Thread.sleep(150);
        assertTrue(limiter.tryAcquire());
        assertFalse(limiter.tryAcquire());
        try {
            RateLimiter.create(0);
            fail("a rate of 0 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * What was written is in the file once close returns, though the writer flushes on its own only
     * after 10 s idle.
     */
    @Test
    public void closedAppenderHasWrittenEverything() throws Exception {
        File file = new File(tmp.newFolder("trace"), "trace.log");
        FileAppender appender = new FileAppender(file.getPath(), FileAppender.DEFAULT_MAX_FILE_SIZE, "trace");
        assertTrue(appender.info("one"));
        // The 300 ms pause is far shorter than the 10 s idle flush, so the text can only be in the
        // file because close writes it out.
        Thread.sleep(300);
        appender.close();
        assertEquals("one" + System.lineSeparator(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Once the appender is closed, info returns false instead of accepting the line.
        assertFalse(appender.info("late"));
    }

    /**
     * A file past its size rolls over into its own backup, though another appender started later.
     */
    @Test
    public void rolloverKeepsToTheAppendersOwnFile() throws Exception {
        File dir = tmp.newFolder("trace");
        // "0123456789" plus a line separator is more than the 10-byte limit, so writing it to
        // a.log starts a rollover to a.log.1.
        FileAppender first = new FileAppender(new File(dir, "a.log").getPath(), 10, "trace");
        FileAppender second = new FileAppender(new File(dir, "b.log").getPath(), 10, "trace");
        assertTrue(first.info("0123456789"));
        // Polls every 50 ms for at most 100 rounds, about 5 s, stopping early as soon as either
        // backup file exists.
        for (int i = 0; i < 100 && !new File(dir, "a.log.1").exists() && !new File(dir, "b.log.1").exists(); i++) {
            Thread.sleep(50);
        }
        first.close();
        second.close();
        assertTrue(new File(dir, "a.log.1").exists());
        // b.log is never written to, so no b.log.1 may appear.
        assertFalse(new File(dir, "b.log.1").exists());
    }
}
