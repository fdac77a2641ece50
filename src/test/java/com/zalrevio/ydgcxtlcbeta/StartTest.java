package com.zalrevio.ydgcxtlcbeta;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrevio.core.MApplication;
import com.zalrevio.ydgcxt.util.WWWUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: the application and MainActivity come up, every plug-in of config.xml loads and the calls of a
 * calls file (default: the README's sample, or -Dcalls=FILE) are answered through the bridge.
 * Each line of the calls file: SERVICE ACTION JSON-ARGS; every answer is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsAndAnswersTheCallsFile() throws Exception {
        BridgeTestSupport app = new BridgeTestSupport();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MApplication);
        assertTrue(new File(WWWUtil.RELEASE_WWW_PATH, "index.html").exists());

        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/xml/config.xml")), "UTF-8");
        for (String part : xml.split("<feature name=\"")) {
            if (part.startsWith("<")) {
                continue;
            }
            String service = part.substring(0, part.indexOf('"'));
            assertNotNull(service, app.appView.getPluginManager().getPlugin(service));
        }

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.sample.txt")))) {
            String[] parts = line.trim().split(" ", 3);
            if (parts.length == 3 && !line.startsWith("#")) {
                System.out.println("> " + line);
                app.exec(parts[0], parts[1], parts[2]);
            }
        }
        int answered = 0;
        long end = System.currentTimeMillis() + Long.getLong("wait", 5000);
        do {
            for (BridgeTestSupport.Answer a : app.takeAll()) {
                System.out.println("< " + a);
                answered++;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        assertTrue(answered > 0);
    }
}
