/*
 * Adds an IDE tool menu entry that finds the brikiOta executable and starts it without blocking
 * the editor. When the target platform is mbc-wb or mbc-wb_secure, the board name is mapped to
 * SAMD21 or ESP32 and the compiled sketch binary is looked up in the build folder; both are passed
 * to the tool. Otherwise the tool gets no arguments. The launch runs on a new thread, whose two
 * reader threads copy the child's stdout and stderr to the IDE console. init must have set the
 * editor before run is called.
 */
package com.drasato.otatools;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.codec.digest.DigestUtils;

import processing.app.BaseNoGui;
import processing.app.Editor;
import processing.app.PreferencesData;
import processing.app.Sketch;
import processing.app.debug.TargetPlatform;
import processing.app.helpers.FileUtils;
import processing.app.helpers.ProcessUtils;
import processing.app.tools.Tool;

public class MBCOTAUtility implements Tool {
	Editor editor;

	public void init(Editor editor) {
		this.editor = editor;
	}

	public String getMenuTitle() {
		return "MBC OTA Utility";
	}

	/**
	 * Returns the child's exit code, or -1 if starting or waiting on it throws; output is copied
	 * one character at a time.
	 */
	private int listenOnProcess(String[] arguments) {

		try {
			final Process process = ProcessUtils.exec(arguments);

			Thread thread = new Thread() {
				public void run() {
					try {
						InputStreamReader reader = new InputStreamReader(
								process.getInputStream());
						int c;
						while ((c = reader.read()) != -1)
							System.out.print((char) c);
						reader.close();

					} catch (Exception e) {
					}
				}
			};
			// stderr is read on its own thread, so a full stderr pipe cannot block the tool.
			Thread errorThread = new Thread() {
				public void run() {
					try {
						InputStreamReader reader = new InputStreamReader(process.getErrorStream());
						int c;
						while ((c = reader.read()) != -1)
							System.err.print((char) c);
						reader.close();

					} catch (Exception e) {
					}
				}
			};
			thread.start();
			errorThread.start();

			int res = process.waitFor();

			// Waits until the reader threads have printed all output before returning.
			thread.join();
			errorThread.join();

			return res;

		} catch (Exception e) {

		}
		return -1;
	}

	/**
	 * Keeps the caller's thread free while the tool runs; the exit code from listenOnProcess is
	 * discarded.
	 */
	private void sysExec(final String[] arguments) {
		Thread thread = new Thread() {
			public void run() {
				try {
					listenOnProcess(arguments);
				} catch (Exception e) {

				}
			}
		};
		thread.start();
	}

	/**
	 * Tries up to three sources, each only when the previous one threw something other than
	 * IOException: Sketch.getBuildPath, then a temp folder named from the MD5 of the main file
	 * path, then BaseNoGui.getBuildFolder looked up by reflection. An IOException in the first two
	 * steps is shown in the status bar and yields "".
	 */
	private String getBuildFolderPath(Sketch sketch) {
		try {
			return sketch.getBuildPath().getAbsolutePath();
		} catch (IOException ioException) {
			editor.statusError(ioException);
		} catch (Exception exception) {
			try {
				File buildFolder = FileUtils.createTempFolder("build",
						DigestUtils.md5Hex(sketch.getMainFilePath()) + ".tmp");
				return buildFolder.getAbsolutePath();
			} catch (IOException e) {
				editor.statusError(e);
				return "";
			} catch (Exception e) {
				try {
					File buildFolder = (File) BaseNoGui.class.getMethod("getBuildFolder").invoke(null);
					return buildFolder.getAbsolutePath();
				} catch (SecurityException ex) {
					editor.statusError(ex);
					return "";
				} catch (IllegalAccessException ex) {
					editor.statusError(ex);
					return "";
				} catch (InvocationTargetException ex) {
					editor.statusError(ex);
					return "";
				} catch (NoSuchMethodException ex) {
					editor.statusError(ex);
					return "";
				}
			}
		}
		return "";
	}

	private void createAndUpload() {
		String mcu = null;
		String imagePath = null;
		TargetPlatform platform = BaseNoGui.getTargetPlatform();
		if (PreferencesData.get("target_platform").contentEquals("mbc-wb") ||
				PreferencesData.get("target_platform").contentEquals("mbc-wb_secure")) {
			mcu = BaseNoGui.getBoardPreferences().get("name");
			// A board name containing "ESP32" becomes "ESP32"; a name with neither marker gives
			// null, so the tool is launched with no arguments.
			if (mcu.indexOf("SAMD21") >= 0) {
				mcu = "SAMD21";
			} else if (mcu.indexOf("ESP32") >= 0) {
				mcu = "ESP32";
			} else {
				mcu = null;
			}
			String sketchName = editor.getSketch().getName() + ".ino";
			imagePath = getBuildFolderPath(editor.getSketch()) + "/" + sketchName + ".bin";
			File imageFile = new File(imagePath);
			// A missing binary, such as an uncompiled sketch, leaves an empty path that is still
			// passed as the third argument.
			if (!imageFile.exists() || !imageFile.isFile()) {
				imagePath = "";
			}
		}

		String toolExtension = "";
		if (PreferencesData.get("runtime.os").contentEquals("windows")) {
			toolExtension = ".exe";
		}
		// On macOS the name becomes brikiOta.app/Contents/MacOS/brikiOta, the executable inside
		// the app bundle; other systems use plain brikiOta.
		if (PreferencesData.get("runtime.os").contentEquals("macosx")) {
			toolExtension = ".app/Contents/MacOS/brikiOta";
		}

		// First try to find the brikiOta tool in the platform's tools folder
		String otaCmd = "brikiOta" + toolExtension;
		File metecaota = new File(platform.getFolder() + "/tools/", otaCmd);
		if (!metecaota.exists() || !metecaota.isFile()) {
			// Now try to find the tool in its own subfolder of the tools folder
			metecaota = new File(platform.getFolder() + "/tools/brikiOta/", otaCmd);
			// This check and the next only test existence, not whether the path is a regular file.
			if (!metecaota.exists()) {
				// as last chance, try to find the tool in the path given by
				// the runtime.tools.brikiota.path preference
				metecaota = new File(PreferencesData.get("runtime.tools.brikiota.path"), otaCmd);
				if (!metecaota.exists()) {
					System.err.println();
					editor.statusError("Error: brikiOta tool not found!");
					return;
				}
			}
		}

		if (mcu != null) {
			sysExec(new String[] { metecaota.getAbsolutePath(), mcu, imagePath });
		} else {
			sysExec(new String[] { metecaota.getAbsolutePath() });
		}
	}

	/**
	 * Returns as soon as the background thread is started.
	 */
	public void run() {
		createAndUpload();
	}
}
