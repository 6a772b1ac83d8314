/*
 * Checks that App.main prints the greeting. System.out points at a memory buffer while main runs,
 * and the test compares the trimmed buffer text.
 */
package com.galralia.common.error;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppTest {

    @Test
    public void mainPrintsGreeting() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            App.main(new String[] {"ignored"});
        } finally {
            // Restored in finally so that a throwing main does not leave later tests writing into
            // the buffer.
            System.setOut(out);
        }
        assertEquals("Hello World!", buffer.toString().trim());
    }
}
