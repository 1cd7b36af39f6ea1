/*
 * Translates programs to Promela with -spin and checks the output with the spin tool, which must
 * be on the path. accepted saves the model as p.pml next to the ccaSPIN.h the run writes, then
 * requires spin -a to print nothing and produce pan.c. simulated then runs spin on that model, and
 * the tests look for "assertion violated" in its output.
 */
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
		// On failure the translator's output is shown, so the message carries the error text.
		assertEquals(0, r.status, r.out);
		assertTrue(r.out.startsWith("#include \"ccaSPIN.h\"") && Files.exists(dir.resolve("ccaSPIN.h")), r.out);
		Files.writeString(dir.resolve("p.pml"), r.out);
		// spin -a prints its errors, so empty output means the model was accepted.
		assertEquals("", spin("-a", "p.pml"));
		assertTrue(Files.exists(dir.resolve("pan.c")));
	}

	/* what spin says, run in the folder of the model */
	String spin(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "spin";
		System.arraycopy(args, 0, cmd, 1, args.length);
		// Stderr is merged into stdout so spin's errors show up in the returned text. The folder
		// is the model's, so the include resolves and pan.c is written there.
		Process spin = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// The output is read to the end before waiting, so a full pipe cannot leave spin blocked
		// while the test waits for it.
		String said = new String(spin.getInputStream().readAllBytes());
		spin.waitFor();
		return said;
	}

	/* what SPIN's simulation of the program's model says */
	String simulated(String program) throws Exception {
		accepted(program);
		// Without -a, spin simulates the model instead of generating a verifier.
		return spin("p.pml");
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
		// an else of a process and an ambient; a let and a find whose body is an ambient alone
		accepted("a[ if <0> skip.0 else { skip.0 | o[ 0 ] } fi | let v = a in n[ 0 ] | find s : s[this] for m[ 0 ] ]");
	}

	@Test
	void theModelRunsWhatItStarts() throws Exception {
		// new names that hide a local go to every ambient and process of the block
		String said = simulated("a[ send(z).0 | recv(k).new k, l { b[ send(k).0 ] | c[ send(l).0 ] | send(k).0 | send(l).0 } ]");
		assertFalse(said.contains("Error"), said);
		// an else that is an ambient alone starts it when no guard holds
		assertTrue(simulated("a[ if <0> skip.0 else n[ assert(!true).0 ] fi ]").contains("assertion violated"));
	}

	@Test
	void aChildTakesFromItsNamedParentWhatIsSentToAnyChildButNotWhatIsSentToAnother() throws Exception {
		// assert(!true) always fails, so a violation proves b received what p sent to any child.
		assertTrue(simulated("p[ #send(m).0 | b[ p@recv(x).assert(!true).0 ] ]").contains("assertion violated"));
		// Here the send names the child a, so b must never receive it and the assertion is never
		// reached.
		String said = simulated("p[ a#send(m).0 | a[ 0 ] | b[ p@recv(x).assert(!true).0 ] ]");
		assertFalse(said.contains("assertion violated"), said);
	}

	@Test
	void aFirstChildThatLeavesHandsItsPlaceToItsSibling() throws Exception {
		// Run first so that ccaSPIN.h exists in the folder for q.pml to include.
		accepted(Files.readString(Path.of("examples", "hello.cca")));
		// Calls the header's moveTo and freeMyself directly, then asserts that entry 1 of
		// contextMem still counts 2 children.
		Files.writeString(dir.resolve("q.pml"), "#include \"ccaSPIN.h\"\nbyte l1, l2;\n"
			+ "init { moveTo(1, 2); moveTo(1, 3); freeMyself(l1, l2, 3); assert(contextMem[1].children == 2) }\n");
		String said = spin("q.pml");
		assertFalse(said.contains("assertion violated"), said);
	}
}
