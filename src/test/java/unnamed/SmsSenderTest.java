package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The SIM-location on/off job: SmsSender sends a text message to sms://NUMBER. The sms:// handler
 * stand-in (stubs/src/org/microemu/cldc/sms/Connection.java, ahead of microemu-jsr-120 on the
 * class path) writes it to the -Dwma.outbox file.
 */
public class SmsSenderTest {

    @Test
    public void textGoesToTheNumber() throws Exception {
        File outbox = File.createTempFile("outbox", ".txt");
        outbox.delete();
        System.setProperty("wma.outbox", outbox.getPath());
        new SmsSender("+48600100200", "LBS START");
        for (int i = 0; i < 50 && !outbox.exists(); i++) {
            Thread.sleep(100);
        }
        assertEquals("sms://+48600100200\tLBS START\n",
                new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8));
        outbox.delete();
    }
}
