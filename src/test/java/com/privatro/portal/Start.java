package com.privatro.portal;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import com.privatro.legacy.OldVault;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (see README), not a test: opens the app, runs the steps in the file that
 * -Dstart.steps names, one a line, prints the screen after each and writes it as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class Start {
    @Test public void run() throws Exception {
        File out = new File(System.getProperty("start.out", "target/screens")); out.mkdirs();
        String steps = System.getProperty("start.steps", "");
        // An unset or empty start.steps gives no steps, so only screen-0 is written.
        List<String> lines = steps.isEmpty() ? List.of() : Files.readAllLines(new File(steps).toPath());
        Suite.start(); AppDriver.screenLock(true);
        AppDriver app = AppDriver.launch(); show(app, out, 0, "open");
        for (int i = 0; i < lines.size(); i++) {
            // Splits at the first colon only: type:Note=a:b gives verb type and rest Note=a:b, and
            // a line with no colon is a bare verb with an empty rest.
            String step = lines.get(i); int colon = step.indexOf(':'); String verb = colon < 0 ? step : step.substring(0, colon), rest = colon < 0 ? "" : step.substring(colon + 1);
            try {
                switch (verb) {
                    case "tap" -> app.tap(rest);
                    case "type" -> app.type(rest.substring(0, rest.indexOf('=')), rest.substring(rest.indexOf('=') + 1));
                    case "back" -> app.back();
                    case "ok" -> app.answer(true, rest.isEmpty() ? null : new File(rest));
                    case "cancel" -> app.answer(false, null);
                    case "allow", "deny" -> app.permission(verb.equals("allow"));
                    // restart returns a new driver; reassigning app keeps the later steps and
                    // screens on the restarted app.
                    case "restart" -> app = app.restart();
                    case "suite" -> Suite.connect(!rest.equals("stop"));
                    case "screenlock" -> AppDriver.screenLock(!rest.equals("off"));
                    case "oldvault" -> OldVault.write(app.activity(), new File(rest));
                    default -> throw new IllegalArgumentException("Unknown step " + step);
                }
            } catch (Exception e) { System.out.println("step failed: " + e.getMessage()); }
            // Numbered from 1 so screen-0 stays the opening screen; the third line writes
            // screen-3.png, whether it failed or not.
            show(app, out, i + 1, step);
        }
        Suite.stop();
    }

    private static void show(AppDriver app, File out, int index, String step) throws Exception {
        File png = new File(out, "screen-" + index + ".png"); app.png(png);
        System.out.println("== " + step + " (" + png.getPath() + ")");
        for (String text : app.texts()) System.out.println("  " + text);
    }
}
