/*
 * Assembles one class-file transformer for the agent and hands it to the JVM's instrumentation, so
 * that chosen library classes are rewritten as they load. init reads a series of ConfigManager
 * switches, creates the matching plugin transformers and registers each one into a
 * CompoundTransformer. The CompoundTransformer keeps them in two concurrent collections: a map
 * keyed by exact class name, and an ordered list of transformers that decide by matching. On every
 * class load the JVM calls CompoundTransformer.transform, which tries the exact-name map first and
 * then the list. It passes the bytes through unchanged when nothing matches or a plugin throws.
 * Because both collections are read on every call, transformers registered after the JVM hookup
 * still apply to classes that reach transform later.
 */
package com.netease.sentry.javaagent.collector;

import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.plugin.dubbo.DubboRegistryTransformer;
import com.netease.sentry.javaagent.collector.plugin.dubbo.FailbackRegistryTransformer;
import com.netease.sentry.javaagent.collector.plugin.dubbo.MulticastRegistryTransformer;
import com.netease.sentry.javaagent.collector.plugin.dubbo.RedisRegistryTransformer;
import com.netease.sentry.javaagent.collector.plugin.dubbo.ZookeeperRegistryTransformer;
import com.netease.sentry.javaagent.collector.plugin.dubbo.consumer.ConsumerContextFilterTransformer;
import com.netease.sentry.javaagent.collector.plugin.dubbo.consumer.MockClusterInvokerTransformerForTrace;
import com.netease.sentry.javaagent.collector.plugin.dubbo.consumer.ReferenceCountExchangeClientForTrace;
import com.netease.sentry.javaagent.collector.plugin.dubbo.provider.EchoFilterTransformer;
import com.netease.sentry.javaagent.collector.plugin.elasticsearch.transformer.ElasticSearchTransformerEntryPoint;
import com.netease.sentry.javaagent.collector.plugin.exception.CommonLogTransformer;
import com.netease.sentry.javaagent.collector.plugin.exception.Log4j2Transformer;
import com.netease.sentry.javaagent.collector.plugin.exception.Log4jTransformer;
import com.netease.sentry.javaagent.collector.plugin.exception.LogBackTransformer;
import com.netease.sentry.javaagent.collector.plugin.exception.Slf4jLog4jTransformer;
import com.netease.sentry.javaagent.collector.plugin.exception.Slf4jLoggerFactoryTransformer;
import com.netease.sentry.javaagent.collector.plugin.exception.Slf4jTransformer;
import com.netease.sentry.javaagent.collector.plugin.hbase.ClientScannerTransformer;
import com.netease.sentry.javaagent.collector.plugin.hbase.HtableTransformer;
import com.netease.sentry.javaagent.collector.plugin.hbase.RpcRetryingCallerTransformer;
import com.netease.sentry.javaagent.collector.plugin.httpclient4.AbstractHttpClientTransformer;
import com.netease.sentry.javaagent.collector.plugin.httpclient4.ConnectionSocketFactoryTransformer;
import com.netease.sentry.javaagent.collector.plugin.httpclient4.HttpClient40_42SocketFactoryTransformer;
import com.netease.sentry.javaagent.collector.plugin.httpclient4.HttpRequestTransformer;
import com.netease.sentry.javaagent.collector.plugin.httpclient4.HttpResponseProxyTransformer;
import com.netease.sentry.javaagent.collector.plugin.httpclient4.InternalHttpClientTransformer;
import com.netease.sentry.javaagent.collector.plugin.httpclient4.PoolingHttpClientConnectionManagerTransformer;
import com.netease.sentry.javaagent.collector.plugin.httpclient4.ResponseInputStreamTransformer;
import com.netease.sentry.javaagent.collector.plugin.kafka.FetcherTransformer;
import com.netease.sentry.javaagent.collector.plugin.kafka.KafkaProducerTransformer;
import com.netease.sentry.javaagent.collector.plugin.kafka.NodeTransformer;
import com.netease.sentry.javaagent.collector.plugin.kafka.SenderTransformer;
import com.netease.sentry.javaagent.collector.plugin.memcached.javaclient.MemCachedClientTransformer;
import com.netease.sentry.javaagent.collector.plugin.memcached.javaclient.SchoonerSockIOPoolTransformer;
import com.netease.sentry.javaagent.collector.plugin.memcached.javaclient.SockIOPoolTransformer;
import com.netease.sentry.javaagent.collector.plugin.memcached.xmemcached.XMemcachedTransformer;
import com.netease.sentry.javaagent.collector.plugin.method.MethodTransformer;
import com.netease.sentry.javaagent.collector.plugin.nkv.DefaultNkvClientTransformer;
import com.netease.sentry.javaagent.collector.plugin.nkv.ServerManagerTransformer;
import com.netease.sentry.javaagent.collector.plugin.nos.DefaultRequestTransformer;
import com.netease.sentry.javaagent.collector.plugin.nos.NOSObjectInputStreamTransformer;
import com.netease.sentry.javaagent.collector.plugin.nos.NOSObjectTransformer;
import com.netease.sentry.javaagent.collector.plugin.nos.NosClientTransformer;
import com.netease.sentry.javaagent.collector.plugin.nqs.NqsClientConsumerTransformer;
import com.netease.sentry.javaagent.collector.plugin.nqs.NqsClientProducerTransformer;
import com.netease.sentry.javaagent.collector.plugin.okhttp.ConnectInterceptorTransformer;
import com.netease.sentry.javaagent.collector.plugin.okhttp.OkHttpClientTransformer;
import com.netease.sentry.javaagent.collector.plugin.okhttp.RequestBuilderTransformer;
import com.netease.sentry.javaagent.collector.plugin.opconfig.OpConfigTransformer;
import com.netease.sentry.javaagent.collector.plugin.redis.BinaryJedisTransformer;
import com.netease.sentry.javaagent.collector.plugin.redis.JedisTransformer;
import com.netease.sentry.javaagent.collector.plugin.redis.lettuce.LettuceRedisTransformer;
import com.netease.sentry.javaagent.collector.plugin.sql.ddb.DdbConnectionTransformer;
import com.netease.sentry.javaagent.collector.plugin.sql.ddb.DdbDirectResultSetTransformer;
import com.netease.sentry.javaagent.collector.plugin.sql.ddb.DdbPreStatementTransformer;
import com.netease.sentry.javaagent.collector.plugin.sql.ddb.DdbStatementTransformer;
import com.netease.sentry.javaagent.collector.plugin.sql.mysql.ClientPrepareStatementTransformer;
import com.netease.sentry.javaagent.collector.plugin.sql.mysql.MysqlConnectionTransformer;
import com.netease.sentry.javaagent.collector.plugin.sql.mysql.PrepareStatementTransformer;
import com.netease.sentry.javaagent.collector.plugin.sql.mysql.StatementTransformer;
import com.netease.sentry.javaagent.collector.plugin.sql.oracle.OracleConnectionTransformer;
import com.netease.sentry.javaagent.collector.plugin.sql.oracle.OraclePreparedStatementTranformer;
import com.netease.sentry.javaagent.collector.plugin.sql.oracle.OracleStatementTransformer;
import com.netease.sentry.javaagent.collector.plugin.threadpool.ThreadPoolExecutorTransformer;
import com.netease.sentry.javaagent.collector.plugin.tomcat.TomcatStandardServiceTransformer;
import com.netease.sentry.javaagent.collector.plugin.tomcat.TomcatWebappLoaderTransformer;
import com.netease.sentry.javaagent.collector.plugin.url.Jetty6UrlInterceptorTransformer;
import com.netease.sentry.javaagent.collector.plugin.url.JettyUrlInterceptorTransformer;
import com.netease.sentry.javaagent.collector.plugin.url.ResinUrlInterceptorTransformer;
import com.netease.sentry.javaagent.collector.plugin.url.TomcatUrlInterceptorTransformer;
import com.netease.sentry.javaagent.collector.plugin.url.UndertowUrlInterceptorTransformer;
import com.netease.sentry.javaagent.collector.test.TestMethodTransformer;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransformerManager {
    private static Logger LOG = CollectorLogFactory.getLogger(TransformerManager.class);

    /**
     * Each ConfigManager switch is read only once, here. Flipping a switch afterwards neither adds
     * nor removes transformers. Every call creates its own CompoundTransformer and adds that
     * separate instance to the Instrumentation it is given.
     */
    public static void init(Instrumentation inst) {
        CompoundTransformer compoundTransformer = new CompoundTransformer();

        // The webapp-loader transformer depends on a switch, while the standard-service
        // transformer on the next line is registered on every run whatever the configuration says.
        if (ConfigManager.isUseStandardClassLoaderForSentryClassesInTomcat()) {
            compoundTransformer.register(new TomcatWebappLoaderTransformer());
        }
        compoundTransformer.register(new TomcatStandardServiceTransformer());
        // Each switch registers a group of transformers that together cover one library. Within a
        // group, named transformers go into the map and the others are appended to the list in the
        // order written here.
        if (ConfigManager.isLog4jExceptionEnable()) {
            compoundTransformer.register(new Log4jTransformer());
            compoundTransformer.register(new Log4j2Transformer());
        }
        if (ConfigManager.isCommonExceptionEnable()) {
            compoundTransformer.register(new CommonLogTransformer());
        }
        if(ConfigManager.isOkHttpEnabled()){
            compoundTransformer.register(new OkHttpClientTransformer());
            compoundTransformer.register(new ConnectInterceptorTransformer());
            compoundTransformer.register(new RequestBuilderTransformer());
        }
        if (ConfigManager.isSlf4jExceptionEnable()) {
            compoundTransformer.register(new Slf4jTransformer());
            compoundTransformer.register(new Slf4jLoggerFactoryTransformer());
            compoundTransformer.register(new Slf4jLog4jTransformer());
            compoundTransformer.register(new LogBackTransformer());
        }
        if (ConfigManager.isJavaMethodCollectorEnable()) {
            compoundTransformer.register(new MethodTransformer());
        }
        if (ConfigManager.isUrlByteCodeInterceptorEnable()) {
            compoundTransformer.register(new TomcatUrlInterceptorTransformer());
            compoundTransformer.register(new JettyUrlInterceptorTransformer());
            compoundTransformer.register(new Jetty6UrlInterceptorTransformer());
            compoundTransformer.register(new ResinUrlInterceptorTransformer());
            compoundTransformer.register(new UndertowUrlInterceptorTransformer());
        }
        if (ConfigManager.isDdbOn()) {
            compoundTransformer.register(new DdbDirectResultSetTransformer());
            compoundTransformer.register(new DdbConnectionTransformer());
            compoundTransformer.register(new DdbStatementTransformer());
            compoundTransformer.register(new DdbPreStatementTransformer());
        }
        if (ConfigManager.isMysqlInterceptorOn()) {
            compoundTransformer.register(new MysqlConnectionTransformer());
            compoundTransformer.register(new StatementTransformer());
            compoundTransformer.register(new PrepareStatementTransformer());
            compoundTransformer.register(new ClientPrepareStatementTransformer());
        }
        if (ConfigManager.isDubboConsumerEnable()) {
            compoundTransformer.register(new ConsumerContextFilterTransformer());
            compoundTransformer.register(new ReferenceCountExchangeClientForTrace());
            compoundTransformer.register(new MockClusterInvokerTransformerForTrace());
        }
        if (ConfigManager.isDubboProviderEnable()) {
            compoundTransformer.register(new EchoFilterTransformer());
        }
        // The registry transformers serve both Dubbo roles, so they are added once when either
        // switch is on. For example, consumer on and provider off still adds all five.
        if(ConfigManager.isDubboConsumerEnable()||ConfigManager.isDubboProviderEnable()){
            compoundTransformer.register(new FailbackRegistryTransformer());
            compoundTransformer.register(new DubboRegistryTransformer());
            compoundTransformer.register(new MulticastRegistryTransformer());
            compoundTransformer.register(new RedisRegistryTransformer());
            compoundTransformer.register(new ZookeeperRegistryTransformer());

        }

        if (ConfigManager.isHttpClient4Enable()) {
            compoundTransformer.register(new PoolingHttpClientConnectionManagerTransformer());
            compoundTransformer.register(new HttpResponseProxyTransformer());
            compoundTransformer.register(new InternalHttpClientTransformer());
            compoundTransformer.register(new HttpRequestTransformer());
            compoundTransformer.register(new AbstractHttpClientTransformer());
            compoundTransformer.register(new ResponseInputStreamTransformer());
            compoundTransformer.register(new ConnectionSocketFactoryTransformer());
            compoundTransformer.register(new HttpClient40_42SocketFactoryTransformer());
        }
        if (ConfigManager.isMemcachedClientEnable()) {
            compoundTransformer.register(new XMemcachedTransformer());
            compoundTransformer.register(new SchoonerSockIOPoolTransformer());
            compoundTransformer.register(new SockIOPoolTransformer());
            compoundTransformer.register(new MemCachedClientTransformer());
        }

        // test
        compoundTransformer.register(new TestMethodTransformer());

        if (ConfigManager.isRedisClientEnable()) {
            compoundTransformer.register(new JedisTransformer());
            compoundTransformer.register(new BinaryJedisTransformer());
        }

        if (ConfigManager.isConfigClientEnable()) {
            compoundTransformer.register(new OpConfigTransformer());
        }

        if (ConfigManager.isNkvEnable()) {
            compoundTransformer.register(new ServerManagerTransformer());
            compoundTransformer.register(new DefaultNkvClientTransformer());
        }

        if (ConfigManager.isNosEnable()) {
            compoundTransformer.register(new DefaultRequestTransformer());
            compoundTransformer.register(new NosClientTransformer());
            compoundTransformer.register(new NOSObjectInputStreamTransformer());
            compoundTransformer.register(new NOSObjectTransformer());
        }
        if (ConfigManager.isNqsEnable()) {
            compoundTransformer.register(new NqsClientConsumerTransformer());
            compoundTransformer.register(new NqsClientProducerTransformer());
        }
        if (ConfigManager.isHbaseEnable()) {
            compoundTransformer.register(new ClientScannerTransformer());
            compoundTransformer.register(new HtableTransformer());
            compoundTransformer.register(new RpcRetryingCallerTransformer());
        }
        if (ConfigManager.isKafkaEnable()) {
            compoundTransformer.register(new NodeTransformer());
            compoundTransformer.register(new SenderTransformer());
            compoundTransformer.register(new FetcherTransformer());
            compoundTransformer.register(new KafkaProducerTransformer());
        }
        if (ConfigManager.isOracleEnable()) {
            compoundTransformer.register(new OracleConnectionTransformer());
            compoundTransformer.register(new OraclePreparedStatementTranformer());
            compoundTransformer.register(new OracleStatementTransformer());
        }
        // Like TomcatStandardServiceTransformer and TestMethodTransformer, the thread-pool
        // transformer is registered with no configuration check.
        compoundTransformer.register(new ThreadPoolExecutorTransformer());

        // Hooks the compound transformer into the JVM. The true flag lets it run when classes are
        // retransformed as well as on first load. From here on, the JVM may call transform on
        // other threads while init keeps registering, and the concurrent collections allow that.
        inst.addTransformer(compoundTransformer, true);

        // These transformers are registered after the JVM hookup. They see only classes whose
        // loading or retransformation reaches transform after the register call, because lookups
        // read the collections at call time.
        if (ConfigManager.isLettuceClientEnable()) {
            //Lettuce
            compoundTransformer.register(new LettuceRedisTransformer());
        }

        if (ConfigManager.isElasticSearchEnable()) {
            ElasticSearchTransformerEntryPoint elasticSearchTransformerEntryPoint = new ElasticSearchTransformerEntryPoint();
            // The entry point supplies a ready set of NamedTransformers. Each one is registered
            // under all of its names, like any other named transformer.
            Set<NamedTransformer> namedTransformers = elasticSearchTransformerEntryPoint.getElasticSearchTransformers();
            for (NamedTransformer transformer : namedTransformers) {
                compoundTransformer.register(transformer);
            }
        }

    }

    /**
     * Dispatches each class load to at most one registered transformer. Named transformers are
     * found by exact class name, and the others are asked in registration order. Both collections
     * are concurrent, so register and transform can run on different threads without explicit
     * locking.
     */
    public static class CompoundTransformer implements ClassFileTransformer {
        /**
         * Keyed by the class name exactly as the JVM passes it to transform, which is the internal
         * slash form such as java/util/List. Names returned by getNames must use that form to ever
         * match. A later registration under the same name replaces the earlier transformer.
         */
        private Map<String, NamedTransformer> namedMap;
        /**
         * Order matters here: transform stops at the first entry whose classNameMatch returns
         * non-null.
         */
        private List<NoneNamedTransformer> noneNamedTransformers;

        public CompoundTransformer() {
            namedMap = new ConcurrentHashMap<String, NamedTransformer>();
            noneNamedTransformers = new CopyOnWriteArrayList<NoneNamedTransformer>();
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
            // A null name is returned untouched before any lookup, since ConcurrentHashMap.get
            // rejects a null key with a NullPointerException.
            if (className == null) {
                return classfileBuffer;
            }
            try {
                // An exact-name hit takes precedence. The list is never consulted for that class,
                // even if a list entry would also match it, and whatever the named transformer
                // returns is handed back as is.
                NamedTransformer namedTransformer = namedMap.get(className);
                if (namedTransformer != null) {
                    return namedTransformer.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
                }
                // first non-named transformer whose match result is non-null handles the class
                Object matchResult;
                for (NoneNamedTransformer tr : noneNamedTransformers) {
                    // The match result is an object produced by the transformer itself and passed
                    // back into its own transform call. This lets the rewrite use whatever
                    // classNameMatch worked out.
                    matchResult = tr.classNameMatch(className);
                    if (matchResult != null) {
                        return tr.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer, matchResult);
                    }
                }
            } catch (Throwable e) {
                // Any Throwable from a plugin, including an Error raised while rewriting bytecode,
                // is logged and the original bytes are returned. A failing plugin therefore leaves
                // the class loading as it would without the agent, and the exception does not
                // reach the JVM.
                LOG.log(Level.SEVERE, "failed to change byte code for class:" + className, e);
                return classfileBuffer;
            }
            // Reached when no transformer claims the class. Returning the input buffer unmodified
            // leaves the class as loaded.
            return classfileBuffer;
        }

        /**
         * Sorts a transformer by interface. NamedTransformer is checked first, so a transformer
         * implementing both interfaces is used only by name.
         */
        public void register(SentryBytecodeTransformer transfomer) {
            if (transfomer instanceof NamedTransformer) {
                NamedTransformer ntf = (NamedTransformer) transfomer;
                Set<String> names = ntf.getNames();
                // A transformer whose getNames returns null is stored under no name and is never
                // called. An empty set has the same effect.
                if (names != null) {
                    for (String name : names) {
                        // One transformer may cover several classes. It is stored once per name,
                        // with every entry pointing to the same instance.
                        namedMap.put(name, ntf);
                    }
                }
            } else if (transfomer instanceof NoneNamedTransformer) {
                // Appended at the end, so when several list transformers match a class, the one
                // registered earliest wins.
                noneNamedTransformers.add((NoneNamedTransformer) transfomer);
            } else {
                // Any other SentryBytecodeTransformer type is logged and dropped rather than
                // failing init, so the remaining registrations still go ahead.
                LOG.severe("transformer type must be NamedTransformer or NoneNamedTransformer:" + transfomer.getClass().getName());
            }
        }
    }
}
