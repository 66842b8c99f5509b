// Stand-in for the device's owner: starts the app in Robolectric on the device stand-in with the
// photo given as the first argument, then reads commands from standard input, one a line:
// frames N, tap X Y, back, menu TITLE, pause, resume. After each it prints the report.
package de.welmetec.reality.augmented.landscapar.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		System.setProperty("landscapar.photo", args[0]);
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Device device = new Device(new File(System.getProperty("landscapar.photo")));
		System.out.print(device.report());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+", 2);
			switch (words[0]) {
			case "frames":
				device.frames(Integer.parseInt(words[1]));
				break;
			case "tap":
				String[] xy = words[1].split("\\s+");
				device.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				break;
			case "back":
				device.back();
				break;
			case "menu":
				if (!device.menu(words[1]))
					System.out.println("no menu item " + words[1]);
				break;
			case "pause":
				device.pause();
				break;
			case "resume":
				device.resume();
				break;
			case "":
				continue;
			default:
				System.out.println("commands: frames N, tap X Y, back, menu TITLE, pause, resume");
				continue;
			}
			System.out.println("> " + line.trim());
			System.out.print(device.report());
		}
	}
}
