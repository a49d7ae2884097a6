package com.calnozo.jifrac;

import static com.calnozo.jifrac.host.HostDriver.*;
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The README's start command, run on the packaged suite jar: the host's own MIDlet class loader
 * loads JiFrac from the jar, which takes the media stand-in (before MicroEmulator's Manager on the
 * classpath) for its effect players, and startApp runs.
 */
public class SuiteStartIT {

    @Test
    public void theHostCreatesJiFracFromTheSuiteJarAndStartsIt() throws Exception {
        // The path is relative, so this test runs from the part's own folder.
        final MIDlet midlet = start(new String[] {"target/jifrac-002.jar"});
        // JiFrac here comes from the host's class loader, not the test's. So the names are
        // compared, and the fields are read by reflection instead of through casts.
        assertEquals(JiFrac.class.getName(), midlet.getClass().getName());
        assertEquals(Boolean.TRUE, field(field(midlet, "sound"), "volumeControlSupported"));
        await("startApp opens the display", new Condition() {
            public boolean holds() throws Exception {
                return field(field(midlet, "canvas"), "display") != null;
            }
        });
    }
}
