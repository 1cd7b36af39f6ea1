/*
 * Turns source text into the tree that is run and translated. The constructor splits the text into
 * tokens with their line numbers, and program() resets the static state of Ambient, Abstraction
 * and ContExp before parsing optional definitions and the top-level body of root. Parsing is
 * recursive descent over the cursor p, with one token of lookahead through peek(). Environments
 * are built while descending, so every node keeps the Env in which its names were bound, and use()
 * registers free names as global names in the root environment. Any error prints its line and
 * stops the process.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

/*
 * Reads a program in the language that display() prints, and builds the tree that the
 * interpreter runs and translates, rooted at Ambient.ROOT.
 */
class Parser {
	/**
	 * Names are checked by searching for the token with a space on each side, so the outer spaces
	 * are needed: without them "in" would also match inside "within".
	 */
	static final String RESERVED = " BEGIN_DECLS END_DECLS fun label proc new let in find for within do"
		+ " else if fi recv send del out stop assert skip true this next somewhere ";
	Vector toks = new Vector();							//the tokens, "" at the end
	Vector lines = new Vector();						//the line of each token
	int p = 0;											//index of the current token

	Parser(String text) {
		int line = 1;
		for(int i=0; i<text.length(); ) {
			char ch = text.charAt(i);
			int j = i + 1;
			// The line is counted before whitespace is skipped, so a token gets the line on which
			// it starts.
			if(ch == '\n')
				line++;
			if(Character.isWhitespace(ch)) {
				i++;
				continue;
			}
			// Two-character operators are tried before single characters, so == is one token, not
			// two = tokens.
			String two = text.substring(i, Math.min(i + 2, text.length()));
			// A word is a maximal run of ASCII letters, digits and underscores, so 12ab is one
			// token.
			if(word(ch))
				while(j < text.length() && word(text.charAt(j)))
					j++;
			else if(two.equals("::") || two.equals("==") || two.equals("||") || two.equals("&&"))
				j = i + 2;
			else if("[](){}<>|!@#:.,=+-*/".indexOf(ch) < 0) {
				// The line of the bad character is added after the last token and p points there,
				// so error() reports that line and prints no found part.
				lines.addElement(line);
				p = toks.size();
				error("unexpected character '" + ch + "'");
			}
			toks.addElement(text.substring(i, j));
			lines.addElement(line);
			i = j;
		}
		// The empty end token keeps tok() inside the list, and is("") tests for end of input.
		toks.addElement("");
		lines.addElement(line);
	}

	/* reads the program in the file and sets Ambient.ROOT and what goes with it */
	static void parse(String fileName) {
		String text = null;
		try {
			text = new String(Files.readAllBytes(Paths.get(fileName)));
		} catch (IOException e) {
			System.out.println("ERROR: cannot read " + fileName);
			System.exit(1);
		}
		new Parser(text).program();
	}

	static boolean word(char ch) {
		// Characters from 128 upward are never word characters, so a non-ASCII letter is an
		// unexpected character.
		return ch == '_' || (ch < 128 && Character.isLetterOrDigit(ch));
	}

	String tok() {
		return (String)toks.elementAt(p);
	}

	String peek() {
		// At the end peek returns the final empty token instead of going out of range.
		return (String)toks.elementAt(Math.min(p + 1, toks.size() - 1));
	}

	boolean is(String s) {
		return tok().equals(s);
	}

	boolean accept(String s) {
		if(!is(s))
			return false;
		p++;
		return true;
	}

	void expect(String s) {
		if(!accept(s))
			error("'" + s + "' expected");
	}

	void error(String msg) {
		// p is capped so that a position past the tokens still maps to a line.
		System.out.println("ERROR: line " + lines.elementAt(Math.min(p, lines.size() - 1)) + ": " + msg
			+ (p < toks.size()? ", found " + (is("")? "end of file" : "'" + tok() + "'") : ""));
		System.exit(1);
	}

	boolean isName(String t) {
		// Digits may start a name, so 0 and numerals are names; unary() turns the name 0 into
		// ZERO.
		return t.length() > 0 && word(t.charAt(0)) && !RESERVED.contains(" " + t + " ");
	}

	String name() {
		if(!isName(tok()))
			error("name expected");
		return (String)toks.elementAt(p++);
	}

	/* Name ("," Name)* */
	Vector names() {
		Vector v = new Vector();
		do
			v.addElement(name());
		while(accept(","));
		return v;
	}

	/* "(" [Names] ")" */
	Vector args() {
		expect("(");
		// An immediate ")" gives an empty list; otherwise at least one name is required.
		Vector v = is(")")? new Vector() : names();
		expect(")");
		return v;
	}

	/* a new environment: the bound names first, then every item of env */
	static Env bind(Vector names, Env env) {
		// Bound names start bound to themselves with fresh ids and come first, so they shadow
		// outer items of the same name; the outer items are the same objects, not copies.
		Env e = new Env();
		for(int i=0; i<names.size(); i++)
			e.addElement(new EnvItem((String)names.elementAt(i), (String)names.elementAt(i)));
		e.addAll(env);
		return e;
	}

	/* A free name used as an ambient name or as a value is a global name; returns whether it is one */
	boolean use(String n, Env env) {
		// Bound names, root and names starting with a digit are never global. A global name is
		// added once, bound to itself in ROOT.env, where every Env lookup falls back.
		if(env.existsName(n) || n.equals("root") || Character.isDigit(n.charAt(0)))
			return false;
		if(!Ambient.globalNames.contains(n)) {
			Ambient.globalNames.addElement(n);
			Ambient.ROOT.env.addElement(new EnvItem(n, n));
		}
		return true;
	}

	void program() {
		// Every static table is reset so that parsing again in the same process starts fresh.
		Ambient.serialAmb = 0;
		Ambient.ROOT = new Ambient("root");
		Ambient.ROOT.env = new Env();
		Ambient.procList = new Vector();
		Ambient.globalNames = new Vector<String>();
		// null stands for no BEGIN_DECLS, and Definition.get then finds nothing.
		Ambient.definition = null;
		Ambient.nb_arg = 0;
		Abstraction.listAbs = new Vector();
		ContExp.ambNames = new Vector();
		if(accept("BEGIN_DECLS")) {
			Ambient.definition = new Vector();
			while(accept("fun")) {
				Definition d = new Definition();
				d.name = name();
				d.param = args();
				expect("=");
				d.body = ce(bind(d.param, new Env()), 0);
				// The definition is stored only after its body is parsed, so the body can call
				// earlier definitions but not itself.
				Ambient.definition.addElement(d);
			}
			expect("END_DECLS");
		}
		Ambient.ROOT.body = par(Ambient.ROOT, new Env());
		if(!is(""))
			error("end of program expected");
	}

	/* Seq ("|" Seq)*, in the ambient amb */
	Body par(Ambient amb, Env env) {
		Body b = new Body();
		do
			b.process.addElement(seq(amb, env));
		while(accept("|"));
		b.cleanUp();
		return b;
	}

	Body body(Vector seq) {
		Body b = new Body();
		b.process.addElement(seq);
		b.cleanUp();
		return b;
	}

	Vector seq(Ambient amb, Env env) {
		Vector s = new Vector();
		seq(s, amb, env);
		return s;
	}

	/* [ "label" Name ":" ] Elem, appended to the sequence s */
	void seq(Vector s, Ambient amb, Env env) {
		String label = null;
		if(accept("label")) {
			label = name();
			expect(":");
		}
		// The empty process adds nothing and ends the sequence, so skip.0 gives a sequence of one
		// capability.
		if(accept("0"))
			return;
		if(accept("{")) {
			// { P | Q } becomes a capability of type 25 whose block1 holds the parallel body.
			Capability c = cap(25, amb, env, label);
			c.block1 = par(amb, env);
			expect("}");
			s.addElement(c);
		}
		else if(accept("proc")) {
			Abstraction a = new Abstraction(name());
			a.labelName = label;
			a.env = env;
			a.param = args();
			// Parameters are bound for the body only; a.env keeps the outer environment.
			a.bodyEnv = bind(a.param, env);
			a.procId = a.name + "_abs_" + Ambient.serialAbs++;
			// listAbs gets three entries per abstraction, in order: the enclosing ambient's name,
			// the abstraction name and its procId.
			Abstraction.listAbs.addElement(amb.name);
			Abstraction.listAbs.addElement(a.name);
			Abstraction.listAbs.addElement(a.procId);
			expect("{");
			a.body = par(amb, a.bodyEnv);
			expect("}");
			s.addElement(a);
		}
		else if(isName(tok()) && peek().equals("[")) {
			Ambient a = new Ambient(name());
			// Only free names join ContExp.ambNames, which the Promela next and somewhere range
			// over; a name bound by new, for instance, is left out.
			if(use(a.name, env) && !ContExp.ambNames.contains(a.name))
				ContExp.ambNames.addElement(a.name);
			a.labelName = label;
			a.parent = amb;
			a.env = env;
			expect("[");
			a.body = par(a, env);
			expect("]");
			s.addElement(a);
		}
		else {
			ContExp guard = null;
			if(accept("<")) {
				guard = ce(env, 0);
				expect(">");
			}
			step(s, amb, env, label, guard);
		}
	}

	Capability cap(int type, Ambient amb, Env env, String label) {
		Capability c = new Capability(type);
		c.env = env;
		c.capLoc = amb.name;
		c.labelName = label;
		c.param = new Vector();
		return c;
	}

	/* 0 for "@", 1 for "#", 2 for "::", -1 otherwise */
	static int where(String t) {
		return t.equals("@")? 0 : t.equals("#")? 1 : t.equals("::")? 2 : -1;
	}

	/* a capability, guarded by guard, and what follows it */
	void step(Vector s, Ambient amb, Env env, String label, ContExp guard) {
		Capability c;
		if(accept("new")) {
			c = cap(0, amb, env, label);
			c.param = names();
			// The first restricted name also becomes c.name, and the continuation is parsed in the
			// extended environment.
			c.name = (String)c.param.elementAt(0);
			c.env = bind(c.param, env);
			c.block1 = body(seq(amb, c.env));
		}
		else if(accept("let")) {
			c = cap(52, amb, env, label);
			Vector bound = new Vector();
			do {
				EntryLET e = new EntryLET();
				e.name = name();
				expect("=");
				// Each let expression is parsed in the outer env, so w = v cannot see a v bound in
				// the same let.
				e.exp = arith(env, true);
				c.param.addElement(e);
				bound.addElement(e.name);
			} while(accept(","));
			expect("in");
			c.env = bind(bound, env);
			c.block1 = body(seq(amb, c.env));
		}
		else if(accept("!")) {
			c = cap(22, amb, env, label);
			c.locked = new Lock(false);
			c.block1 = body(seq(amb, env));
		}
		else if(accept("find")) {
			// find reads its own condition into the guard slot, so a guard written before it is
			// refused.
			if(guard != null)
				error("a guard cannot stand before find");
			c = cap(42, amb, env, label);
			c.param = names();
			c.env = bind(c.param, env);
			expect(":");
			guard = ce(c.env, 0);
			expect("for");
			c.block1 = body(seq(amb, c.env));
		}
		else if(accept("within")) {
			c = cap(43, amb, env, label);
			c.name = name();
			use(c.name, env);
			c.firstTime = true;
			expect("do");
			c.block1 = body(seq(amb, env));
			// Without else, block2 is an empty Body.
			c.block2 = accept("else")? body(seq(amb, env)) : new Body();
		}
		else if(accept("if")) {
			c = cap(23, amb, env, label);
			c.block1 = new Body();
			do {
				Vector branch = seq(amb, env);
				// Each branch must start with a capability carrying its own guard, as in <this>
				// skip.0; branches are read until else or fi.
				if(branch.size() == 0 || !(branch.elementAt(0) instanceof Capability) ||
					((Capability)branch.elementAt(0)).cond == null)
					error("a branch of if must begin with a guard");
				c.block1.process.addElement(branch);
			} while(!is("else") && !is("fi"));
			c.block2 = accept("else")? body(seq(amb, env)) : new Body();
			expect("fi");
			c.cond = guard;
			s.addElement(c);
			// An if can be followed by "." and a continuation, which goes into the same sequence
			// after the if capability.
			if(accept("."))
				seq(s, amb, env);
			return;
		}
		else {
			if(is("del") || is("in") || is("stop")) {
				// del gives type 26, in 27 and stop 44; the name after stop is not registered by
				// use().
				c = cap(is("del")? 26 : is("in")? 27 : 44, amb, env, label);
				p++;
				c.name = name();
				if(c.capType != 44)
					use(c.name, env);
			}
			else if(accept("out"))
				c = cap(28, amb, env, label);
			else if(accept("skip"))
				c = cap(78, amb, env, label);
			else if(accept("assert")) {
				c = cap(77, amb, env, label);
				expect("(");
				c.exCond = ce(env, 0);
				expect(")");
			}
			else {
				// k: 0 to 2 located, 3 to 5 unlocated, 6 local; +7 for recv, +14 for send
				String loc = null;
				int k = 6;
				// A location is taken only when the next token is @, # or ::, so in b#send b is
				// the location, while P(m) keeps P as the name.
				if(isName(tok()) && where(peek()) >= 0)
					loc = name();
				if(where(tok()) >= 0)
					k = where((String)toks.elementAt(p++)) + (loc == null? 3 : 0);
				String n = null;
				if(accept("recv"))
					k += 7;
				else if(accept("send"))
					k += 14;
				else if(isName(tok()))
					n = name();
				else
					error("capability expected");
				c = cap(k + 1, amb, env, label);
				c.loc = loc;
				c.name = n;
				if(loc != null)
					use(loc, env);
				c.param = args();
				// Receive parameters (k 7 to 13) are bound for the continuation; send and call
				// arguments are uses of existing names instead.
				if(k >= 7 && k < 14)
					c.env = bind(c.param, env);
				else
					for(int i=0; i<c.param.size(); i++)
						use((String)c.param.elementAt(i), env);
				// nb_arg keeps the largest arity over all sends and receives.
				if(k >= 7)
					Ambient.nb_arg = Math.max(Ambient.nb_arg, c.param.size());
			}
			expect(".");
			c.cond = guard;
			s.addElement(c);
			// The rest of the sequence is parsed in c.env, so names bound by a receive are visible
			// after it.
			seq(s, amb, c.env);
			return;
		}
		// new, let, !, find and within end here: their continuation was already parsed into
		// block1, so nothing follows them in s.
		c.cond = guard;
		s.addElement(c);
	}

	/* sums (sum) or products of names and parenthesised expressions */
	ArithExp arith(Env env, boolean sum) {
		// sum true reads terms separated by + or -, sum false reads factors separated by * or /;
		// the loop builds left-nested trees, so a - b - c is ((a - b) - c).
		ArithExp l = sum? arith(env, false) : factor(env);
		while(sum? is("+") || is("-") : is("*") || is("/")) {
			ArithExp e = new ArithExp(53 + ArithExp.OPS.indexOf(tok()));
			p++;
			e.env = env;
			e.left = l;
			e.right = sum? arith(env, false) : factor(env);
			l = e;
		}
		return l;
	}

	ArithExp factor(Env env) {
		if(accept("(")) {
			ArithExp e = arith(env, true);
			expect(")");
			return e;
		}
		ArithExp e = new ArithExp(51);
		e.lname = name();
		e.env = env;
		// Numerals are names here too; use() keeps names starting with a digit out of the global
		// names.
		use(e.lname, env);
		return e;
	}

	/* context expression; level 0: "||", 1: "&&", 2: "|", 3: the rest */
	ContExp ce(Env env, int level) {
		// Levels 0 to 2 go from the loosest operator to the tightest, each left-nested, so a || b
		// && c | d reads as a || (b && (c | d)).
		if(level == 3)
			return unary(env);
		ContExp l = ce(env, level + 1);
		while(accept(level == 0? "||" : level == 1? "&&" : "|")) {
			ContExp e = new ContExp(level == 0? ContExp.OR : level == 1? ContExp.AND : ContExp.PAR);
			e.env = env;
			e.left = l;
			e.right = ce(env, level + 1);
			l = e;
		}
		return l;
	}

	ContExp unary(Env env) {
		ContExp e;
		if(accept("(")) {
			e = ce(env, 0);
			expect(")");
			return e;
		}
		if(accept("!")) {
			e = new ContExp(ContExp.NOT);
			// ! takes only the next unary, so !a && b is (!a) && b.
			e.left = unary(env);
		}
		else if(accept("true"))
			e = new ContExp(ContExp.TRUE);
		else if(accept("this"))
			e = new ContExp(ContExp.THIS);
		else if(is("next") || is("somewhere")) {
			e = new ContExp(is("next")? ContExp.NEXT : ContExp.SOMEWHERE);
			p++;
			expect("(");
			e.left = ce(env, 0);
			expect(")");
		}
		else {
			String n = name();
			if(accept("==")) {
				e = new ContExp(ContExp.EQ);
				e.m = name();
				use(e.m, env);
			}
			else if(accept("[")) {
				e = new ContExp(ContExp.AMB);
				e.left = ce(env, 0);
				expect("]");
			}
			else if(is("(")) {
				e = new ContExp(ContExp.CALL);
				e.args = args();
				Definition d = Definition.get(n);
				// A call must match an earlier definition by name and parameter count, checked
				// here at parse time.
				if(d == null || d.param.size() != e.args.size())
					error("no earlier definition " + n + " with " + e.args.size() + " parameter(s)");
				for(int i=0; i<e.args.size(); i++)
					use((String)e.args.elementAt(i), env);
			}
			else if(n.equals("0"))
				e = new ContExp(ContExp.ZERO);
			else {
				// p steps back so the message shows the name just read as the found token.
				p--;
				error("context expression expected");
				return null;
			}
			e.n = n;
			// The names of n[..] and n == m are registered; the name of a call and 0 are not.
			if(e.type != ContExp.CALL && e.type != ContExp.ZERO)
				use(n, env);
		}
		e.env = env;
		return e;
	}
}
