/*
 * Rewrites two Lettuce protocol classes as they load, so that Redis command timings and connection
 * state reach the agent's Redis collector. transform runs init once, parses the class bytes into
 * the default Javassist pool and picks a rewrite by internal class name. The endpoint rewrite
 * wraps the single write, the batch write and the channel active and inactive notifications.
 * Through these hooks each outgoing command gets a RedisStats and a start time via
 * setSentryContext, and each channel gets a registered connection id. The Command rewrite stores
 * that context in new fields and reports it at most once, when the command completes normally or
 * exceptionally. The endpoint's generated code calls setSentryContext, so the pool's Command must
 * declare that method before the endpoint code is compiled.
 */
package com.netease.sentry.javaagent.collector.plugin.redis.lettuce;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.redis.RedisStats;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtField;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;
import com.netease.sentry.javaagent.thirdparty.javassist.bytecode.AccessFlag;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The names getNames returns are slash-separated internal names, the same form transform compares
 * className against.
 */
public class LettuceRedisTransformer implements NamedTransformer {

    private static Logger LOG = CollectorLogFactory.getLogger(LettuceRedisTransformer.class);

    /**
     * Set after the first enabled transform call, so init's version lookup and collector
     * registration are not repeated on later classes.
     */
    private boolean isInit;

    /**
     * Kept in internal slash form; enhanceLettuceDefaultEndpointClass turns it into the dotted
     * name that ClassPool.get expects.
     */
    private final String classCommand = "io/lettuce/core/protocol/Command";

    private final String classDefaultEndpoint = "io/lettuce/core/protocol/DefaultEndpoint";

    @Override
    public Set<String> getNames() {
        // A new set is built on every call, so callers may change it without affecting this
        // transformer.
        Set<String> set = new HashSet<String>();
        set.add(classCommand);
        set.add(classDefaultEndpoint);
        return set;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        // When the Lettuce collector is switched off the bytes go back unchanged and init never
        // runs, so the collector is not registered either.
        if (!ConfigManager.isLettuceClientEnable()) {
            return classfileBuffer;
        }
        // init gets the protection domain of whichever of the two classes loads first, so the
        // recorded version comes from that class's jar.
        if (!isInit) {
            init(protectionDomain);
            isInit = true;
        }

        // Parsed into the shared default pool, the same pool the endpoint rewrite queries for
        // Command.
        ClassPool classPool = ClassPool.getDefault();
        CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(classfileBuffer));

        if (classCommand.equals(className)) {
            return enhanceLettuceCommandClass(classPool, ctClass);
        } else if (classDefaultEndpoint.equals(className)) {
            return enhanceLettuceDefaultEndpointClass(loader, ctClass);
        }

        // Any other class name passes through untouched.
        return classfileBuffer;
    }

    /**
     * Wraps a method without editing its bytecode. A copy keeps the original name, signature and
     * annotations, while the original is renamed with a $sentry suffix and made private, so
     * callers now reach the copy. The copy's body runs enhanceCode and then delegates with $$,
     * meaning all arguments; with isBefore false the delegate sits in try and enhanceCode in
     * finally. Example: write(RedisCommand) becomes write$sentry, and the new write body is "{
     * hook; write$sentry($$); }".
     */
    private void enhanceMethod(CtClass methodClass, CtMethod methodOld, String enhanceCode, boolean isBefore)
            throws NotFoundException, CannotCompileException {
        // The copy is taken before the rename, so it keeps the original name and modifiers.
        CtMethod methodNew = CtNewMethod.copy(methodOld, methodClass, null);
        JavassistUtil.copyMethodAnnotationdAttributes(methodOld.getMethodInfo(), methodNew.getMethodInfo());
        methodOld.setName(methodOld.getName() + "$sentry");
        // setModifiers replaces every access flag, so the renamed method ends up private and
        // nothing else.
        methodOld.setModifiers(AccessFlag.PRIVATE);

        StringBuilder codeBuilder = new StringBuilder();
        codeBuilder.append("{\n");
        if (isBefore) {
            codeBuilder.append(enhanceCode).append(";").append("\n");
            // The return keyword is added only for non-void methods, because returning a void call
            // would not compile.
            if (methodOld.getReturnType() != CtClass.voidType) {
                codeBuilder.append("return ");
            }
            codeBuilder.append(methodOld.getName()).append("($$);\n");
        } else {
            codeBuilder.append("try {\n");
            if (methodOld.getReturnType() != CtClass.voidType) {
                codeBuilder.append("return ");
            }
            codeBuilder.append(methodOld.getName()).append("($$);\n");
            codeBuilder.append("} finally { \n");
            codeBuilder.append(enhanceCode).append(";").append("\n");
            codeBuilder.append("}").append("\n");
        }
        codeBuilder.append("}");
        methodNew.setBody(codeBuilder.toString());
        // Added only after the rename, so the copy and the original no longer clash on name and
        // signature.
        methodClass.addMethod(methodNew);
    }

    /**
     * Stores the Lettuce version, read from the jar behind the protection domain, for the
     * collector and adds the collector's name to the registration list.
     */
    public void init(ProtectionDomain protectionDomain) {
        LettuceRedisCollector.setLettuceVersion(Util.getJarVersionFromProtectionDomain(protectionDomain));
        CollectorsToRegister.register(LettuceRedisCollector.instance.getCollectorName());
    }

    /**
     * Adds a per-endpoint connection id field and three helper methods, then puts before-hooks on
     * write(RedisCommand), write(Collection), notifyChannelInactive and notifyChannelActive. Each
     * hook catches Exception and logs it through LogUtil, so a failing hook does not stop the
     * original call from running. If any of these signatures is absent, getDeclaredMethod throws
     * NotFoundException.
     */
    private byte[] enhanceLettuceDefaultEndpointClass(ClassLoader loader, CtClass ctClass)
            throws CannotCompileException, ClassNotFoundException, NotFoundException, IOException {

        final ClassPool classPool = ClassPool.getDefault();
        CtClass command = classPool.get(classCommand.replaceAll("/", "."));
        // The generated startRecord calls Command.setSentryContext, which Javassist can compile
        // only if the pool's Command declares it. A failed lookup means Command has not been
        // enhanced yet, so it is enhanced in the pool here; the returned bytes are not used, only
        // the pool's CtClass gaining the method matters.
        try {
            command.getDeclaredMethod("setSentryContext", new CtClass[] {
                                                                         classPool.get(RedisStats.class.getName()),
                                                                         classPool.get(long.class.getName()) });
        } catch (NotFoundException e) {
            enhanceLettuceCommandClass(classPool, command);
        }

        // A value of -1 means no connection is registered; initSentryConnectionId fills it in and
        // the inactive hook resets it.
        ctClass.addField(CtField.make("private volatile int sentry_connection_id = -1;", ctClass));

        // Unwraps DecoratedCommand layers through getDelegate until a Command appears, and returns
        // null for any other type. The loop unwraps at most five times without checking the final
        // result: a Command wrapped four times is found on the fifth pass, but one wrapped five
        // times yields null and is not recorded.
        String originalRedisCommandCode = "    private io.lettuce.core.protocol.Command originalRedisCommand(io.lettuce.core.protocol.RedisCommand redisCommand) {\n"
                                          + "        io.lettuce.core.protocol.RedisCommand current = redisCommand;\n"
                                          + "        for (int i = 0; i < 5; i++) {\n"
                                          + "            if (current instanceof io.lettuce.core.protocol.DecoratedCommand) {\n"
                                          + "                current = ((io.lettuce.core.protocol.DecoratedCommand) current).getDelegate();\n"
                                          + "            } else if (current instanceof io.lettuce.core.protocol.Command) {\n"
                                          + "                return (io.lettuce.core.protocol.Command) current;\n"
                                          + "            } else {\n"
                                          + "                return null;\n" + "            }\n" + "        }\n\n"
                                          + "        return null;\n" + "    }";
        CtMethod originalRedisCommandMethod = CtMethod.make(originalRedisCommandCode, ctClass);
        ctClass.addMethod(originalRedisCommandMethod);

        // The command type name maps to an action id, and -1 means the type is not tracked, so
        // nothing is recorded. onStart may return null, and then no context is set. The start time
        // is read after onStart returns, so onStart's own cost falls outside the measured span.
        String startRecordCode = "    private void startRecord(io.lettuce.core.protocol.Command original) {\n"
                                 + "        int actionId;\n"
                                 + "        if (original != null && (actionId = com.netease.sentry.javaagent.collector.plugin.redis.lettuce.LettuceHelper.getActionIdByCommand(original.getType().name())) != -1) {\n"
                                 + "            com.netease.sentry.javaagent.collector.plugin.redis.RedisStats redisStats = com.netease.sentry.javaagent.collector.plugin.redis.lettuce.LettuceRedisCollector.onStart(actionId, sentry_connection_id);\n"
                                 + "            long startTime = System.nanoTime();\n"
                                 + "            if (original != null && redisStats != null) {\n"
                                 + "                original.setSentryContext(redisStats, startTime);\n" + "            }\n\n"
                                 + "        }\n" + "    }";
        ctClass.addMethod(CtMethod.make(startRecordCode, ctClass));

        // Registers the remote host and port only while the id is -1 or lower, so a connection
        // that is already registered keeps its id. The cast assumes the channel's remote address
        // is an InetSocketAddress.
        String initSentryConnectionIdCode = "    private void initSentryConnectionId( io.netty.channel.Channel c) {\n"
                                            + "        if (this.sentry_connection_id <= -1) {\n"
                                            + "            java.net.InetSocketAddress socketAddress = (java.net.InetSocketAddress) c.remoteAddress();\n"
                                            + "            this.sentry_connection_id = com.netease.sentry.javaagent.collector.plugin.redis.lettuce.LettuceHelper.registerConnectionResource\n"
                                            + "                    (socketAddress.getHostName(), socketAddress.getPort());\n"
                                            + "        }\n" + "    }";
        ctClass.addMethod(CtMethod.make(initSentryConnectionIdCode, ctClass));

        //Command Process
        //1. SingleCommand
        CtClass redisCommand = JavassistUtil.addToClassPathIfNotExist("io.lettuce.core.protocol.RedisCommand", loader);
        // Hook for a single command: startRecord runs before write$sentry, so the start time is
        // taken before the command is handed on.
        CtMethod write = ctClass.getDeclaredMethod("write", new CtClass[] { redisCommand });
        String writeNewCode = "        try {\n" + "            startRecord(this.originalRedisCommand($1));\n"
                              + "        } catch (Exception e) {\n"
                              + "            com.netease.sentry.javaagent.collector.util.LogUtil.logByteCodeError(io.lettuce.core.protocol.DefaultEndpoint.class,e.getMessage(),e);\n"
                              + "        }";
        enhanceMethod(ctClass, write, writeNewCode, true);

        //2. BatchCommand
        CtClass collection = JavassistUtil.addToClassPathIfNotExist("java.util.Collection", loader);
        // Each element is unwrapped and recorded on its own, so a batch of three commands gives up
        // to three onStart calls; a null collection records nothing. An element that is not a
        // RedisCommand throws inside the try, so it is logged and the remaining elements go
        // unrecorded.
        CtMethod writeBatch = ctClass.getDeclaredMethod("write", new CtClass[] { collection });
        String writeBatchNewCode = "        try {\n" + "            if ($1 != null) {\n"
                                    + "                java.util.Iterator iterator = $1.iterator();\n"
                                    + "                while (iterator.hasNext()) {\n"
                                    + "                    io.lettuce.core.protocol.RedisCommand command = (io.lettuce.core.protocol.RedisCommand) iterator.next();\n"
                                    + "                    startRecord(this.originalRedisCommand(command));\n"
                                    + "                }\n" + "            }\n" + "        } catch (Exception e) {\n"
                                    + "            com.netease.sentry.javaagent.collector.util.LogUtil.logByteCodeError(io.lettuce.core.protocol.DefaultEndpoint.class,e.getMessage(),e);\n"
                                    + "        }";
        enhanceMethod(ctClass, writeBatch, writeBatchNewCode, true);

        //3. ChannelInactive
        CtClass param = JavassistUtil.loadClass("io.netty.channel.Channel", loader);
        // Only the collector call is guarded by the id check; the reset to -1 runs every time, so
        // the next notifyChannelActive registers the connection again.
        CtMethod notifyChannelInactive = ctClass.getDeclaredMethod("notifyChannelInactive", new CtClass[] { param });
        String notifyChannelInactiveNewCode = "        try {\n"
                                              + "            if (sentry_connection_id > -1)\n"
                                              + "                com.netease.sentry.javaagent.collector.plugin.redis.lettuce.LettuceRedisCollector.onConnStatsChange(sentry_connection_id, com.netease.sentry.javaagent.collector.plugin.redis.RedisConnectStats.ConnStatus.INACTIVE);\n"
                                              + "                sentry_connection_id=-1;\n"
                                              + "        } catch (Exception e) {\n"
                                              + "            com.netease.sentry.javaagent.collector.util.LogUtil.logByteCodeError(io.lettuce.core.protocol.DefaultEndpoint.class,e.getMessage(),e);\n"
                                              + "        }";
        enhanceMethod(ctClass, notifyChannelInactive, notifyChannelInactiveNewCode, true);

        // initSentryConnectionId runs first, so the ACTIVE report carries the freshly registered
        // id; if registration leaves the id at -1 or lower, nothing is reported.
        CtMethod notifyChannelActive = ctClass.getDeclaredMethod("notifyChannelActive", new CtClass[] { JavassistUtil
                .loadClass("io.netty.channel.Channel", loader) });
        String notifyChannelActiveNewCode = "        try {\n"
                                            + "            initSentryConnectionId($1);\n"
                                            + "            if (sentry_connection_id > -1)\n"
                                            + "                com.netease.sentry.javaagent.collector.plugin.redis.lettuce.LettuceRedisCollector.onConnStatsChange(sentry_connection_id, com.netease.sentry.javaagent.collector.plugin.redis.RedisConnectStats.ConnStatus.ACTIVE);\n"
                                            + "        } catch (Exception e) {\n"
                                            + "            com.netease.sentry.javaagent.collector.util.LogUtil.logByteCodeError(io.lettuce.core.protocol.DefaultEndpoint.class,e.getMessage(),e);\n"
                                            + "        }";
        enhanceMethod(ctClass, notifyChannelActive, notifyChannelActiveNewCode, true);
        // The rewritten class is turned back into bytes, with the dump-class setting passed along.
        return JavassistUtil.defrostAndToBytes(ctClass, ConfigManager.isDumpClass());
    }

    /**
     * Adds fields for per-command context and puts before-hooks on
     * completeExceptionally(Throwable) and complete, so a command that carries a RedisStats
     * reports its outcome to the collector. The endpoint rewrite also calls this on the pool's
     * Command, so that setSentryContext exists when the endpoint code is compiled.
     */
    private byte[] enhanceLettuceCommandClass(ClassPool classPool, CtClass ctClass) throws NotFoundException,
            CannotCompileException, IOException {
        ctClass.addField(CtField.make(
                "private volatile com.netease.sentry.javaagent.collector.plugin.redis.RedisStats redisStats;",
                ctClass));
        ctClass.addField(CtField.make("private volatile long startTime;", ctClass));
        // isHandler lets only the first of complete or completeExceptionally report; the volatile
        // fields make the context set by the writing thread visible to the thread that completes
        // the command.
        ctClass.addField(CtField
                .make("private final java.util.concurrent.atomic.AtomicBoolean isHandler = new java.util.concurrent.atomic.AtomicBoolean();",
                        ctClass));

        CtClass param = classPool.get(Throwable.class.getName());
        CtMethod completeExceptionally = ctClass.getDeclaredMethod("completeExceptionally", new CtClass[] { param });
        // getAndSet runs first in the condition, so the flag flips even when redisStats or the
        // throwable is null; a command that later completes a second way therefore reports nothing
        // more. onThrowable comes before onFinally, so the error is attached to the stats before
        // they are closed.
        String completeExceptionallyNewCode = "        try {\n" + "            if (!isHandler.getAndSet(true) && this.redisStats != null && $1 != null) {\n"
                                              + "                com.netease.sentry.javaagent.collector.plugin.redis.lettuce.LettuceRedisCollector.onThrowable($1, this.redisStats);\n"
                                              + "                com.netease.sentry.javaagent.collector.plugin.redis.lettuce.LettuceRedisCollector.onFinally(this.startTime, redisStats, true);\n"
                                              + "            }\n" + "        } catch (Exception e) {\n"
                                              + "            com.netease.sentry.javaagent.collector.util.LogUtil.logByteCodeError(io.lettuce.core.protocol.Command.class,e.getMessage(),e);\n"
                                              + "        }";
        enhanceMethod(ctClass, completeExceptionally, completeExceptionallyNewCode, true);

        CtMethod complete = ctClass.getDeclaredMethod("complete");
        // On normal completion only onFinally is called, with the stored start time and stats.
        String completeNewCode = "        try {\n" + "            if (!isHandler.getAndSet(true) && this.redisStats != null) {\n"
                                 + "                com.netease.sentry.javaagent.collector.plugin.redis.lettuce.LettuceRedisCollector.onFinally(startTime, redisStats, true);\n"
                                 + "            }\n" + "        } catch (Exception e) {\n"
                                 + "            com.netease.sentry.javaagent.collector.util.LogUtil.logByteCodeError(io.lettuce.core.protocol.Command.class,e.getMessage(),e);\n"
                                 + "        }";
        enhanceMethod(ctClass, complete, completeNewCode, true);

        // Package-private access is enough because DefaultEndpoint, whose generated startRecord
        // calls it, is in the same io.lettuce.core.protocol package. It is also the method the
        // endpoint rewrite looks up to decide whether Command is already enhanced.
        String setSentryContextCode = "    void setSentryContext(com.netease.sentry.javaagent.collector.plugin.redis.RedisStats redisStats, long startTime) {\n"
                                      + "        this.redisStats = redisStats;\n"
                                      + "        this.startTime = startTime;\n" + "    }";
        ctClass.addMethod(CtMethod.make(setSentryContextCode, ctClass));
        return JavassistUtil.defrostAndToBytes(ctClass, ConfigManager.isDumpClass());
    }
}
