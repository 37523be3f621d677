/*
 * Runs RestHighLevelClientTransformer on the bytes of RestHighLevelClient's own class file under
 * different ConfigManager settings. It then scans the transformed bytecode for the read flag and
 * index position each method passes to setCustomProperties. transform initializes the settings
 * before transforming, so each result reflects the properties given. The @After restores empty
 * settings for later tests.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch.transformer;

import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.thirdparty.javassist.bytecode.ClassFile;
import com.netease.sentry.javaagent.thirdparty.javassist.bytecode.CodeIterator;
import com.netease.sentry.javaagent.thirdparty.javassist.bytecode.MethodInfo;
import com.netease.sentry.javaagent.thirdparty.javassist.bytecode.Opcode;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

public class RestHighLevelClientTransformerTest {

    @After
    public void defaults() {
        ConfigManager.init(null, new Properties(), null, null);
    }

    @Test
    public void readRulesComeBeforeWriteRulesAndSettingsBeforeDefaults() throws Exception {
        // Default rules: search, get, exists and count are reads at position 1; update and delete
        // are writes at 1; index and getLowLevelClient get no call.
        ClassFile plain = transform(new Properties());
        assertEquals("[read 1]", calls(plain, "search").toString());
        assertEquals("[read 1]", calls(plain, "get").toString());
        assertEquals("[read 1]", calls(plain, "exists").toString());
        assertEquals("[read 1]", calls(plain, "count").toString());
        assertEquals("[write 1]", calls(plain, "update").toString());
        assertEquals("[write 1]", calls(plain, "delete").toString());
        assertEquals("[]", calls(plain, "index").toString());
        assertEquals("[]", calls(plain, "getLowLevelClient").toString());

        Properties props = new Properties();
        // The added read rule gives delete "read 2", over the default write rule. deleteAsync is
        // not a whole match for "delete", so it keeps the default "write 1". indexAsync matches
        // the added write rule. search also matches an added write rule, but the default read rule
        // wins, so it stays "read 1".
        props.setProperty("addReadMethods", "delete=index[2]");
        props.setProperty("addWriteMethods", "index(async)?=index[1],.*?search.*?=index[3]");
        ClassFile set = transform(props);
        assertEquals("[read 2]", calls(set, "delete").toString());
        assertEquals("[write 1]", calls(set, "deleteAsync").toString());
        assertEquals("[write 1]", calls(set, "indexAsync").toString());
        assertEquals("[read 1]", calls(set, "search").toString());
    }

    private static ClassFile transform(Properties props) throws Exception {
        ConfigManager.init(null, props, null, null);
        byte[] bytes;
        // The class file is read as a resource beside the class. The loop ends when read returns 0
        // or -1.
        try (InputStream in = RestHighLevelClient.class.getResourceAsStream("RestHighLevelClient.class")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            bytes = out.toByteArray();
        }
        // The null argument is the class being redefined.
        bytes = new RestHighLevelClientTransformer().transform(RestHighLevelClient.class.getClassLoader(),
                "org/elasticsearch/client/RestHighLevelClient", null, RestHighLevelClient.class.getProtectionDomain(), bytes);
        return new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    /**
     * "read n" / "write n" for each setCustomProperties(request, isRead, n) in the methods of
     * that name.
     */
    private static Set<String> calls(ClassFile cf, String name) throws Exception {
        // The TreeSet drops duplicates and sorts, so toString gives a fixed text such as "[read
        // 1]".
        Set<String> found = new TreeSet<>();
        for (MethodInfo m : cf.getMethods()) {
            if (!m.getName().equals(name) || m.getCodeAttribute() == null) {
                continue;
            }
            CodeIterator it = m.getCodeAttribute().iterator();
            // before and last hold the offsets of the two instructions just ahead of the current
            // one.
            int before = -1;
            int last = -1;
            while (it.hasNext()) {
                int i = it.next();
                if (it.byteAt(i) == Opcode.INVOKESTATIC
                        && "setCustomProperties".equals(cf.getConstPool().getMethodrefName(it.u16bitAt(i + 1)))) {
                    // The instruction just before the call pushes the position, either as a BIPUSH
                    // operand or as ICONST_n minus ICONST_0 (ICONST_2 gives 2). The one before
                    // that pushes the flag, where ICONST_1 means read. So ICONST_1, ICONST_1,
                    // INVOKESTATIC yields "read 1".
                    int pos = it.byteAt(last) == Opcode.BIPUSH ? it.byteAt(last + 1) : it.byteAt(last) - Opcode.ICONST_0;
                    found.add((it.byteAt(before) == Opcode.ICONST_1 ? "read " : "write ") + pos);
                }
                before = last;
                last = i;
            }
        }
        return found;
    }
}
