/*
 * Holds one named context predicate, finds it by name in Ambient.definition, prints it back in
 * source form, and writes it as a Promela macro whose body is the genPromelaNew text of the body
 * with _loc as the location.
 */
import java.util.Vector;

/* A named context expression with parameters: fun name(params) = body */
class Definition {
	String name;
	Vector param;
	ContExp body;

	/* the definition of that name in Ambient.definition, null if none */
	static Definition get(String name) {
		// Returns the first match, so the earlier of two definitions with one name wins; a null
		// Ambient.definition, when there was no BEGIN_DECLS, gives null.
		for(int i=0; Ambient.definition != null && i<Ambient.definition.size(); i++)
			if(Ambient.definition.elementAt(i) instanceof Definition &&
				((Definition)Ambient.definition.elementAt(i)).name.equals(name))
				return (Definition)Ambient.definition.elementAt(i);
		return null;
	}

	void display(int space) {
		System.out.print(Enum.space(space) + "fun " + name + "(");
		for(int i=0; i<param.size(); i++)
			System.out.print((i > 0? ", " : "") + param.elementAt(i));
		System.out.print(") = ");
		body.display();
	}

	/* the Promela macro: name(id of the ambient, location, parameters) */
	void genAll(String named, String suffix, String id, Vector params) {
		System.out.print("#define " + name + "(" + id + ", _loc");
		for(int i=0; i<param.size(); i++)
			System.out.print(", " + param.elementAt(i));
		System.out.print(") (");
		body.genPromelaNew(named, suffix, "_loc", id, params);
		System.out.println(")");
	}
}
