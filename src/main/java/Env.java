/*
 * Resolves names to values and ids. lookUp and lookUpmem go through item(), which tries this list
 * and then the root's list, while assign and existsName use only find() on this list.
 */
import java.util.Vector;

/*
 * An environment: a list of EnvItem, searched from the front. Items are shared between
 * environments, so an assignment is seen by every environment that holds the item. A name
 * that the environment does not hold is looked up in the global names (Ambient.ROOT.env).
 */
class Env extends Vector {

	/* index of the first item of this environment with the name, -1 if none */
	int find(String name) {
		for(int i=0; i<size(); i++)
			if(((EnvItem)elementAt(i)).name.equals(name))
				return i;
		return -1;
	}

	EnvItem item(String name) {
		int i = find(name);
		if(i >= 0)
			return (EnvItem)elementAt(i);
		if(Ambient.ROOT != null && Ambient.ROOT.env != null && (i = Ambient.ROOT.env.find(name)) >= 0)
			return (EnvItem)Ambient.ROOT.env.elementAt(i);
		return null;
	}

	/* the value of the name; an unbound name stands for itself */
	String lookUp(String name) {
		EnvItem e = item(name);
		// Returning the name itself lets free names act as their own values: lookUp("m") is "m"
		// when m is bound nowhere.
		return (e == null)? name : e.value;
	}

	/* the id of the name's value; -1 for an unbound name */
	int lookUpmem(String name) {
		EnvItem e = item(name);
		return (e == null)? -1 : e.id;
	}

	/* sets the item of this environment that holds the name */
	void assign(String name, String value, int id) {
		// Only an item of this list is changed; a name reached only through the root, or not found
		// at all, is left as it is without error.
		int i = find(name);
		if(i >= 0) {
			((EnvItem)elementAt(i)).value = value;
			((EnvItem)elementAt(i)).id = id;
		}
	}

	boolean existsName(String name) {
		return find(name) >= 0;
	}
}
