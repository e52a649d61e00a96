/*
 * Sends licence requests to LicenseCommand and reads the last license answer frame. The check test
 * expects the server to be reachable but to refuse the key. Its answer must echo processId and
 * carry a buy url built from PREMIUM_URL, version, email and language, while the stored licence
 * stays REGULAR. The url test checks the pro, premium, verify, return, guide and pay addresses and
 * the pay seller, all pointing at localhost.
 */
package com.ralrino.terminal.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrino.Constant;
import com.ralrino.Settings;
import com.ralrino.entities.LicenseType;
import com.ralrino.terminal.Frames;

import java.io.StringWriter;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Runs against the app's server stand-in (stubs/env.sh), which refuses every licence.
 */
public class LicenseCommandTest {

    private final LicenseCommand command = new LicenseCommand(null);

    private JSONObject send(String request) throws Exception {
        StringWriter answers = Frames.install();
        command.process(new Request(new JSONObject(request)));
        return Frames.last(answers, Command.LICENSE_ANSWER);
    }

    @Test
    public void checkIsRefusedAndAnswersTheBuyUrl() throws Exception {
        // isValid:true in the request does not make the answer valid; the server's verdict decides
        // it.
        JSONObject answer = send("{action:'check',email:'a@b.c',key:'KEY-1',firstName:'A',lastName:'B',"
                + "isValid:true,language:'en',processId:7}");

        assertTrue(answer.getBoolean("isConnected"));
        assertFalse(answer.getBoolean("isValid"));
        assertFalse(answer.has("error"));
        assertEquals(7, answer.getInt("processId"));
        // The url is compared whole, so the order of the parameters and download=false both
        // matter.
        assertEquals(Constant.PREMIUM_URL + "?dialog=buy&email=a@b.c&version=" + Constant.APP_VERSION
                + "&download=false&language=en", answer.getString("url"));
        // A refused check leaves the licence in Settings at REGULAR.
        assertEquals(LicenseType.REGULAR, Settings.getLicense());
    }

    @Test
    public void urlAnswersTheManifestsAddresses() throws Exception {
        JSONObject answer = send("{action:'url',email:'a@b.c',language:'en'}");

        // Only prefixes and fragments are checked, so the version and other query values are not
        // fixed by this test.
        assertTrue(answer.getString("proUrl").startsWith("http://localhost/call-recorder/pro?dialog=buy&version="));
        assertTrue(answer.getString("premiumUrl").startsWith("http://localhost/call-recorder/premium?dialog=buy"));
        assertTrue(answer.getString("verifyUrl").contains("dialog=verify&version="));
        assertTrue(answer.getString("proReturnUrl").contains("dialog=congratulation&download=false&email=a@b.c"));
        assertTrue(answer.getString("guideUrl").startsWith("http://localhost/call-recorder/guide?version="));
        assertTrue(answer.getString("payUrl").startsWith("http://localhost/call-recorder/pay?t="));
        assertEquals("seller@localhost", answer.getString("paySeller"));
    }
}
