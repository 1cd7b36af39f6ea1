/*
 * Checks ContExp both ways: holds() parses a small fixed tree and evaluates a guard with its own
 * capability as the hole, and promela() prints a guard's Promela form at root for an ambient
 * called me. DECLS adds the definition at, used by both. Each parse resets the parser's static
 * state, so the checks can follow one another.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import org.junit.jupiter.api.Test;

/* Context expressions: their value against the tree, and their Promela form */
class ContExpTest {
	static final String DECLS = "BEGIN_DECLS fun at(x, y) = somewhere(x[y[0] | this]) END_DECLS\n";

	/* the guard of the process in b, evaluated as the interpreter does: a[ b[ <ce> skip.0 | c[ 0 ] ] ] | d[ 0 ] */
	static boolean holds(String ce) {
		// Root holds a and d, a holds b, and b holds the guarded skip, which is the hole, beside
		// c.
		new Parser(DECLS + "a[ b[ <" + ce + "> skip.0 | c[ 0 ] ] ] | d[ 0 ]").program();
		Ambient a = (Ambient)Ambient.ROOT.body.childAmb.elementAt(0);
		Ambient b = (Ambient)a.body.childAmb.elementAt(0);
		Capability cap = (Capability)((Vector)b.body.process.elementAt(0)).elementAt(0);
		return cap.cond.evalExp(Ambient.ROOT, cap);
	}

	@Test
	void eachFormIsTrueAndFalse() {
		// For example somewhere(this | c[0]) holds because b's level is exactly the hole and c,
		// d[0] | true holds at root whose level is a and d, and a[true] | a[true] fails because
		// there is only one a.
		String[][] cases = {	// holds, does not hold
			{"true", "!true"},
			{"somewhere(this | c[0])", "somewhere(this)"},
			{"d[0] | true", "0"},
			{"m == m", "m == n"},
			{"!0", "!(d[0] | true)"},
			{"true && (d[0] | true)", "true && 0"},
			{"0 || true", "0 || this"},
			{"a[true] | d[0]", "a[true] | a[true]"},
			{"a[b[c[0] | this]] | d[0]", "a[b[c[0]]] | d[0]"},
			{"next(b[true])", "next(c[0])"},
			{"somewhere(c[0] | this)", "somewhere(e[true])"},
			{"at(b, c)", "at(b, d)"}};
		for (String[] c : cases) {
			assertTrue(holds(c[0]), c[0]);
			assertFalse(holds(c[1]), c[1]);
		}
	}

	@Test
	void anotherProcessIsNoHole() {
		new Parser("a[ <true> skip.0 | <this> skip.0 ]").program();
		Ambient a = (Ambient)Ambient.ROOT.body.childAmb.elementAt(0);
		Capability first = (Capability)((Vector)a.body.process.elementAt(0)).elementAt(0);
		Capability second = (Capability)((Vector)a.body.process.elementAt(1)).elementAt(0);
		// Parsed on its own in an empty Env, the names resolve through ROOT.env of the program
		// just parsed, so a matches the ambient a.
		ContExp ce = new Parser("a[true | this]").ce(new Env(), 0);
		// Each process of a is the hole in turn, and with the other beside it the level of a is
		// exactly true | this.
		assertTrue(ce.evalExp(Ambient.ROOT, first) && ce.evalExp(Ambient.ROOT, second));
		// A capability that heads no sequence makes no hole, so this fails.
		assertFalse(ce.evalExp(Ambient.ROOT, new Capability(78)));
	}

	static String promela(String ce) {
		new Parser(DECLS + "a[ <" + ce + "> skip.0 ]").program();
		Ambient a = (Ambient)Ambient.ROOT.body.childAmb.elementAt(0);
		Capability cap = (Capability)((Vector)a.body.process.elementAt(0)).elementAt(0);
		return Cca.printed(() -> cap.cond.genPromelaNew("", "", "root", "me", new Vector()));
	}

	@Test
	void eachFormHasItsPromelaText() {
		assertEquals("true", promela("true"));
		assertEquals("(root == me)", promela("this"));
		assertEquals("(contextMem[root].nbc == 0 && root != me)", promela("0"));
		assertEquals("(m == n)", promela("m == n"));
		assertEquals("!((root == me))", promela("!this"));
		assertEquals("(true || (true && (root == me)))", promela("true || true && this"));
		assertEquals("((root == me) && true)", promela("this | true"));
		assertEquals("(contextMem[a].parent == root && (a == me))", promela("a[this]"));
		assertEquals("((contextMem[a].parent == root && (a == me)))", promela("next(this)"));
		// ContExp.ambNames holds only a here, so somewhere tests at root and at a.
		assertEquals("((root == me) || (a == me))", promela("somewhere(this)"));
		assertEquals("at(me, root, a, m)", promela("at(a, m)"));
		String e = "((contextMem[y].parent == x && (contextMem[y].nbc == 0 && y != myAmb)) && (x == myAmb))";
		assertEquals("#define at(myAmb, _loc, x, y) (((contextMem[x].parent == _loc && " + e
			+ ") || (contextMem[x].parent == a && " + e + ")))\n",
			Cca.printed(() -> Definition.get("at").genAll("root_", "", "myAmb", new Vector())));
		// The program 0 leaves ContExp.ambNames empty, so next prints false.
		new Parser("0").program();
		assertEquals("false", Cca.printed(() ->
			new Parser("next(this)").ce(new Env(), 0).genPromelaNew("", "", "root", "me", new Vector())));
	}
}
