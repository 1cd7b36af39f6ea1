/*
 * Arithmetic expression of a let binding: a name (type 51), or one of + - * / (types 53 to 56)
 * over two expressions, computed on integers.
 */
class ArithExp {
	/**
	 * Parser.arith builds the type back as 53 + OPS.indexOf(token), so type 53 prints '+' and 56
	 * prints '/'.
	 */
	static final String OPS = "+-*/";					//operator of type 53 + index
	int type;
	String lname;										//the name, type 51
	Env env;											//where the name is looked up
	ArithExp left, right;

	ArithExp(int type) {
		this.type = type;
	}

	/* value of the expression */
	String calExp() {
		// A name yields its current binding in env, which may be any string; only the operator
		// branch below needs it to be an integer.
		if(type == 51)
			return env.lookUp(lname);
		int a = 0, b = 0;
		try {
			a = Integer.parseInt(left.calExp());
			b = Integer.parseInt(right.calExp());
		} catch (NumberFormatException e) {
			System.out.println("\nERROR: the let expression " + e.getMessage() + " is not an integer.");
			// A non-integer operand, such as a name bound to an ambient name, ends the whole
			// program with status 1.
			System.exit(1);
		}
		switch(type) {
			case 53: return String.valueOf(a + b);
			case 54: return String.valueOf(a - b);
			case 55: return String.valueOf(a * b);
			// Any type other than 51 and 53 to 55 falls here as integer division, which truncates
			// toward zero: 7 / 2 gives 3.
			default: return String.valueOf(a / b);
		}
	}

	/* infix form, read by the parser and by SPIN alike */
	void display() {
		if(type == 51)
			System.out.print(env.lookUp(lname));
		else {
			System.out.print("(");
			left.display();
			System.out.print(" " + OPS.charAt(type - 53) + " ");
			right.display();
			System.out.print(")");
		}
	}

	/**
	 * Deep copy that points every node at e, so the same expression can be evaluated in another
	 * environment.
	 */
	ArithExp copy(Env e) {
		ArithExp a = new ArithExp(type);
		a.lname = lname;
		a.env = e;
		if(type != 51) {
			a.left = left.copy(e);
			a.right = right.copy(e);
		}
		return a;
	}
}
