/*
 * Tests MBCOTAUtility by first building a headless Arduino IDE environment in a temporary home,
 * using the stubs folder copied in as .arduino15. The tool is then run against mocked Editor and
 * Sketch objects, with the target package, platform and board set in the preferences. Before each
 * test, System.out and System.err are sent to one buffer, and each test gets its own build folder.
 * Assertions poll that buffer, because the uploader's output can arrive after run returns.
 */
package com.drasato.otatools;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.app.BaseNoGui;
import processing.app.Editor;
import processing.app.PreferencesData;
import processing.app.Sketch;

public class MBCOTAUtilityTest {
	static File home;
	final ByteArrayOutputStream output = new ByteArrayOutputStream();
	final PrintStream console = System.out;
	final Editor editor = mock(Editor.class);
	final Sketch sketch = mock(Sketch.class);
	File build;

	@BeforeClass
	public static void initIde() throws Exception {
		home = Files.createTempDirectory("home").toFile();
		// The copy must finish before the packages are initialised below, so waitFor blocks until
		// cp exits.
		new ProcessBuilder("cp", "-r", "stubs", home + "/.arduino15").inheritIO().start().waitFor();
		// This is set before the IDE is initialised so that code reading user.home afterwards
		// resolves paths under the temporary home.
		System.setProperty("user.home", home.getPath());
		File preferences = new File(home, "preferences.txt");
		Files.write(preferences.toPath(), ("sketchbook.path=" + home + "/Arduino\n").getBytes());
		PreferencesData.init(preferences);
		BaseNoGui.initPlatform();
		BaseNoGui.initPackages();
	}

	@Before
	public void openSketch() throws IOException {
		System.setOut(new PrintStream(output, true));
		// Error output goes to the same buffer so assertions see both streams.
		System.setErr(System.out);
		build = Files.createTempDirectory(home.toPath(), "build").toFile();
		when(editor.getSketch()).thenReturn(sketch);
		when(sketch.getName()).thenReturn("Blink");
		when(sketch.getBuildPath()).thenReturn(build);
	}

	@After
	public void restoreConsole() {
		System.setOut(console);
		System.setErr(console);
	}

	private void runTool(String packageName, String platform, String board) {
		PreferencesData.set("target_package", packageName);
		PreferencesData.set("target_platform", platform);
		PreferencesData.set("board", board);
		MBCOTAUtility tool = new MBCOTAUtility();
		tool.init(editor);
		tool.run();
	}

	private void runToolWithUploaderIn(File folder) {
		// The previous tool path is restored in finally, so later tests see the original value
		// even if run throws.
		String path = PreferencesData.get("runtime.tools.brikiota.path");
		PreferencesData.set("runtime.tools.brikiota.path", folder.getPath());
		try {
			runTool("arduino", "avr", "uno");
		} finally {
			PreferencesData.set("runtime.tools.brikiota.path", path);
		}
	}

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, and then fails with the whole captured
	 * output as the message.
	 */
	private void assertPrinted(String expected) throws InterruptedException {
		for (int i = 0; i < 100 && !output.toString().contains(expected); i++)
			Thread.sleep(100);
		assertTrue(output.toString(), output.toString().contains(expected));
	}

	@Test
	public void uploadsTheBuiltImageWithTheBoardsMcu() throws Exception {
		File image = new File(build, "Blink.ino.bin");
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		runTool("mbc", "mbc-wb", "samd21");
		// The expected line names the board's MCU, the image path and its size, here the three
		// bytes written above.
		assertPrinted("brikiOta: SAMD21 " + image + " 3 bytes");
		runTool("mbc", "mbc-wb", "esp32");
		assertPrinted("brikiOta: ESP32 " + image + " 3 bytes");
	}

	@Test
	public void otherBoardStartsTheUploaderWithNoArguments() throws Exception {
		runTool("arduino", "avr", "uno");
		assertPrinted("started with no board preset");
	}

	@Test
	public void uploaderErrorOutputBeyondThePipeBufferDoesNotHang() throws Exception {
		File uploader = new File(build, "brikiOta");
		// The script writes 100000 bytes to stderr, more than a typical pipe buffer holds. So
		// "done" appears only if the error stream is drained while the process runs.
		Files.write(uploader.toPath(), "#!/bin/sh\nhead -c 100000 /dev/zero >&2\necho done >&2\n".getBytes());
		uploader.setExecutable(true);
		runToolWithUploaderIn(build);
		assertPrinted("done");
	}

	@Test
	public void missingUploaderIsReportedInTheStatusBar() {
		// The build folder holds no brikiOta file here, so the tool path points at a folder
		// without the uploader.
		runToolWithUploaderIn(build);
		verify(editor).statusError("Error: brikiOta tool not found!");
	}

	@Test
	public void noBuiltImageGivesAnEmptyImageArgument() throws Exception {
		// No Blink.ino.bin is written, so the image lookup finds nothing.
		runTool("mbc", "mbc-wb", "samd21");
		assertPrinted("brikiOta: SAMD21: no image");
	}

	@Test
	public void unreadableBuildPathIsReportedAndGivesNoImage() throws Exception {
		IOException failure = new IOException("no build folder");
		// The build path lookup throws. The tool is expected to report the exception in the status
		// bar and still start the uploader without an image.
		when(sketch.getBuildPath()).thenThrow(failure);
		runTool("mbc", "mbc-wb", "esp32");
		verify(editor).statusError(failure);
		assertPrinted("brikiOta: ESP32: no image");
	}
}
