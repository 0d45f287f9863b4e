package com.cydatix;

import apistub.ApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Runs the web API stand-in on 127.0.0.1:443 for the tests of a class.
 */
public abstract class ApiTestBase extends AppTestBase {

    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
