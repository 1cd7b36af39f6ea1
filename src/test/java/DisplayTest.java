/*
 * Runs whole programs through Main in a temporary folder. One test checks the trace printed with
 * -d and -c step by step; the other checks that the text -d shows for a program using every
 * construct parses again to the same text. Whitespace runs are collapsed before most comparisons.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* Showing the program and its state (-d), with the structural steps (-c) */
class DisplayTest {
	@TempDir
	Path dir;

	/**
	 * Every construct of the grammar appears at least once: definitions, labels, proc, each form
	 * of send, receive and call, let, new, replication, del, stop, assert, find, within and if
	 * with else.
	 */
	static final String EVERY = "BEGIN_DECLS\n"
		+ "fun here(n) = next(n[true] | true) || this\n"
		+ "fun two(u, v) = (u == v) && !0\n"
		+ "END_DECLS\n"
		+ "label top: a[ proc P(x, y) { @send(x, y).0 } | proc Q() { skip.0 | out.0 }\n"
		+ "  | b#send(m).c@recv(z).0 | <here(b)> P(m, m).0 | { skip.0 | skip.0 } | in b.label L: c[ 0 ] ]\n"
		+ "| b[ a@recv(u).a#Q().a::P(u, u).@P(u, u).#Q().::Q().let v = (u + 1) * 2 - u / 3, w = u in send(v, w).0"
		+ " | new k, l k[ 0 ] ]\n"
		+ "| c[ @recv(q).#recv(q).::recv(q).recv(q).c#send(q).c::send(q).@send(q).#send(q).::send(q).send(q).0 ]\n"
		+ "| d[ ! <true> in a.out.0 | del e.stop top.assert((m == n)).skip.{ skip.0 | out.0 } | e[ 0 ] ]\n"
		+ "| f[ find s : somewhere(s[this]) && two(s, s) for send(s).0 | within 3 do recv(t).0 else { skip.0 | out.0 } ]\n"
		+ "| g[ if <this> skip.0 <!(a == b)> out.0 else del g.0 fi.skip.0 | within 4 do skip.0 ]\n";

	@Test
	void showsTheStateAfterEachStep() throws Exception {
		// A restricted name gets a fresh numeric suffix, so every n$ followed by digits is
		// replaced by n$K before comparing.
		Cca r = Cca.run(dir, "a[ new n let k = 1 + 1 in send(n, k).0 | recv(x, y).x[ 0 ] ]", "-d", "-c");
		assertEquals(0, r.status);
		assertEquals("a[ new n let k = (1 + 1) in send(n,k).0 | recv(x,y).x[ 0 ] ] "
			+ "1. <---> {renaming of restricted name(s): n to n$K} a[ recv(x,y).x[ 0 ] | let k = (1 + 1) in send(n$K,k).0 ] "
			+ "2. <---> {let : k = 2} a[ recv(x,y).x[ 0 ] | send(n$K,2).0 ] "
			+ "3. ---> {Local: a ===(n$K,2)===> a} a[ n$K[ 0 ] ]",
			r.out.replaceAll("\\s+", " ").replaceAll("n\\$\\d+", "n\\$K").trim());
	}

	@Test
	void whatIsShownReadsBack() throws Exception {
		// With -n 0 the output is only the program as shown, as the assertion below checks.
		String shown = Cca.run(dir, EVERY, "-d", "-n", "0").out;
		assertEquals("BEGIN_DECLS fun here(n) = (next((n[true] | true)) || this) fun two(u, v) = ((u == v) && !0) END_DECLS"
			+ " label top: a[ proc P(x,y) { @send(x,y).0 } | proc Q() { skip.0 | out.0 } | b#send(m).c@recv(z).0"
			+ " | < here(b) > P(m,m).0 | in b.label L: c[ 0 ] | skip.0 | skip.0 ]"
			+ " | b[ a@recv(u).a#Q().a::P(u,u).@P(u,u).#Q().::Q().let v = (((u + 1) * 2) - (u / 3)), w = u in send(v,w).0"
			+ " | new k,l { k[ 0 ] } ]"
			+ " | c[ @recv(q).#recv(q).::recv(q).recv(q).c#send(q).c::send(q).@send(q).#send(q).::send(q).send(q).0 ]"
			+ " | d[ e[ 0 ] | ! < true > in a.out.0 | del e.stop top.assert((m == n)).skip.{ skip.0 | out.0 } ]"
			+ " | f[ find s : (somewhere(s[this]) && two(s, s)) for send(s).0 | within 3 do recv(t).0 else { skip.0 | out.0 } ]"
			+ " | g[ if < this > skip.0 < !(a == b) > out.0 else del g.0 fi.skip.0 | within 4 do skip.0 ]",
			shown.replaceAll("\\s+", " ").trim());
		// The shown text, read back and shown again, gives identical output spaces included, so
		// display and the parser agree.
		assertEquals(shown, Cca.run(dir, shown, "-d", "-n", "0").out);
	}
}
