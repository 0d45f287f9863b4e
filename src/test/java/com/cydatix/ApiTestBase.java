package com.cydatix;

import apistub.ApiServer;

import com.cydatix.db.entity.Account;
import com.cydatix.db.entity.Person;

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

    /** Stores ann of grace as the active person, holding a token the server issued. */
    protected Person storeSignedInPerson(Account grace) throws Exception {
        Person ann = storePerson(grace, "ann", true, 3600000);
        ann.setAuthToken(server.authenticate("grace", "ann", "pass-ann-1", false).getJSONObject("auth").getString("token"));
        db(() -> {
            app.getRepository().getPersonDao().update(ann);
            return null;
        });
        return ann;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
