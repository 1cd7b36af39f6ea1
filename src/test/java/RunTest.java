/*
 * Runs small programs through Cca.run in a temporary folder and checks the exit status and the
 * numbered step lines of the trace, "n. --->  {rule}". Options change the run: -n caps the steps,
 * -r picks processes at random, and -d and -c are passed as given. One test skips Cca.run and
 * drives the Parser and Ambient.transition1 itself, reading the tree through the static
 * Ambient.ROOT and the rule through Enum.RULE.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* Running a program and printing its trace, with -n and -r */
class RunTest {
	/**
	 * JUnit gives each test a new folder, so files one run writes are never seen by another.
	 */
	@TempDir
	Path dir;

	@Test
	void printsTheTraceOfTheExample() throws Exception {
		Cca r = Cca.run(dir, Files.readString(Path.of("examples", "hello.cca")));
		assertEquals(0, r.status);
		// The whole output must equal the stored trace. Index 3 of lines() is step 4, because
		// steps are numbered from 1.
		assertEquals(Files.readString(Path.of("examples", "hello.trace")), r.out);
		assertEquals("4. --->  {Child to parent: client ===(welcome)===> server}", r.lines().get(3));
	}

	@Test
	void stopsAfterNSteps() throws Exception {
		Cca r = Cca.run(dir, Files.readString(Path.of("examples", "hello.cca")), "-n", "2");
		// With -n 2 the run ends after two steps, so only two step lines are printed.
		assertEquals(2, r.lines().size());
	}

	@Test
	void randomInterleavingPicksAnyProcess() throws Exception {
		// Eight deletions that do not depend on each other, so any order of them is a valid run.
		String program = "a[ del x1.0 | del x2.0 | del x3.0 | del x4.0 | del x5.0 | del x6.0 | del x7.0 | del x8.0"
			+ " | x1[0] | x2[0] | x3[0] | x4[0] | x5[0] | x6[0] | x7[0] | x8[0] ]";
		String inOrder = Cca.run(dir, program).out;
		// Without -r the deletions happen in source order, x1 before x2 and x7 before x8.
		assertTrue(inOrder.indexOf("\"x1\"") < inOrder.indexOf("\"x2\"") && inOrder.indexOf("\"x7\"") < inOrder.indexOf("\"x8\""));
		Cca r = Cca.run(dir, program, "-r");
		assertEquals(8, r.lines().size());
		// There are 8! = 40320 orders of the eight deletions; the random run must print all eight
		// steps in an order other than the fixed one.
		assertNotEquals(inOrder, r.out);
	}

	@Test
	void communicatesInEveryDirectionAndBindsTheValues() throws Exception {
		// One ambient per address form: named child (c1#), any child (#), named parent (p1@), any
		// parent (@), named sibling (t::), any sibling (::) and local.
		Cca r = Cca.run(dir, "p1[ c1#send(m1).c1#recv(y).0 | c1[ p1@recv(x).p1@send(x).0 ] ]\n"
			+ "| p2[ #send(m2).#recv(y).0 | c2[ @recv(x).@send(x).0 ] ]\n"
			+ "| w[ s[ t::send(m3).t::recv(y).0 ] | t[ s::recv(x).s::send(x).0 ] ]\n"
			+ "| v[ s[ ::send(m4).::recv(y).0 ] | t[ ::recv(x).::send(x).0 ] ]\n"
			+ "| l[ send(m5, m6).recv(y).0 | recv(x, z).send(z).0 ]\n"
			// a wrong location and a wrong number of values never meet
			+ "| n[ c#send(m).0 | b[ n@recv(x).0 ] | send(m, m).0 | recv(x).0 ]\n"
			// a partner among the branches of a choice
			+ "| q[ r[ if <true> @recv(x, z).0 <true> @recv(x).@send(x).0 fi ] | #send(m9).#recv(y).0 ]");
		// Ambient n adds no step. In q the first branch wants two values, so the second branch
		// takes m9. Step 9 binds x=m5 and z=m6, so step 10 sends back m6.
		assertEquals(List.of(
			"1. --->  {Parent to child: p1 ===(m1)===> c1}",
			"2. --->  {Child to parent: c1 ===(m1)===> p1}",
			"3. --->  {Parent to child: p2 ===(m2)===> c2}",
			"4. --->  {Child to parent: c2 ===(m2)===> p2}",
			"5. --->  {Sibling to sibling: s ===(m3)===> t}",
			"6. --->  {Sibling to sibling: t ===(m3)===> s}",
			"7. --->  {Sibling to sibling: s ===(m4)===> t}",
			"8. --->  {Sibling to sibling: t ===(m4)===> s}",
			"9. --->  {Local: l ===(m5,m6)===> l}",
			"10. --->  {Local: l ===(m6)===> l}",
			"11. --->  {Parent to child: q ===(m9)===> r}",
			"12. --->  {Child to parent: r ===(m9)===> q}"), r.lines());
	}

	@Test
	void aChildCanStartTheExchange() {
		// the parent comes first in a run, so these rules fire only under -r
		String[] programs = {"a[ #send(m).0 | b[ a@recv(x).0 ] ]", "a[ b#send(m).0 | b[ @recv(x).0 ] ]",
			"a[ #recv(y).0 | b[ a@send(m).0 ] ]", "a[ b#recv(y).0 | b[ @send(m).0 ] ]"};
		for (int i = 0; i < programs.length; i++) {
			// Parsing puts the tree under Ambient.ROOT, so each program replaces the one before
			// it.
			new Parser(programs[i]).program();
			// a is the first child of the root and b is the first child of a; the process tried is
			// b's first one.
			Ambient b = (Ambient)((Ambient)Ambient.ROOT.body.childAmb.elementAt(0)).body.childAmb.elementAt(0);
			assertEquals(0, b.transition1((Vector)b.body.process.elementAt(0)), programs[i]);
			// In the first two programs the parent sends, so i < 2 expects "Parent to child". In
			// the last two b sends, so the rule is "Child to parent".
			assertEquals(i < 2? "Parent to child: a ===(m)===> b" : "Child to parent: b ===(m)===> a", Enum.RULE);
		}
	}

	@Test
	void callsAbstractionsInAllSevenForms() throws Exception {
		// The abstraction lives in the parent (a@P, @P), a child (f#Q, #Q), a sibling (j::R, ::R)
		// or the same ambient (S). The trace names the owner it found, so @P called from d shows
		// "c@P".
		Cca r = Cca.run(dir, "a[ proc P(x) { send(x).0 } | b[ a@P(m1).0 | recv(y).0 ] ]\n"
			+ "| c[ proc P(x) { send(x).0 } | d[ @P(m2).0 | recv(y).0 ] ]\n"
			+ "| e[ f#Q(m3).0 | recv(y).0 | f[ proc Q(x) { send(x).0 } ] ]\n"
			+ "| g[ #Q(m4).0 | recv(y).0 | h[ proc Q(x) { send(x).0 } ] ]\n"
			+ "| w[ i[ j::R(m5).0 | recv(y).0 ] | j[ proc R(x) { send(x).0 } ] ]\n"
			+ "| v[ i[ ::R(m6).0 | recv(y).0 ] | j[ proc R(x) { send(x).0 } ] ]\n"
			// with a continuation; a call with the wrong number of arguments finds nothing
			+ "| k[ proc S(x, z) { send(x, z).0 } | S(m7, m8).recv(y).0 | recv(u, t).0 | S(m9).0 ]");
		// S(m9) has one argument against two parameters and never fires. S(m7, m8) delivers both
		// values to recv(u, t) in step 14.
		assertEquals(List.of(
			"1. --->  {call to the abstraction \"a@P\" in the ambient \"b\"}",
			"2. --->  {Local: b ===(m1)===> b}",
			"3. --->  {call to the abstraction \"c@P\" in the ambient \"d\"}",
			"4. --->  {Local: d ===(m2)===> d}",
			"5. --->  {call to the abstraction \"f#Q\" in the ambient \"e\"}",
			"6. --->  {Local: e ===(m3)===> e}",
			"7. --->  {call to the abstraction \"h#Q\" in the ambient \"g\"}",
			"8. --->  {Local: g ===(m4)===> g}",
			"9. --->  {call to the abstraction \"j::R\" in the ambient \"i\"}",
			"10. --->  {Local: i ===(m5)===> i}",
			"11. --->  {call to the abstraction \"j::R\" in the ambient \"i\"}",
			"12. --->  {Local: i ===(m6)===> i}",
			"13. --->  {local call to the abstraction \"S\" in the ambient \"k\"}",
			"14. --->  {Local: k ===(m7,m8)===> k}"), r.lines());
	}

	@Test
	void movesDeletesAndStops() throws Exception {
		// b leaves a and then enters a c. stop L removes everything labelled L in s, including the
		// ambient x, while K keeps y.
		Cca r = Cca.run(dir, "a[ b[ out.in c.0 ] | c[ 0 ] ] | c[ 0 ]\n"
			+ "| d[ del e.del f.0 | e[ 0 ] | f[ skip.0 ] ]\n"
			+ "| s[ skip.stop L.0 | label L: skip.skip.0 | label L: x[ 0 ] | label K: y[ 0 ] ]", "-d");
		// Only the step lines are kept, since with -d the output also holds other lines.
		List<String> steps = r.lines().stream().filter(l -> l.contains("--->")).toList();
		assertEquals(List.of(
			"1. --->  {ambient \"b\" moves out of ambient \"a\"}",
			"2. --->  {delete ambient \"e\" in ambient \"d\"}",
			"3. --->  {skip}",
			"4. --->  {delete ambient \"f\" in ambient \"d\"}",
			"5. --->  {skip}",
			"6. --->  {kill all processes labelled \"L\" in ambient \"s\"}",
			"7. --->  {ambient \"b\" moves into ambient \"c\"}"), steps);
		// b went into the c beside it, not into the one in a
		String last = r.out.substring(r.out.lastIndexOf("--->")).replaceAll("\\s+", " ");
		// After step 7, b sits in the top-level c and the c inside a stays empty.
		assertTrue(last.contains("a[ c[ 0 ] ] | c[ b[ 0 ] ] | d[ 0 ] | s[ label K: y[ 0 ] ]"), last);
	}

	@Test
	void bindsAndRenamesThroughTheEnvironment() throws Exception {
		// Each new n makes a fresh name starting "n$". The two differ, so the guard !(x == y)
		// holds and both are sent on.
		Cca r = Cca.run(dir, "a[ new n send(n).0 | new n send(n).0 | recv(x).recv(y).<!(x == y)> send(x, y).0 | recv(u, v).0 ]\n"
			// each call binds its own copy of the parameters
			+ "| b[ proc P(x) { send(x).0 } | P(m1).0 | P(m2).0 | recv(y).recv(z).send(y, z).0 | recv(u, v).0 ]\n"
			+ "| c[ let x = 2 + 3 * 4, y = (9 - 1) / 2 in send(x, y).0 | recv(u, v).let w = u - v in send(w).0 | recv(z).0 ]\n"
			+ "| d[ find x : somewhere(x[this | true] | true) for send(x).0 | recv(y).0 | e[ 0 ] ]");
		List<String> l = r.lines();
		assertEquals(12, l.size(), r.out);
		// Keeps only the text between the parentheses of a step line, for example the fresh name
		// sent in step 1.
		String first = l.get(0).replaceAll(".*\\((.*)\\).*", "$1"), second = l.get(1).replaceAll(".*\\((.*)\\).*", "$1");
		assertTrue(first.startsWith("n$") && second.startsWith("n$") && !first.equals(second), first + " " + second);
		assertEquals("3. --->  {Local: a ===(" + first + "," + second + ")===> a}", l.get(2));
		// The let gives x = 2 + 3 * 4 = 14 and y = (9 - 1) / 2 = 4, then w = 14 - 4 = 10. The find
		// binds x to d, where the pattern matches.
		assertEquals(List.of(
			"4. --->  {local call to the abstraction \"P\" in the ambient \"b\"}",
			"5. --->  {local call to the abstraction \"P\" in the ambient \"b\"}",
			"6. --->  {Local: b ===(m1)===> b}",
			"7. --->  {Local: b ===(m2)===> b}",
			"8. --->  {Local: b ===(m1,m2)===> b}",
			"9. --->  {Local: c ===(14,4)===> c}",
			"10. --->  {Local: c ===(10)===> c}",
			"11. --->  {binding: x -> d}",
			"12. --->  {Local: d ===(d)===> d}"), l.subList(3, 12));
	}

	@Test
	void runsTimersChoicesReplicationAndSkip() throws Exception {
		// In a, the message early arrives within 3 ticks. In b nothing arrives, so a tick and a
		// time out lead to the else. In c the second guard is the one that holds. In d the guard 0
		// fails, so the else runs.
		Cca r = Cca.run(dir, "a[ within 3 do recv(x).send(x).0 else send(late).0 | send(early).0 | recv(y).0 ]\n"
			+ "| b[ within 2 do recv(x).0 else send(late).0 | recv(y).0 ]\n"
			+ "| c[ if <next(e[true] | this)> send(one).0 <next(this | true)> send(two).0 else send(none).0 fi.send(after).0"
			+ " | e[ 0 ] | !recv(y).0 ]\n"
			+ "| d[ if <0> send(one).0 else send(none).0 fi | recv(y).0 ]\n"
			+ "| f[ assert((p == q)).skip.0 ]", "-c");
		// Replication steps are written with "<--->" rather than "--->".
		assertEquals(List.of(
			"1. <--->  {replication}",
			"2. --->  {Local: a ===(early)===> a}",
			"3. --->  {Local: a ===(early)===> a}",
			"4. --->  {clock tick}",
			"5. --->  {time out}",
			"6. --->  {Local: b ===(late)===> b}",
			"7. --->  {Local: c ===(two)===> c}",
			"8. <--->  {replication}",
			"9. --->  {Local: c ===(after)===> c}",
			"10. <--->  {replication}",
			"11. --->  {Local: d ===(none)===> d}",
			"12. --->  {skip}"), r.lines());
	}

	@Test
	void stopsOnErrors() throws Exception {
		Cca r = Cca.run(dir, "a[ skip.0\n| b[ in . ] ]");
		assertEquals(1, r.status);
		assertEquals("ERROR: line 2: name expected, found '.'", r.out.trim());
		// A call whose body has two parallel processes fails when it has a continuation. With a
		// single process in the body, S(m7, m8).recv(y).0 above runs.
		r = Cca.run(dir, "a[ proc P() { skip.0 | skip.0 } | P().skip.0 ]");
		assertEquals(1, r.status);
		assertTrue(r.out.contains("ERROR: a call to the prcess abstraction  \"P\" cannot have a continuation."), r.out);
	}
}
