package com.calnozo.jifrac;

import static com.calnozo.jifrac.host.HostDriver.*;
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The README's start command, run on the packaged suite jar: the host's own MIDlet class loader
 * loads JiFrac from the jar, finds the Nokia stand-ins on the classpath, and startApp runs.
 */
public class SuiteStartIT {

    @Test
    public void theHostCreatesJiFracFromTheSuiteJarAndStartsIt() throws Exception {
        // The relaxed loader loads JiFrac from the jar, a class apart from the test's JiFrac, so
        // names are compared and fields read reflectively. The await allows for startApp finishing
        // after start returns.
        final MIDlet midlet = start(new String[] {"--appclassloader", "relaxed", "--resizableDevice",
                                                  "96", "65", "target/jifrac-001.jar"});
        assertEquals(JiFrac.class.getName(), midlet.getClass().getName());
        await("startApp opens the display", new Condition() {
            public boolean holds() throws Exception {
                return field(field(midlet, "canvas"), "display") != null;
            }
        });
    }
}
