/*
 * Instruments the Jedis client class the same way BinaryJedisTransformer instruments BinaryJedis.
 * Every constructor sets a per-instance connection id. Each public instance method whose name
 * Helper.isProhibbited allows is renamed to a private $sentryProxy method and replaced by a public
 * wrapper that reports to RedisCollector. Before rewriting anything, transform registers the redis
 * collector and passes it the Jedis jar version read from the protection domain. Calls from one
 * wrapped method into another on the same thread are reported once, through the per-thread marker
 * in RedisCollector.onStart.
 */
package com.netease.sentry.javaagent.collector.plugin.redis;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.NamedTransformer;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.plugin.method.ClassAndMethod;
import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.collector.util.Util;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtConstructor;
import com.netease.sentry.javaagent.thirdparty.javassist.CtField;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * redis Jedis 方法拦截
 *
 */
public class JedisTransformer implements NamedTransformer {
    private static Logger LOG = CollectorLogFactory.getLogger(JedisTransformer.class);   
    @Override
    public Set<String> getNames() {
        Set<String> set = new HashSet<String>();
        set.add("redis/clients/jedis/Jedis");
        return set;
    }

    /**
     * Holds the same name as the field literal that transform adds and the injected code reads.
     */
    public static String FIELD_CONNECTION_ID="sentry_connection_id";

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws Exception {
        LOG.info("into JedisTransformer transfomer,loader=" + loader);
        // Registration runs on every call of transform, before the class bytes are parsed.
        CollectorsToRegister.register(RedisCollector.instance.getCollectorName());

        String v = Util.getJarVersionFromProtectionDomain(protectionDomain);
        RedisCollector.setJedisVersion(v);
        ClassPool pool=ClassPool.getDefault();
        InputStream ins = new ByteArrayInputStream(classfileBuffer);
        CtClass cc = pool.makeClass(ins);
        CtField enameField = CtField.make("private int sentry_connection_id=-1;", cc);
        cc.addField(enameField);

        // The constructor code reads super.client, a field of BinaryJedis, so the parent class
        // must be resolvable in the pool before the constructors are compiled.
        JavassistUtil.addToClassPathIfNotExist("redis.clients.jedis.BinaryJedis", loader);

        // instrument all constructor to record register a connection id
        CtConstructor[] constructors=cc.getConstructors();
        for(CtConstructor cn:constructors){
            // Uses the same once-only guard as BinaryJedisTransformer: the first constructor to
            // finish sets the id, and any delegating constructor keeps it. Access through super
            // reaches the client field inherited from BinaryJedis.
            String s="{if(this.sentry_connection_id<0){this.sentry_connection_id="
        +Helper.class.getName()+".registerConnectionResource(super.client.getHost(),super.client.getPort());}}";
            cn.insertAfter(s);
            LOG.info("insert constructor sucessfully:"+cn.toString());
        }

        // These are captured before wrappers are added, so the copies made below are not visited
        // again.
        CtMethod[] methods = cc.getDeclaredMethods();
        Set<String> interceptorMethodNames = new HashSet<String>();
        // Filtering goes through Helper.isProhibbited, so every overload of a prohibited name, and
        // every method named sentinel… or cluster…, stays unwrapped.
        for(CtMethod method:methods){
            if(!Helper.isProhibbited(method.getName())){
                interceptorMethodNames.add(method.getName());
            }
        }

        for(CtMethod method:methods) {
            String methodName = method.getName();
            if (interceptorMethodNames.contains(methodName)) {
                addSingleCallInterceptor(method, loader, cc, methodName);
            }
        }
        LOG.info("end JedisTransformer transfomer");
        return JavassistUtil.defrostAndToBytes(cc,true);
    }

    /**
     * Wraps one method only if it is public, non-static, non-abstract and non-native. It gets an
     * action id for commandName, renames the original to a private proxy, and compiles a public
     * wrapper that keeps the original signature.
     */
    private void addSingleCallInterceptor(CtMethod originMethod, ClassLoader loader, CtClass clazz, String commandName) throws CannotCompileException, NotFoundException, ClassNotFoundException {
        int mod=originMethod.getModifiers();
        if (Modifier.isAbstract(mod) || Modifier.isNative(mod)) return;

        if (!Modifier.isPublic(mod)) {
            return;
        }
        if (Modifier.isStatic(mod)) {
            return;
        }

        // A negative id means the action map is full. The method is then left as it was, so no
        // call is reported under an invalid id.
        int actionId=Helper.REDIS_ACTION_MAP.registerResource(commandName);
        if(actionId<0){
            LOG.severe("REDIS_ACTION_MAP resources is not enough!");
            return;
        }

        String methodName = originMethod.getName();
        JavassistUtil.MethodInfor methodInfo=JavassistUtil.getMethdParameterInfo(originMethod.getSignature());
        // The pool must see every parameter and return class before the wrapper body that calls
        // the proxy can compile.
        for(String classname:methodInfo.getParamClassList()){
            JavassistUtil.addToClassPathIfNotExist(classname,loader);
        }
        if(methodInfo.getReturnClassString()!=null){
            JavassistUtil.addToClassPathIfNotExist(methodInfo.getReturnClassString(),loader);
        }
        String fullName = methodName + methodInfo.getTrimedMethodSiganiture();
        ClassAndMethod cam = new ClassAndMethod(clazz.getName(), fullName);
        // The copy is made before the rename so that it carries the original public name and
        // signature; its body is replaced below.
        CtMethod newMethod = CtNewMethod.copy(originMethod, clazz, null);

        String newMethodName = originMethod.getName() + "$sentryProxy";
        originMethod.setName(newMethodName);
        // On flag bits, public (1) is removed and private (2) is added. For example, public
        // synchronized (0x21) becomes 0x22, which is private synchronized.
        int newModifier = originMethod.getModifiers();
        if (Modifier.isPublic(originMethod.getModifiers())) {
            // add private modifier and remove public modifier
            newModifier = originMethod.getModifiers() - Modifier.PUBLIC + Modifier.PRIVATE;
        }
        originMethod.setModifiers(newModifier);
        String collectorName = RedisCollector.class.getName();

        StringBuilder body = new StringBuilder();
        body.append("{ ");
        // insert collection code
        String statsName = RedisStats.class.getName();
        body.append(statsName + " stats=");
        // $0.sentry_connection_id is the receiving instance's id. A null stats turns off both the
        // catch-side and the finally-side reporting.
        body.append(collectorName + ".onStart(" + actionId + ",$0.sentry_connection_id);");
        // ifhit is false when the proxy throws. It is true after void and numeric returns, equals
        // the result for boolean returns, and is true for object returns only when they are
        // non-null.
        body.append(" boolean ifhit=false;");
        body.append("long startTime=System.nanoTime();");
        body.append("try{");

        // origin method call proxy, returning its result when it has one
        if (originMethod.getReturnType() == CtClass.voidType) {
            // $$ forwards every argument of the wrapper to the renamed method.
            body.append(newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else if (originMethod.getReturnType() == CtClass.intType) {
            body.append(" int result = " + newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else if (originMethod.getReturnType() == CtClass.booleanType) {
            body.append(" boolean result = " + newMethodName + "($$);");
            body.append(" ifhit=result;");
        } else if (originMethod.getReturnType() == CtClass.byteType) {
            body.append(" byte result  = " + newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else if (originMethod.getReturnType() == CtClass.charType) {
            body.append(" char result = " + newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else if (originMethod.getReturnType() == CtClass.doubleType) {
            body.append(" double result = " + newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else if (originMethod.getReturnType() == CtClass.floatType) {
            body.append(" float result = " + newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else if (originMethod.getReturnType() == CtClass.longType) {
            body.append(" long result = " + newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else if (originMethod.getReturnType() == CtClass.shortType) {
            body.append(" short result = " + newMethodName + "($$);");
            body.append(" ifhit=true;");
        } else {
            body.append(" Object result = " + newMethodName + "($$);");
            body.append(" if(result!=null){ifhit=true;}");
        }

        if (originMethod.getReturnType() != CtClass.voidType) {
            body.append("return result;");
        }
        body.append("}");

        // The failure is reported, then rethrown unchanged, so callers still see it.
        body.append("catch(Throwable t){if(stats!=null){" + collectorName
                + ".onThrowable(t,stats);} throw t;}");
        // This runs on every exit path. onFinally measures elapsed nanoseconds from startTime and
        // clears the thread's in-call marker.
        body.append("finally{if(stats!=null){"+collectorName+".onFinally(startTime,stats,ifhit);}"
        		+ "}");
        body.append("}");

        newMethod.setBody(body.toString());

        // Annotations end up on the public wrapper and are removed from the private proxy, so
        // readers of annotations see them on the method callers use.
        JavassistUtil.copyMethodAnnotationdAttributes(originMethod.getMethodInfo(), newMethod.getMethodInfo());
        JavassistUtil.removeAnnotationAttribute(originMethod.getMethodInfo());

        clazz.addMethod(newMethod);

        LOG.info("Interceptor added for  :" + cam.getClassName() + "." + cam.getMethodName());
    }
}
