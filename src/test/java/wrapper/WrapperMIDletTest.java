package wrapper;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
public class WrapperMIDletTest {

    static volatile boolean started;

    public static class Probe implements Wrapped {
        public void startApp() {
            started = WrapperMIDlet.getInstance().handleGetAppProperty("Wrapped-Class") != null;
        }

        public void pauseApp() {
        }

        public void destroyApp(boolean unconditional) {
        }
    }

    @Test
    public void startsTheClassTheJadNames() throws Exception {
        File jad = File.createTempFile("probe", ".jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Probe\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Probe, , wrapper.WrapperMIDlet\nWrapped-Class: wrapper.WrapperMIDletTest$Probe\n");
        out.close();
        Host.start(jad.getPath());
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return started;
            }
        }));
    }
}
