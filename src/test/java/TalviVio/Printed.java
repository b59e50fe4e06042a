package TalviVio;

import ij.Macro;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs plug-ins the way ImageJ does for a macro, and collects what they print. */
class Printed {

    /** With no ImageJ window, IJ.error and IJ.showMessage print their message: this collects it. */
    static String by(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /** ImageJ's dialogs read macro options only on a thread named "Run$_…". */
    static void withOptions(String options, Runnable action) {
        Thread thread = new Thread(action, "Run$_test");
        Macro.setOptions(thread, options);
        thread.start();
        try {
            thread.join(20000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (thread.isAlive())
            throw new AssertionError("the plug-in did not finish: a dialog is waiting");
    }
}
