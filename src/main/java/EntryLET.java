/* A let binding, also a local variable or parameter of a generated Promela process */
class EntryLET {
	String name;
	ArithExp exp;
	boolean flag;										//still to be declared

	/**
	 * The parser uses this form for let bindings and sets name and exp afterwards.
	 */
	EntryLET() {}

	EntryLET(boolean flag, String name) {
		this.flag = flag;
		this.name = name;
	}
}
