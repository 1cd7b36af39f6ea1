/*
 * Models a procedure with its parameters, body and naming environment, and prints it either as a
 * Promela proctype or as source-like text. copy clones it for a given ambient and environment,
 * giving the clone its own body environment. A static flat list of triples maps a procedure name
 * and label to the proctype id that implements it. genPromela and display both call body.cleanUp
 * before counting the body's child ambients, abstractions and processes.
 */
import java.util.Vector;

class Abstraction {

	String name;
	Vector param;
	Body body;
	Env env;
	String procId;
	String labelName;
	/**
	 * Records are three consecutive elements: procedure name, label name, proctype id. The size
	 * must stay a multiple of three, or the i+1 and i+2 reads can run past the end.
	 */
	static Vector listAbs = new Vector();
	Env bodyEnv;

	Abstraction() {}

	Abstraction(String name) {
		this.name = name;
	}

	Abstraction copy(Ambient amb, Env env) {
		Abstraction a = new Abstraction();

		a.name = this.name;
		a.labelName = this.labelName;
		a.param = this.param;
		a.env = env;
		a.procId = this.procId;

		// Each item gets fresh name and value strings, so the copied body has its own environment
		// list, while param is shared with the original.
		a.bodyEnv = new Env();
		for(int i=0; i<this.bodyEnv.size(); i++) {
			EnvItem item = (EnvItem) this.bodyEnv.elementAt(i);
			a.bodyEnv.addElement(new EnvItem( new String(item.name), new String(item.value), item.id ));

		}
		a.body = (this.body == null)?null:this.body.copy(amb, a.bodyEnv);

		return a;
	}

	/**
	 * Returns the id of the first triple matching both names, or "__UNDEFINED" if none does. For
	 * example, with listAbs = [p, L, p_1, p, M, p_2], the call (p, M) yields p_2.
	 */
	static String getAbsProcName(String procName, String labelName) {
		String procId ="__UNDEFINED";
		for(int i=0; i<listAbs.size(); i+=3) {
			if(
				((String)listAbs.elementAt(i)).compareTo(procName)==0 && 
				((String)listAbs.elementAt(i+1)).compareTo(labelName)==0 
 			) {
				procId = (String)listAbs.elementAt(i+2);
				break;
			}
		}
		return procId;
	}

	/**
	 * Appends every whole triple whose label matches to v, in list order, so v grows by a multiple
	 * of three.
	 */
	static void getAbsProcList(String labelName, Vector v) {
		for(int i=0; i<listAbs.size(); i+=3) {
			if(
				((String)listAbs.elementAt(i+1)).compareTo(labelName)==0
			) {
				v.addElement(listAbs.elementAt(i));
				v.addElement(listAbs.elementAt(i+1));
				v.addElement(listAbs.elementAt(i+2));
			}
		}
	}

	void genPromela(String enclosingP, String processId, Vector entryLETList) {
		body.cleanUp();

		Vector letList_copy = new Vector();
		
		String processName = "__UNDEFINED";
		int numOfAmb = (body.childAmb == null)?0:body.childAmb.size();
		int numOfAbs = (body.abs == null)?0:body.abs.size();
		int numOfProcess = (body.process == null)?0:body.process.size();

		// Every proctype takes parent, amb_pid and loc_chan, followed by one int for each declared
		// parameter.
		System.out.print("proctype " + procId + "(byte parent; byte amb_pid; chan loc_chan");

		for (int i=0; i<param.size(); i++) {// printing real parameters defined by the programmer
			System.out.print("; int " + (String) param.elementAt(i));
		}

		System.out.println(") {");
		// With exactly one process, its locals are printed first, and letList_copy is filled for
		// the inlined case below.
		if(numOfProcess==1) {
			Vector process = (Vector) body.process.elementAt(0);

			Body.printLocal(process, letList_copy, entryLETList);
		}

		for(int i=0; i<numOfAmb; i++) {//generate ambient call
			Ambient amb = (Ambient) body.childAmb.elementAt(i);
			System.out.print("   run " + amb.procId + "(amb_pid");

			for (int j=0; j<entryLETList.size(); j++) {
				System.out.print(", ");
				( (EntryLET)entryLETList.elementAt(j) ).exp.display();	
			}
			System.out.println(");");
		}

		// Several processes, or one process beside child ambients, are each started as their own
		// proctype, named after the procId of the first element. If that element is neither a
		// Capability nor an Ambient, processName keeps its previous value.
		if(numOfProcess >= 1 && numOfAmb+numOfProcess > 1) {
			for(int i=0; i<numOfProcess; i++) {

				Vector process = (Vector) body.process.elementAt(i);

				if (process.elementAt(0) instanceof Capability) {
					processName = ( (Capability)(process.elementAt(0)) ).procId;
				}
				else if (process.elementAt(0) instanceof Ambient) {
					processName = ( (Ambient)(process.elementAt(0)) ).procId;
				}
				System.out.print("   run " + processName + "(parent, amb_pid, loc_chan");

				for (int j=0; j<entryLETList.size(); j++) {
					System.out.print(", ");
					(  (EntryLET)entryLETList.elementAt(j) ).exp.display();	
				}
				System.out.println(");");			
			}			
		}	
		else if(numOfProcess==1) {
			// A lone process with no child ambients is inlined. Its ambients are run and its
			// capabilities are generated in place, using index i as the suffix and the copied LET
			// list.
			Vector process = (Vector) body.process.elementAt(0);

			for(int i=0; i<process.size(); i++) {
				if(process.elementAt(i) instanceof Ambient) {
					Ambient amb = (Ambient) process.elementAt(i);
					System.out.print("   run " + amb.procId + "(amb_pid");

					for (int j=0; j<letList_copy.size(); j++) {
						System.out.print(", ");
						( (EntryLET)letList_copy.elementAt(j) ).exp.display();	
					}
					System.out.println(");");
				}
				if(process.elementAt(i) instanceof Capability) {
					( (Capability)(process.elementAt(i)) ).genPromela(0, i, procId, "_"+i, "amb_pid", letList_copy);
				}
			}
		}
		System.out.println("}");
	}


	void display(int b) {
		body.cleanUp();

		int numOfAmb = (body.childAmb == null)?0:body.childAmb.size();
		int numOfAbs = (body.abs == null)?0:body.abs.size();
		int numOfProcess = (body.process == null)?0:body.process.size();

		System.out.print(Enum.space(b));
		if(labelName != null) System.out.print("label " + env.lookUp(labelName) + ": ");
		System.out.print("proc " + env.lookUp(name) + "(");
		for (int i=0; i<param.size(); i++) {// printing real parameters defined by the programmer
			System.out.print("" + env.lookUp((String) param.elementAt(i)));
			if( (param.size()-1) > i) System.out.print(",");
		}
		System.out.print(") ");		
		// Nested ambients or abstractions, or more than one process, get a multi-line indented
		// body; otherwise the body stays on one line.
		if( numOfProcess > 1 || (numOfAmb + numOfAbs > 0) ) {
			System.out.print("{\n");
			body.display(b+1, true);
			System.out.print("\n" + Enum.space(b) + "}");
		}
		else {
			System.out.print("{ ");			
			body.display(0, true);
			System.out.print(" }");
		}
	}
}
