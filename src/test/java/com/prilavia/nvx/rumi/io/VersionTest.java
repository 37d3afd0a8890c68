/*
 * Runs Version.main with standard output captured, and checks the plain version line, the build
 * lines for -FORBUILD and the failures on other arguments.
 */
package com.prilavia.nvx.rumi.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			Version.main(args);
		} finally {
			// Restored even when main throws, as it does in the assertThrows cases.
			System.setOut(out);
		}
		// Line separators become \n so the expected strings hold on any platform.
		return bytes.toString().replace(System.lineSeparator(), "\n");
	}

	@Test
	void printsTheVersionOrTheBuildLines() {
		assertEquals("nvx-rumi-io v4.0 (build 460)\n", run());
		assertEquals("build.version=4.0.460\nbuild.releaseversion=4.0\n", run("-FORBUILD"));
		assertThrows(RuntimeException.class, () -> run("-forbuild", "x"));
		assertThrows(RuntimeException.class, () -> run("-other"));
	}
}
