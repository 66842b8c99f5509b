// Stand-in for the device's owner: starts the app in Robolectric on the device stand-in with the
// photo given as the first argument (and, as the second, the name of another start state), then
// reads commands from standard input, one a line: frames N, tap X Y, back, menu TITLE,
// debug KEY (what the start state's debug menu sends), pause, resume. After each it prints the
// report.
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

import de.welmetec.tub.landscapar.control.ProgramState;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		System.setProperty("landscapar.photo", args[0]);
		System.setProperty("landscapar.state", args.length > 1 ? args[1] : "");
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** A state of the app by its class name. */
	private static ProgramState state(String name) throws ReflectiveOperationException {
		for (String pack : new String[] { "de.welmetec.tub.landscapar.control.states.", "de.welmetec.tub.landscapar.control.states.windygame." }) {
			try {
				return (ProgramState) Class.forName(pack + name).getDeclaredConstructor().newInstance();
			} catch (ClassNotFoundException e) {
				continue;
			}
		}
		throw new ClassNotFoundException(name);
	}

	@Test
	public void run() throws Exception {
		String state = System.getProperty("landscapar.state");
		Device device = new Device(new File(System.getProperty("landscapar.photo")), state.isEmpty() ? null : state(state));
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
			case "debug":
				device.controller().mStartState.debugButtonPressed(words[1]);
				device.frames(1);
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
				System.out.println("commands: frames N, tap X Y, back, menu TITLE, debug KEY, pause, resume");
				continue;
			}
			System.out.println("> " + line.trim());
			System.out.print(device.report());
		}
	}
}
