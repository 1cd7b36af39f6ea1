/*
 * Evaluates context expressions against the tree of ambients and also prints them as source text
 * and as Promela. evalExp flattens a body into a level list with level(), replacing the sequence
 * headed by the asking capability with HOLE. eval then matches the expression against that list,
 * descending into ambient bodies for AMB, NEXT and SOMEWHERE. A CALL looks up a Definition, binds
 * its parameters in a fresh Env and evaluates a copy of its body. ambNames is filled by the parser
 * and is the set of places that next and somewhere range over in Promela.
 */
import java.util.Vector;

/*
 * Context expression: a guard, the condition of find, the argument of assert, the body of a
 * definition. It is evaluated against the tree in which the sequence headed by the capability
 * that asks stands as the hole.
 */
class ContExp {
	static final int TRUE = 0, THIS = 1, ZERO = 2, EQ = 3, NOT = 4, AND = 5, OR = 6, PAR = 7,
		AMB = 8, NEXT = 9, SOMEWHERE = 10, CALL = 11;
	static final Object HOLE = new Object();			//the place of the process that asks
	static Vector ambNames = new Vector();				//global names used as ambient names
	int type;
	boolean notFlag;									//the expression is negated
	Vector ceProcParam;
	Env env;
	String n, m;										//names: n == m, n[..], n(args)
	Vector args;										//arguments of a definition call
	ContExp left, right;

	ContExp(int type) {
		this.type = type;
		notFlag = (type == NOT);
	}

	boolean evalExp(Ambient root, Capability c) {
		// Evaluation always starts at the root's body, not at the ambient that holds c; c only
		// serves to recognise the hole.
		return eval(level(root.body, c), c);
	}

	/* the components of a body: ambients, abstractions, non-empty sequences and the hole */
	static Vector level(Body b, Capability c) {
		Vector l = new Vector();
		l.addAll(b.childAmb);
		l.addAll(b.abs);
		for(int i=0; i<b.process.size(); i++) {
			Vector p = (Vector)b.process.elementAt(i);
			if(p.size() > 0)
				l.addElement(p.elementAt(0) == c? HOLE : p);
		}
		return l;
	}

	boolean eval(Vector l, Capability c) {
		switch(type) {
			case TRUE: return true;
			// this holds only when the level is the hole alone, so in b[ this ] the body of b must
			// hold nothing else.
			case THIS: return l.size() == 1 && l.elementAt(0) == HOLE;
			// 0 holds on an empty level; empty sequences were already dropped by level(), so they
			// do not count.
			case ZERO: return l.size() == 0;
			// Two names are equal only when both their values and their item ids match; an unbound
			// name has id -1.
			case EQ: return env.lookUp(n).equals(env.lookUp(m)) && env.lookUpmem(n) == env.lookUpmem(m);
			case NOT: return !left.eval(l, c);
			case AND: return left.eval(l, c) && right.eval(l, c);
			case OR: return left.eval(l, c) || right.eval(l, c);
			case PAR:
				// try every split of the level into two parts
				for(int k=0; k < 1<<l.size(); k++) {
					Vector l1 = new Vector(), l2 = new Vector();
					for(int i=0; i<l.size(); i++)
						((k>>i & 1) == 1? l1 : l2).addElement(l.elementAt(i));
					if(left.eval(l1, c) && right.eval(l2, c))
						return true;
				}
				return false;
			case AMB:
				// n[E] needs a level of exactly one ambient whose name has the same value and id
				// as n, and E must hold on that ambient's body.
				if(l.size() != 1 || !(l.elementAt(0) instanceof Ambient))
					return false;
				Ambient a = (Ambient)l.elementAt(0);
				return a.env.lookUp(a.name).equals(env.lookUp(n)) &&
					a.env.lookUpmem(a.name) == env.lookUpmem(n) && left.eval(level(a.body, c), c);
			case NEXT:
			case SOMEWHERE:
				// somewhere tests E at this level first and then recurses with itself into every
				// child ambient, reaching any depth; next only applies E to the bodies of the
				// direct children.
				if(type == SOMEWHERE && left.eval(l, c))
					return true;
				for(int i=0; i<l.size(); i++)
					if(l.elementAt(i) instanceof Ambient &&
						(type == NEXT? left : this).eval(level(((Ambient)l.elementAt(i)).body, c), c))
						return true;
				return false;
			default:
				Definition d = Definition.get(n);
				// A definition is looked up by name at evaluation time; a missing one makes the
				// call false.
				if(d == null)
					return false;
				// the definition's parameters take the values of the arguments
				Env e = new Env();
				for(int i=0; i<d.param.size(); i++)
					e.addElement(new EnvItem((String)d.param.elementAt(i),
						env.lookUp((String)args.elementAt(i)), env.lookUpmem((String)args.elementAt(i))));
				return d.body.copy(e).eval(l, c);
		}
	}

	void display() {
		switch(type) {
			case TRUE: System.out.print("true"); break;
			case THIS: System.out.print("this"); break;
			case ZERO: System.out.print("0"); break;
			case EQ: System.out.print("(" + env.lookUp(n) + " == " + env.lookUp(m) + ")"); break;
			case NOT: System.out.print("!"); left.display(); break;
			case AND:
			case OR:
			case PAR:
				System.out.print("(");
				left.display();
				System.out.print(type == AND? " && " : type == OR? " || " : " | ");
				right.display();
				System.out.print(")");
				break;
			case AMB: System.out.print(env.lookUp(n) + "["); left.display(); System.out.print("]"); break;
			case NEXT: System.out.print("next("); left.display(); System.out.print(")"); break;
			case SOMEWHERE: System.out.print("somewhere("); left.display(); System.out.print(")"); break;
			default:
				System.out.print(n + "(");
				for(int i=0; i<args.size(); i++)
					System.out.print((i > 0? ", " : "") + env.lookUp((String)args.elementAt(i)));
				System.out.print(")");
		}
	}

	/* Promela expression of this expression at the location loc, for the ambient me */
	void genPromelaNew(String ambLoc, String parent, String loc, String me, Vector tuple) {
		switch(type) {
			case TRUE: System.out.print("true"); break;
			case THIS: System.out.print("(" + loc + " == " + me + ")"); break;
			case ZERO: System.out.print("(contextMem[" + loc + "].nbc == 0 && " + loc + " != " + me + ")"); break;
			case EQ: System.out.print("(" + n + " == " + m + ")"); break;
			case NOT:
				System.out.print("!(");
				left.genPromelaNew(ambLoc, parent, loc, me, tuple);
				System.out.print(")");
				break;
			case AND:
			case OR:
			case PAR:
				System.out.print("(");
				left.genPromelaNew(ambLoc, parent, loc, me, tuple);
				// PAR is written as && like AND: the split of the level is not modelled, both
				// sides are tested at the same location, so this | true gives ((root == me) &&
				// true).
				System.out.print(type == OR? " || " : " && ");
				right.genPromelaNew(ambLoc, parent, loc, me, tuple);
				System.out.print(")");
				break;
			case AMB:
				// n[E] becomes: ambient n has loc as parent, and E holds with n as the location.
				System.out.print("(contextMem[" + n + "].parent == " + loc + " && ");
				left.genPromelaNew(ambLoc, parent, n, me, tuple);
				System.out.print(")");
				break;
			case NEXT:
			case SOMEWHERE:
				// With no global ambient names, next has no candidate child and is false.
				if(type == NEXT && ambNames.size() == 0) {
					System.out.print("false");
					break;
				}
				System.out.print("(");
				if(type == SOMEWHERE)
					left.genPromelaNew(ambLoc, parent, loc, me, tuple);
				// With names a and b, next(E) gives ((parent of a is loc && E at a) || (parent of
				// b is loc && E at b)), and somewhere(E) gives (E at loc || E at a || E at b).
				for(int i=0; i<ambNames.size(); i++) {
					String k = (String)ambNames.elementAt(i);
					if(i > 0 || type == SOMEWHERE)
						System.out.print(" || ");
					// somewhere: E at any ambient; next: E at a child of loc
					if(type == NEXT)
						System.out.print("(contextMem[" + k + "].parent == " + loc + " && ");
					left.genPromelaNew(ambLoc, parent, k, me, tuple);
					if(type == NEXT)
						System.out.print(")");
				}
				System.out.print(")");
				break;
			default:
				// A call becomes the macro that Definition.genAll defines: asking ambient and
				// location first, then the argument names as written, not their values.
				System.out.print(n + "(" + me + ", " + loc);
				for(int i=0; i<args.size(); i++)
					System.out.print(", " + args.elementAt(i));
				System.out.print(")");
		}
	}

	/* what a guard needs beyond its expression: nothing for these forms */
	void genAllNew(String named, String suffix, String id, Vector params) {}

	/**
	 * The children are copied onto e, while args is the same Vector as in the original.
	 */
	ContExp copy(Env e) {
		ContExp c = new ContExp(type);
		c.env = e;
		c.n = n;
		c.m = m;
		c.args = args;
		c.left = (left == null)? null : left.copy(e);
		c.right = (right == null)? null : right.copy(e);
		return c;
	}
}
