/*
 * Stand-in for the NOS client's NOSObjectInputStream, which can't be had here: the content of an
 * object read. It declares no read or close of its own, as the agent's NOS transformer adds them.
 */
package com.netease.cloud.services.nos.model;

import java.io.FilterInputStream;
import java.io.InputStream;

public class NOSObjectInputStream extends FilterInputStream {

    public NOSObjectInputStream(InputStream in) {
        super(in);
    }
}
