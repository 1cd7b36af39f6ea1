/*
 * Test helper that writes a program to p.cca in a given folder, runs Main in a separate JVM on the
 * classes under target/classes, and returns the output with the exit status; printed() instead
 * captures what code prints inside this JVM.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* Runs the interpreter as a user does, java Main [options] program, in a folder of its own */
class Cca {
	final String out;
	final int status;

	Cca(String out, int status) {
		this.out = out;
		this.status = status;
	}

	List<String> lines() {
		return Arrays.asList(out.split("\n"));
	}

	static Cca run(Path dir, String program, String... options) throws Exception {
		Files.writeString(dir.resolve("p.cca"), program);
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", Paths.get("target", "classes").toAbsolutePath().toString(), "Main"));
		cmd.addAll(Arrays.asList(options));
		cmd.add("p.cca");
		// Standard error is merged into the output, which is read fully before waitFor so the
		// child cannot block on a full pipe.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		return new Cca(out, p.waitFor());
	}

	/* what the code prints to standard output while it runs */
	static String printed(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			r.run();
		} finally {
			// System.out is restored even if r throws.
			System.setOut(old);
		}
		return buf.toString();
	}
}
