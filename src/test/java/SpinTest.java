import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* Translating a program to Promela that SPIN accepts (-spin) */
class SpinTest {
	@TempDir
	Path dir;

	void accepted(String program) throws Exception {
		Cca r = Cca.run(dir, program, "-spin");
		assertEquals(0, r.status, r.out);
		assertTrue(r.out.startsWith("#include \"ccaSPIN.h\"") && Files.exists(dir.resolve("ccaSPIN.h")), r.out);
		Files.writeString(dir.resolve("p.pml"), r.out);
		Process spin = new ProcessBuilder("spin", "-a", "p.pml").directory(dir.toFile()).redirectErrorStream(true).start();
		String said = new String(spin.getInputStream().readAllBytes());
		assertEquals(0, spin.waitFor(), said);
		assertEquals("", said);
		assertTrue(Files.exists(dir.resolve("pan.c")));
	}

	@Test
	void spinAcceptsTheExample() throws Exception {
		accepted(Files.readString(Path.of("examples", "hello.cca")));
	}

	@Test
	void spinAcceptsEveryConstruct() throws Exception {
		accepted(DisplayTest.EVERY);
		// a choice before the end of a sequence, in a body of its own and in a process of several
		accepted("a[ b[ if <0> skip.0 <a[b[this]]> out.0 else skip.0 fi.send(m).0 ] ]");
		accepted("a[ if <this> send(m).0 <!(a == b)> recv(x).x[0] fi.if <0> skip.0 fi.send(m).0 | b[ 0 ] ]");
	}
}
