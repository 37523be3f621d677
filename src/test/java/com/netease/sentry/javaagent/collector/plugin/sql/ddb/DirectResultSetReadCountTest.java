/*
 * Builds an empty DirectResultSet class in a javassist pool that resolves classes through a given
 * loader. DdbDirectResultSetTransformer then adds getReadCount to it. With a Connector/J 8 jar in
 * the loader, the added method refers to the 8.x result set class. With no driver in the loader,
 * an UnsupportedOperationException is thrown. DdbHelper.dbName is also checked to join every
 * address.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.ddb;

import com.netease.sentry.javaagent.collector.datamodel.KvPair;
import com.netease.sentry.javaagent.thirdparty.javassist.ClassPool;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtField;
import com.netease.sentry.javaagent.thirdparty.javassist.LoaderClassPath;
import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * getReadCount, added to the DDB client's DirectResultSet, reads the row count of the MySQL
 * result set of whichever Connector/J line the client's loader has.
 */
public class DirectResultSetReadCountTest {

    private static CtClass directResultSet(ClassLoader driverLoader) throws Exception {
        // The pool sees the system class path plus the given loader, so driver classes are found
        // only when that loader has them.
        ClassPool pool = new ClassPool(true);
        pool.appendClassPath(new LoaderClassPath(driverLoader));
        CtClass cls = pool.makeClass("com.netease.backend.db.DirectResultSet");
        // Before the transformer runs, the class has just one ResultSet field, rs, and no methods.
        cls.addField(CtField.make("java.sql.ResultSet rs;", cls));
        return cls;
    }

    @Test
    public void readCountUsesTheResultSetOfConnectorJ8OrFailsWithoutADriver() throws Exception {
        // The parent of the test's loader is the no-driver case that the second half of the test
        // relies on.
        ClassLoader noDriver = DirectResultSetReadCountTest.class.getClassLoader().getParent();
        // The path is relative to the working directory, so the jar must already be built where
        // the assertion expects it.
        File jar = new File("../itlibs/mysql8/target/libs/mysql-connector-j-8.0.33.jar");
        assertTrue("library set itlibs/mysql8 is built before the agent", jar.isFile());
        // With noDriver as parent, only the jar can supply MySQL classes.
        ClassLoader connectorJ8 = new URLClassLoader(new URL[]{jar.toURI().toURL()}, noDriver);

        CtClass cls = directResultSet(connectorJ8);
        DdbDirectResultSetTransformer.makeGetReadCountMethod(cls, connectorJ8);
        assertTrue(cls.getRefClasses().contains("com.mysql.cj.jdbc.result.ResultSetImpl"));

        try {
            // Reaching fail means the transformer produced a method with no driver to read from.
            DdbDirectResultSetTransformer.makeGetReadCountMethod(directResultSet(noDriver), noDriver);
            fail("no MySQL driver to read counts from");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void theConnectionTargetNamesEveryAddress() {
        assertEquals("ddb://h1:8888;ddb://h2:9999",
                DdbHelper.dbName(Arrays.asList(new KvPair("h1", "8888"), new KvPair("h2", "9999"))));
    }
}
