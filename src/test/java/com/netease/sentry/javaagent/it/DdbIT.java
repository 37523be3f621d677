package com.netease.sentry.javaagent.it;

import com.netease.sentry.javaagent.it.apps.DdbApp;
import org.junit.Test;

/**
 * SqlApp's statements through the DDB client stand-in (over Connector/J 5.1 against the local
 * MariaDB): the nssDdbCollector rows the master receives.
 */
public class DdbIT {

    @Test
    public void ddbClient() throws Exception {
        try (AgentRun run = new AgentRun("ddb", 2)) {
            run.libs("ddb").start(DdbApp.class, "127.0.0.1", "3306", "sentry_it", "sentry", "sentry", "it_ddb", "90");
            MysqlIT.checkRows(run, "nssDdbCollector", "it_ddb", "ddb://127.0.0.1:3306",
                    "com.mysql.jdbc.exceptions.jdbc4.MySQLSyntaxErrorException", "1.0.0");
        }
    }
}
