/*
 * Represents a body as three parallel parts: child ambients, abstractions, and sequential
 * processes, where each process is a Vector of Capability, Ambient or Abstraction items run in
 * order. Bodies are deep-copied with an environment threaded along each sequence, merged,
 * normalized by cleanUp, checked for blocking content, printed back as source text by display, and
 * turned into Promela proctypes by genAll. genAll runs three passes in a fixed order
 * (abstractions, then sequential processes, then child ambients), and each pass and display calls
 * cleanUp first, so they reshape the body they walk. Local-variable lists are built by calLocal
 * and its wrappers, which share EntryLET objects by reference, so flags and expressions set on an
 * entry are seen by every list that holds it.
 */
import java.util.Vector;

class Body {
  /**
   * Hands the lock to every child ambient and to the first item of each sequence when that item is
   * a Capability; later items in a sequence and the abstractions are not visited here.
   */
  void setLock(Lock l) {
    for (int i = 0; i < childAmb.size(); i++)
      ((Ambient) childAmb.elementAt(i)).setLock(l);
    for (int i = 0; i < process.size(); i++) {
      Vector amb = (Vector) process.elementAt(i);
      // The size check keeps elementAt(0) from throwing on an empty sequence.
      if (amb.size() > 0 && amb.elementAt(0) instanceof Capability)
        ((Capability) amb.elementAt(0)).setLock(l);
    }
  }
  /*
  ** data structures
  */
  Vector childAmb;	// child ambients
  Vector process;	// every process: Vector(capability/ambient)
  Vector abs;		// abstraction

  /**
   * All three lists start empty. The null checks in other methods cover fields that are assigned
   * directly, as the replication case of genAllProcess does when it reuses another body's vectors.
   */
  Body() {
    childAmb = new Vector();
    process = new Vector();
    abs = new Vector();
  }

  /*
  ** does this body contain something that may block?
  */
  boolean containBlock() {
    // Any top-level child ambient or abstraction makes the body count as possibly blocking, with
    // no further inspection.
    if (childAmb.size() > 0 || abs.size() > 0)
      return true;
    for (int i = 0; i < process.size(); i++) {
      Vector amb = (Vector) process.elementAt(i);
      for (int j = 0; j < amb.size(); j++) {
	if (amb.elementAt(j) instanceof Capability) {
	  Capability peek = (Capability) amb.elementAt(j);
	  // Capabilities of type 25 or 22 block outright; any other capability blocks only if its
	  // block1 or block2 does, checked recursively.
	  if (peek.capType == 25 || peek.capType == 22)
	    return true;
	  if (peek.block1 != null && peek.block1.containBlock())
	    return true;
	  if (peek.block2 != null && peek.block2.containBlock())
	    return true;
	} else if (amb.elementAt(j) instanceof Ambient)
	  return true;
	else if (amb.elementAt(j) instanceof Abstraction)
	  return true;
      }
    }
    // Reached only when every sequence holds only capabilities whose types are not 25 or 22 and
    // whose blocks (if any) are non-blocking. An empty body also returns false.
    return false;
  }

  /*
   * copy the whole body,
   * parent: the parent ambient
   * env: the cur env
   */
  Body copy(Ambient parent,Env env) {
    // Deep copy: every child ambient, abstraction and sequence item is copied via its own copy
    // method with the given parent. Child ambients and abstractions all receive the caller's env,
    // while items within a sequence are chained, as described below.
    Body ret = new Body();

    ret.childAmb = new Vector();
    ret.process = new Vector();
    ret.abs = new Vector();
    // copy child ambients
    for (int i = 0; i < childAmb.size(); i++)
      ret.childAmb.addElement(((Ambient) childAmb.elementAt(i)).copy(parent,env));
    // copy abstraction
    for (int i = 0; i < abs.size(); i++)
      ret.abs.addElement(((Abstraction) abs.elementAt(i)).copy(parent,env));
    // copy process
    for (int i = 0; i < process.size(); i++) {
      Vector amb = (Vector) process.elementAt(i);
      Vector amb2 = new Vector();
      // Each sequence restarts from the caller's env; after each item is copied, its resulting env
      // is passed to the next item, so later items see whatever the earlier copies bound.
      // Sequences do not share env progress with one another.
      Env lastEnv = env; // keep track of the progressing env
      ret.process.addElement(amb2);
      // copy this sequential process
      for (int j = 0; j < amb.size(); j++) {
	if (amb.elementAt(j) instanceof Capability) {
	  Capability c = ((Capability) amb.elementAt(j)).copy(parent,lastEnv);
	  amb2.addElement(c);
	  // update the progress
	  lastEnv = c.env;
	} else if (amb.elementAt(j) instanceof Ambient) {
	  Ambient a = ((Ambient) amb.elementAt(j)).copy(parent,lastEnv);
	  amb2.addElement(a);
	  // update the progress
	  lastEnv = a.env;
	} else if (amb.elementAt(j) instanceof Abstraction) {
	  Abstraction abs = ((Abstraction) amb.elementAt(j)).copy(parent,lastEnv);
	  amb2.addElement(abs);
	  // update the progress
	  lastEnv = abs.env;
	}
      }
    }
    return ret;
  }

  /*
   * merge two bodies
   */
  void merge(Body t) {
    // Elements are appended by reference, so the sequence vectors and items become shared between
    // both bodies, and t itself keeps its contents.
    childAmb.addAll(t.childAmb);
    process.addAll(t.process);
    abs.addAll(t.abs);
  }

  /*
  ** clean up the body, by removing all the empty processes
  */
  void cleanUp() {
    // remove all the  ambients from the  process, and link them to
    // local process and child amb
    for (int i = 0; i < process.size(); ) {
      // The index only advances in the final branch, because every other branch removes the
      // sequence at i and the next one slides into that slot.
      Vector amb = (Vector) process.elementAt(i);
      if (amb.size() <= 0) {
	process.remove(i);
      } else if (amb.elementAt(0) instanceof Ambient) {
	// The ambient at the head moves into childAmb and the whole sequence is removed from process.
	childAmb.addElement(amb.remove(0));
	process.remove(i);
      } else if (amb.elementAt(0) instanceof Abstraction) {
	// An abstraction at the head is moved into abs the same way.
	abs.addElement(amb.remove(0));
	process.remove(i);
      } else if (amb.elementAt(0) instanceof Capability &&
		 ((Capability) amb.elementAt(0)).capType == 25) {
	// A block at the head of a sequence is dissolved into this body: its contents are merged and
	// the sequence is dropped. The merged sequences are appended at the end of process, and the
	// loop bound is re-read on every pass, so they are examined later in the same loop, which
	// flattens nested blocks too.
	Capability c = (Capability) amb.elementAt(0);
	// adjust the label for childes
	if (c.labelName != null) {
	  // When the block carries a label, it is copied onto each child ambient, each abstraction and
	  // the first item of each sequence in block1, so the label survives once the block itself
	  // disappears.
	  for (int j = 0; j < c.block1.childAmb.size(); j++)
	    ((Ambient) c.block1.childAmb.elementAt(j)).labelName = c.labelName;
	  for (int j = 0; j < c.block1.abs.size(); j++)
	    ((Abstraction) c.block1.abs.elementAt(j)).labelName = c.labelName;
	  for (int j = 0; j < c.block1.process.size(); j++)
	    ((Capability) ((Vector) c.block1.process.elementAt(j)).elementAt(0)).labelName = c.labelName;
	}
	merge(((Capability) amb.elementAt(0)).block1);
	amb.remove(0);
	process.remove(i);
      } else // skip this sequence
	i++;
    }
    // move local ENV processes out
    for (int i = 0; i < process.size(); i++) {
      // Second pass: inside each remaining sequence, a type-25 item is spliced inline when its
      // block is exactly one sequence with no children or abstractions.
      Vector amb = (Vector) process.elementAt(i);
      for (int j = 0; j < amb.size(); ) {
	if (amb.elementAt(j) instanceof Capability) {
	  Capability c = (Capability) amb.elementAt(j);
	  if (c.capType == 25) {
	    // only move those ENV process that have
	    // only one process and no children or abstractions
	    int childs = c.block1.childAmb == null? 0: c.block1.childAmb.size();
	    int abss = c.block1.abs == null? 0: c.block1.abs.size();
	    int localProcess = c.block1.process == null? 0: c.block1.process.size();
	    if (localProcess == 1 && childs + abss == 0) {
	      Vector t = (Vector) c.block1.process.elementAt(0);
	      amb.remove(j);
	      // The block's items replace it at position j. For example, [a, {b}, c] becomes [a, b,
	      // c]. Because j is not advanced, the inserted items are checked again, so [a, {{b}}]
	      // also flattens to [a, b].
	      amb.addAll(j, t);
	      // look at the inserted items again
	      continue;
	    }
	  }
	}
	// Reached for non-capabilities, for other capability types, and for blocks that could not be
	// inlined.
	j++;
      }
    }
  }

  /*
  ** generate the Promela processes for all abstractions of the body
  ** and of its child ambients
  **
  ** named: the ambient name, used as prefix
  ** id:   the ambient's unique id in the machine
  ** params:  the parameters the parents has, and need to be passed down
  */
  void genAllAbs(String named, String id, Vector params) {
    int childs;
    int lprocess;
    int abss;

    // cleanUp runs first so abstractions that were at the head of a sequence are already in abs
    // when the loop below reads it.
    cleanUp();
    childs = (childAmb == null)? 0: childAmb.size();
    abss = (abs == null)? 0: abs.size();
    lprocess = (process == null)? 0: process.size();
    // abstraction, a little bit complicated
    for (int i = 0; i < abss; i++) {
      Abstraction a = (Abstraction) abs.elementAt(i);
      // Each abstraction parameter becomes an unflagged EntryLET whose expression is an ArithExp
      // of kind 51 named after the parameter and bound to the abstraction's body env. The list is
      // used both for the body's nested code and for the abstraction's own proctype.
      Vector args = new Vector();
      if (a.param != null)
	for (int j = 0; j < a.param.size(); j++) {
	  EntryLET e = new EntryLET(false, (String) a.param.elementAt(j));
	  e.exp = new ArithExp(51);
	  e.exp.lname = (String) a.param.elementAt(j);
	  e.exp.env = a.bodyEnv;
	  args.addElement(e);
	}
      // Inner code is generated before the abstraction's proctype, using the prefix name +
      // "_abs_". The incoming params are not passed to the abstraction.
      a.body.genAll(a.name + "_abs_", id, args);
      // generate its code
      a.genPromela(named, id, args);
    }
    // generate children
    for (int i = 0; i < childs; i++) {
      Ambient a = (Ambient) childAmb.elementAt(i);
      // Child ambients are searched recursively with the prefix name + "_" and the same params, so
      // abstractions at any depth are emitted.
      a.body.genAllAbs(a.name + "_", id, params);
    }
  }
  /**
   * Emits proctypes for the sequential processes of this body and its capabilities' inner blocks,
   * then recurses into the child ambients. For each sequence i, local receives params plus
   * capability variables with their flags cleared, while slocal is the same list but keeps the
   * flags set. Control-flow capabilities (types 0, 22, 23, 25, 42, 52) get their own proctypes or
   * inner generation here. Ordinary sequences get a proctype in the second loop.
   */
  void genAllProcess(String named, String id, Vector params) {
    int childs;
    int lprocess;
    // q is shared by several loops below and reused as a plain counter.
    int q = 0;
    String procName = "";
    // Holds the type of the most recent capability seen at a sequence head; the second loop reads
    // it only when the current head is a Capability, so it is always up to date there.
    int lastType = 0;
    int abss;

    cleanUp();
    childs = (childAmb == null)? 0: childAmb.size();
    abss = (abs == null)? 0: abs.size();
    lprocess = (process == null)? 0: process.size();
    // local processes
    for (int i = 0; i < lprocess; i++) {
      Vector amb = (Vector) process.elementAt(i);
      Vector slocal = new Vector();
      Vector local = new Vector();

      // printing local definition
      softPrintLocal(amb, local, params);
      calLocal(amb, slocal, params);
      for (int j = 0; j < amb.size(); j++)
	if (amb.elementAt(j) instanceof Ambient) {
	  Ambient a = (Ambient) amb.elementAt(j);
	  // The ambient's inner code is generated before its own proctype, which is named with the
	  // sequence index as in named + i + "_Seq_".
	  a.body.genAll(a.name + "_", id, local);
	  a.genPromela(named + i + "_Seq_", id, local);
	} else if (amb.elementAt(j) instanceof Abstraction) {
	  Abstraction a = (Abstraction) amb.elementAt(j);
	  // Same parameter list construction as in genAllAbs, but here the inner prefix also includes
	  // named.
	  Vector args = new Vector();
	  if (a.param != null)
	    for (int k = 0; k < a.param.size(); k++) {
	      EntryLET e = new EntryLET(false, (String) a.param.elementAt(k));
	      e.exp = new ArithExp(51);
	      e.exp.lname = (String) a.param.elementAt(k);
	      e.exp.env = a.bodyEnv;
	      args.addElement(e);
	    }
	  a.body.genAll(named + a.name + "_abs_", id, args);
	  // generate its code
	  a.genPromela(named, id, args);
	} else if (amb.elementAt(j) instanceof Capability) {
	  Capability c = (Capability) amb.elementAt(j);
	  // printEval condition
	  if (c.cond != null) {
	    // The guard's process parameters are a fresh copy of slocal, so later changes to slocal do
	    // not affect it. The condition code is generated with the item index as a suffix, for
	    // example "_3" for the fourth item.
	    c.cond.ceProcParam = new Vector();
	    c.cond.ceProcParam.addAll(slocal);
	    // if this sequential process consists only a guard
	    if (lprocess == 1)
	      c.cond.genAllNew(named, "_" + j, id, slocal);
	    else
	      c.cond.genAllNew(named, "_" + j, id, slocal);
	  }
	  // printPromela the action
	  switch (c.capType) {
	  // Type 0 is displayed as "new": it introduces fresh names and runs block1 with them.
	  case 0:
	    {
	      // merge both parameters and local varialbes into one
	      Vector tmpParam = new Vector();
	      // tmpParam holds the locals plus each new name that is not already a local, each added
	      // as an unflagged entry bound to the capability's env. For example, local [x] and param
	      // [x, n] give [x, n].
	      tmpParam.addAll(local);
	      // adding parmameter
	      for (int k = 0; k < c.param.size(); k++) {
		boolean found2 = false;
		for (q = 0; q < tmpParam.size(); q++) {
		  if (((EntryLET) tmpParam.elementAt(q)).name.compareTo((String) c.param.elementAt(k)) == 0) {
		    found2 = true;
		    break;
		  }
		}
		if (!found2) {
		  EntryLET e = new EntryLET(false, (String)c.param.elementAt(k));
		  e.exp = new ArithExp(51);
		  e.exp.env = c.env;
		  e.exp.lname = e.name;
		  tmpParam.add(e);
		}
	      }
	      // clean up c.block1
	      c.block1.cleanUp();
	      // test whether it can be merge into local
	      int childs2 = c.block1.childAmb == null? 0: c.block1.childAmb.size();
	      int abss2 = c.block1.abs == null? 0: c.block1.abs.size();
	      int lprocess2 = c.block1.process == null? 0: c.block1.process.size();
	      // When block1 is a single sequence with no child ambients, a proctype for that sequence
	      // is printed here, named after its head capability's procId. Its parameter list also
	      // includes the new names.
	      if (lprocess2 == 1 && childs2 == 0) {
		Vector amb2 = (Vector) c.block1.process.elementAt(0);
		// it can be merged into local, do it now
		System.out.print("proctype " + ((Capability) amb2.elementAt(0)).procId +
				 "(byte parent; byte amb_pid; chan loc_chan");
		for (int k = 0; k < tmpParam.size(); k++)
		  System.out.print("; int " + ((EntryLET) tmpParam.elementAt(k)).name);
		System.out.println(") {");
		// fill the body of the proctype
		amb2 = (Vector) c.block1.process.elementAt(0);
		Vector local2 = new Vector();
		// printLocal declares the flagged variables inside the proctype and clears those flags.
		// Because entries are shared, this also clears the flags on the entries from local that
		// were copied in.
		printLocal(amb2, local2, local);
		for (int k = 0; k < amb2.size(); k++) {
		  if (amb2.elementAt(k) instanceof Ambient) {
		    Ambient a2 = (Ambient) amb2.elementAt(k);
		    // Ambients inside the sequence are started with only the id followed by the local
		    // expressions, whereas capabilities emit their own Promela code.
		    System.out.print("   run " + a2.procId + "(" + id);
		    for (int l = 0; l < local2.size(); l++) {
		      System.out.print(", ");
		      ((EntryLET) local2.elementAt(l)).exp.display();
		    }
		    System.out.println(");");
		  }
		  if (amb2.elementAt(k) instanceof Capability)
		    ((Capability) amb2.elementAt(k)).genPromela(i, k, ((Capability) amb2.elementAt(0)).procId, "_" + k, id, local2);
		}
		System.out.println("}");
	      }
	      // generate the inner processes first
	      c.block1.genAll(named, id, tmpParam);
	      // print its G (guard); a local hidden by a new name is not passed (see Capability case 0)
	      System.out.print("proctype " + c.procId + "(byte parent; byte amb_pid; chan loc_chan");
	      // A local whose name is reused by a new name is left out of the signature, because
	      // inside this proctype that name refers to the fresh id instead.
	      for (int k = 0; k < slocal.size(); k++)
		if (!c.param.contains(((EntryLET) slocal.elementAt(k)).name))
		  System.out.print("; int " + ((EntryLET) slocal.elementAt(k)).name);
	      System.out.println(") {");
	      c.block1.cleanUp();
	      Vector local2 = new Vector();
	      childs2 = c.block1.childAmb == null? 0: c.block1.childAmb.size();
	      abss2 = c.block1.abs == null? 0: c.block1.abs.size();
	      lprocess2 = c.block1.process == null? 0: c.block1.process.size();
	      // one fresh id per new name
	      System.out.println("   byte my_id;");
	      for (int k = 1; k < c.param.size(); k++)
		System.out.println("   byte my_id" + k + ";");
	      // Ids are taken from the global counter in one atomic step. For example, with two new
	      // names: my_id = Amb_id; my_id1 = Amb_id + 1; Amb_id = Amb_id + 2.
	      System.out.println("   atomic {");
	      System.out.println("      my_id = Amb_id;");
	      for (int k = 1; k < c.param.size(); k++)
		System.out.println("      my_id" + k + " = Amb_id + " + String.valueOf(k) + ";");
	      System.out.println("      Amb_id = Amb_id + " + c.param.size() + ";");
	      System.out.println("   };");
	      System.out.println("   printf(\"" + c.name + " = %d\\n\", my_id);");
	      /*
	       * create process list
	       */
	      if (lprocess2 + childs2 > 0) {
		System.out.println("   atomic {");
		int ischild = 0, isproc = 0;
		// childs
		for (q = 0; q < childs2; q++) {
		  ischild = 0;
		  System.out.print("      run " + ((Ambient) c.block1.childAmb.elementAt(q)).procId + "(" + id);
		  // Each local that matches a new name is passed as that name's fresh id; any other local
		  // is passed as its expression. ischild counts the matches.
		  for (int l = 0; l < slocal.size(); l++) {
		    boolean found2 = false;
		    int p;
		    for (p = 0; p < c.param.size(); p++) {
		      if (((EntryLET) slocal.elementAt(l)).name.compareTo((String) c.param.elementAt(p)) == 0) {
			found2 = true;
			break;
		      }
		    }
		    if (found2) {
		      if (p == 0)
			System.out.print(", my_id");
		      else
			System.out.print(", my_id" + p);
		      ischild++;
		    }
		    else {
		      System.out.print(", ");
		      ((EntryLET) slocal.elementAt(l)).exp.display();
		    }
		  }
		  // The fresh ids from index ischild onwards are then appended. For example, with slocal
		  // [x, n] and param [n, m], x is shown as its expression, n becomes my_id (ischild = 1),
		  // and then my_id1 is appended.
		  for (int l = ischild; l < c.param.size(); l++) {
		    if (l == 0)
		      System.out.print(", my_id");
		    else
		      System.out.print(", my_id" + l);
		  }
		  System.out.println(");");
		}
		// processes
		for (q = 0; q < lprocess2; q++) {
		  Vector amb2 = (Vector) c.block1.process.elementAt(q);
		  isproc = 0;
		  // Unlike ambients, sequences receive parent, the id and loc_chan first, matching the
		  // proctype signatures printed in this class.
		  System.out.print("      run " + ((Capability) amb2.elementAt(0)).procId + "(parent, " + id + ", loc_chan");
		  for (int l = 0; l < slocal.size(); l++) {
		    boolean found2 = false;
		    int p;
		    for (p = 0; p < c.param.size(); p++)
		      if (((EntryLET) slocal.elementAt(l)).name.compareTo((String) c.param.elementAt(p)) == 0) {
			found2 = true;
			break;
		      }
		    if (found2) {
		      if (p == 0)
			System.out.print(", my_id");
		      else
			System.out.print(", my_id" + p);
		      // The arguments are built exactly as for child ambients, counting matches in isproc.
		      isproc++;
		    }
		    else {
		      System.out.print(", ");
		      ((EntryLET) slocal.elementAt(l)).exp.display();
		    }
		  }
		  for (int l = isproc; l < c.param.size(); l++) {
		    if (l == 0)
		      System.out.print(", my_id");
		    else
		      System.out.print(", my_id" + l);
		  }
		  System.out.println(");");
		}
		System.out.println("   }");
	      }
	      // printPromela ending
	      System.out.println("}");
	      break;
	    }
	  // Type 22 is displayed as replication "!".
	  case 22: {
	      c.block1.cleanUp();
	      Body replic = new Body();
	      // only a single guarded sequence is allowed
	      int childs2 = c.block1.childAmb == null? 0: c.block1.childAmb.size();
	      int abss2 = c.block1.abs == null? 0: c.block1.abs.size();
	      int lprocess2 = c.block1.process == null? 0: c.block1.process.size();
	      // A replication must be exactly one sequence with no children or abstractions; otherwise
	      // the program prints an error and exits with status 1.
	      if (childs2 != 0 || abss2 != 0 || lprocess2 != 1) {
		System.out.println("ERROR: only guarded replications (of the form '!M.P') are allowed!");
		System.exit(1);
	      }
	      Vector amb2 = (Vector) c.block1.process.elementAt(0);
	      // The head must be an ordinary guard: an Ambient, an Abstraction, or a capability of
	      // type 22, 52, 42 or 25 at the head also ends the run with an error.
	      if (amb2.elementAt(0) instanceof Ambient || amb2.elementAt(0) instanceof Abstraction) {
		System.out.println("ERROR: only guarded replications (of the form '!M.P') are allowed!");
		System.exit(1);
	      } else if (amb2.elementAt(0) instanceof Capability &&
			 (((Capability) amb2.elementAt(0)).capType == 22 ||
			  ((Capability) amb2.elementAt(0)).capType == 52 ||
			  ((Capability) amb2.elementAt(0)).capType == 42 ||
			  ((Capability) amb2.elementAt(0)).capType == 25)) {
		System.out.println("ERROR: only guarded replications (of the form '!M.P') are allowed!");
		System.exit(1);
	      }
	      // collect the locals of the guarded sequence
	      Vector tmpParam = new Vector();
	      calLocal(amb2, tmpParam, local);
	      // replic reuses block1's vectors for children and abstractions, but gets a new sequence
	      // that holds everything after the guard, so inner code is generated for the continuation
	      // only.
	      replic.childAmb = c.block1.childAmb;
	      replic.abs = c.block1.abs;
	      // remove the guard
	      amb2 = (Vector) c.block1.process.elementAt(0);
	      Vector p= new Vector();
	      for (int k = 1; k < amb2.size(); k++)
		p.addElement(amb2.elementAt(k));
	      replic.process = new Vector();
	      replic.process.addElement(p);
	      replic.genAll(named, id, tmpParam);
	      if (lprocess2 == 1) {
		Vector tmpParam2 = new Vector();
		calLocal(amb2, tmpParam2, local);
		// When anything follows the guard, a helper proctype named procId + "_0" runs that
		// continuation from item 1 on.
		if (amb2.size() > 1) {
		  System.out.print("proctype " + c.procId + "_0(byte parent; byte amb_pid; chan loc_chan");
		  for (int k = 0; k < tmpParam2.size(); k++)
		    System.out.print("; int " + ((EntryLET) tmpParam2.elementAt(k)).name);
		  System.out.println(") {");
		  for (int k = 1; k < amb2.size(); k++) {
		    if (amb2.elementAt(k) instanceof Ambient) {
		      Ambient a2 = (Ambient) amb2.elementAt(k);
		      System.out.print("   run " + a2.procId + "(" + id);
		      for (int l = 0; l < tmpParam2.size(); l++) {
			System.out.print(", ");
			((EntryLET) tmpParam2.elementAt(l)).exp.display();
		      }
		      System.out.println(");");
		    }
		    if (amb2.elementAt(k) instanceof Capability)
		      ((Capability) amb2.elementAt(k)).genPromela(i, k, c.procId + "_0", "_" + k, id, tmpParam2);
		  }
		  System.out.println("}");
		}
		// start printing process
		System.out.print("proctype " + c.procId + "(byte parent; byte amb_pid; chan loc_chan");
		for (int k = 0; k < local.size(); k++)
		  System.out.print("; int " + ((EntryLET) local.elementAt(k)).name);
		System.out.println(") {");
		// printing local definition
		printLocal(amb2, tmpParam2, local);
		// The label is numbered by the sequence index; for sequence 2 it is end_re_2, and the goto
		// below jumps back to it.
		System.out.println("end_re_" + i + ": skip;");
		// genPromela
		((Capability) amb2.elementAt(0)).genPromela(i, 0, c.procId, "_0", id, tmpParam2);
		// do recursion
		if (amb2.size() > 1) {
		  System.out.print("   run " + c.procId + "_0(parent, " + id + ", loc_chan");
		  for (q = 0; q < tmpParam2.size(); q++) {
		    System.out.print(", ");
		    ((EntryLET) tmpParam2.elementAt(q)).exp.display();
		  }
		  System.out.println(");");
		}
		System.out.println("   goto end_re_" + i + ";");
		System.out.println("}");
	      }
	      break;
	    }
	  // Type 23 is displayed as if ... else ... fi.
	  case 23: {
	      Body choice = new Body();

	      // generate every branch of the choice on its own
	      choice.process.addElement(c.block1.process.elementAt(0));
	      choice.genAll(named, id, local);
	      for (int k = 1; k < c.block1.process.size(); k++) {
		choice.process.set(0, c.block1.process.elementAt(k));
		choice.genAll(named, id, local);
	      }
	      // for if then else fi
	      if (c.block2 != null) {
		c.block2.cleanUp();
		c.block2.genAll(named, id, local);
	      }
	      break;
	    }
	  case 25:
	  case 42:
	  case 52: {
	      // clean up c.block1
	      c.block1.cleanUp();
	      // test whether it can be merge into local
	      int childs2 = c.block1.childAmb == null? 0: c.block1.childAmb.size();
	      int abss2 = c.block1.abs == null? 0: c.block1.abs.size();
	      int lprocess2 = c.block1.process == null? 0: c.block1.process.size();
	      // amb2 stays null when block1 has no sequence; the && below short-circuits on lprocess2
	      // == 1 before amb2 is used.
	      Vector amb2 = lprocess2 == 0? null: (Vector) c.block1.process.elementAt(0);
	      // A single sequence with no child ambients, whose head is not a replication, gets its
	      // own proctype here. A head of type 22 is left to the recursive call, which builds its
	      // replication proctypes.
	      if (lprocess2 == 1 && childs2 == 0 && ((Capability) amb2.elementAt(0)).capType != 22) {
		// it can be merged into local, do it now
		System.out.print("proctype " + ((Capability) amb2.elementAt(0)).procId + "(byte parent; byte amb_pid; chan loc_chan");
		for (int k = 0; k < slocal.size(); k++)
		  System.out.print("; int " + ((EntryLET) slocal.elementAt(k)).name);
		System.out.println(") {");
		// fill the body of the proctype
		amb2 = (Vector) c.block1.process.elementAt(0);
		Vector local2 = new Vector();
		printLocal(amb2, local2, local);
		for (int k = 0; k < amb2.size(); k++) {
		  if (amb2.elementAt(k) instanceof Ambient) {
		    Ambient a2 = (Ambient) amb2.elementAt(k);
		    System.out.print("   run " + a2.procId + "(" + id);
		    for (int l = 0; l < local2.size(); l++) {
		      System.out.print(", ");
		      ((EntryLET) local2.elementAt(l)).exp.display();
		    }
		    System.out.println(");");
		  }
		  if (amb2.elementAt(k) instanceof Capability)
		    ((Capability) amb2.elementAt(k)).genPromela(i, k, ((Capability) amb2.elementAt(0)).procId, "_" + k, id, local2);
		}
		System.out.println("}");
	      }
	      // Runs for every type 25, 42 and 52 capability, whether or not the proctype above was
	      // printed.
	      c.block1.genAll(named, id, local);
	      break;
	    }
	  }
	}
    }

    // generate other sequence proc list
    if (lprocess >= 1 && childs + lprocess > 1)
      for (int i = 0; i < lprocess; i++) {
	Vector amb = (Vector) process.elementAt(i);
	if (amb.elementAt(0) instanceof Capability) {
	  procName = ((Capability) amb.elementAt(0)).procId;
	  lastType = ((Capability) amb.elementAt(0)).capType;
	}
	if (amb.elementAt(0) instanceof Ambient)
	  procName = ((Ambient) amb.elementAt(0)).procId;
	if (amb.elementAt(0) instanceof Abstraction)
	  procName = ((Abstraction) amb.elementAt(0)).procId;
	// Sequences headed by type 0, 25 or 22 already got proctypes in the first loop, and sequences
	// headed by an ambient or abstraction are skipped here.
	if (amb.elementAt(0) instanceof Capability && lastType != 0 && lastType != 25 && lastType != 22) {
	  // printPromela the proctype
	  System.out.print("proctype " + procName + "(byte parent; byte amb_pid; chan loc_chan");
	  // These proctypes take the incoming params, not the per-sequence locals.
	  for (int k = 0; k < params.size(); k++)
	    System.out.print("; int " + ((EntryLET) params.elementAt(k)).name);
	  System.out.println(") {");
	  // fill the body of the proctype
	  Vector local2 = new Vector();
	  printLocal(amb, local2, params);
	  for (int k = 0; k < amb.size(); k++) {
	    if (amb.elementAt(k) instanceof Ambient) {
	      Ambient a2 = (Ambient) amb.elementAt(k);
	      System.out.print("   run " + a2.procId + "(" + id);
	      for (int l = 0; l < local2.size(); l++) {
		System.out.print(", ");
		((EntryLET) local2.elementAt(l)).exp.display();
	      }
	      System.out.println(");");
	    }
	    if (amb.elementAt(k) instanceof Capability)
	      ((Capability) amb.elementAt(k)).genPromela(i, k, procName, "_" + k, id, local2);
	  }
	  System.out.println("}");
	}
      }

    // genPromela children
    for (int i = 0; i < childs; i++) {
      Ambient a = (Ambient) childAmb.elementAt(i);
      // Children are processed after this body's own sequences, with a prefix that includes the
      // child's index, such as name_0_.
      a.body.genAllProcess(a.name + "_" + i + "_", id, params);
    }
  }

  /*
   * insert the entries of the first vector into the second one,
   * skipping names that are already present
   */
  static void appendLocal(Vector first, Vector last) {
    // Does nothing when either list is null.
    if (first == null || last == null)
      return;
    // adding from above locals
    for (int i = 0; i < first.size(); i++) {
      EntryLET e = (EntryLET) first.elementAt(i);
      int found = 0;
      // The search for an existing name starts at index i of last, not at 0.
      for (int k = i; k < last.size(); k++) {
	EntryLET e2 = (EntryLET) last.elementAt(k);
	if (e.name.compareTo(e2.name) == 0) {
	  found = 1;
	  break;
	}
      }
      // A missing entry is inserted at position i, so first's entries stay in their own order at
      // the front. For example, first [a, b] and last [c] give [a, b, c]. The same EntryLET object
      // is inserted, not a copy.
      if (found == 0)
	last.add(i, e);
    }
  }

  /*
   * calculate the locals of the process seq and print the
   * declarations of those flagged as new, then clear the flags
   */
  static void printLocal(Vector seq, Vector local, Vector okDef) {
    // Tracks whether "int" has been printed yet, so the first flagged name follows it and later
    // ones follow a comma.
    int declared = 0;

    // calLocal fills local first; the null check after it only protects the printing loop.
    calLocal(seq, local, okDef);
    if (seq == null || local == null)
      return;
    // genPromela local
    for (int q = 0; q < local.size(); q++) {
      EntryLET e = (EntryLET) local.elementAt(q);
      if (declared == 0 && e.flag) {
	System.out.print("   int " + e.name);
	declared = 1;
      }
      else if (e.flag) {
	System.out.print(", " + e.name);
	declared = 1;
      }
      // clear the flag
      e.flag = false;
      // The semicolon is printed at the last entry, and only if something was declared. For
      // example, [x(false), y(true), z(true)] prints "   int y, z;", while an all-unflagged list
      // prints nothing.
      if (q == local.size() - 1 && declared != 0)
	System.out.println(";");
    }
  }
  /**
   * Computes the locals like printLocal but prints nothing; it only clears the flags so nothing is
   * declared later.
   */
  static void softPrintLocal(Vector seq, Vector local, Vector okDef) {
    calLocal(seq, local, okDef);
    if (seq == null || local == null)
      return;
    // clear the flags without printing
    for (int q = 0; q < local.size(); q++) {
      EntryLET e = (EntryLET) local.elementAt(q);
      if (e.flag) e.flag = false;
    }
  }
  static void calLocal(Vector seq, Vector local, Vector okDef) {
    // Entries from okDef come first and are shared by reference, so a later expression overwrite
    // also changes the caller's entry.
    appendLocal(okDef, local);
    Vector tmpDef = new Vector();
    if (seq == null || local == null) return;
    // including variables used by the capabilities
    for (int q = 0; q < seq.size(); q++)
      if (seq.elementAt(q) instanceof Capability) {
	Capability c = (Capability) seq.elementAt(q);
	// For capabilities of these types, each parameter name not yet in local is added as a flagged
	// entry, which printLocal will declare.
	if (c.param != null && (c.capType == 14 || c.capType == 11 ||
				c.capType == 12 || c.capType == 13 ||
				c.capType == 8 || c.capType == 9 ||
				c.capType == 10 || c.capType == 42)) {
	  for (int k = 0; k < c.param.size(); k++) {
	    int found = 0;
	    for (int l = 0; l < local.size() ; l++)
	      if (((String) c.param.elementAt(k)).compareTo(((EntryLET) local.elementAt(l)).name) == 0) {
		found = 1;
		break;
	      }
	    if (found == 0) {
	      EntryLET e = new EntryLET(true, (String) c.param.elementAt(k));
	      e.exp = new ArithExp(51);
	      e.exp.lname = (String) c.param.elementAt(k);
	      e.exp.env = c.env;
	      local.addElement(e);
	    }
	  }
	} else if (c.capType == 23) {
	  if (c.block1 != null && c.block1.process != null)
	    for (int k = 0; k < c.block1.process.size(); k++)
	      calLocal((Vector) c.block1.process.elementAt(k), local, tmpDef);
	  if (c.block2 != null && c.block2.process != null)
	    for (int k = 0; k < c.block2.process.size(); k++)
	      calLocal((Vector) c.block2.process.elementAt(k), local, tmpDef);
	} else if (c.param != null && c.capType == 52) {
	  for (int k = 0; k < c.param.size(); k++) {
	    int found = 0;
	    int l;
	    for (l = 0; l < local.size(); l++)
	      if (((EntryLET) c.param.elementAt(k)).name.compareTo(((EntryLET) local.elementAt(l)).name) == 0) {
		found = 1;
		break;
	      }
	    if (found == 0) {
	      EntryLET e = new EntryLET(false, ((EntryLET) c.param.elementAt(k)).name);
	      e.exp = ((EntryLET) c.param.elementAt(k)).exp;
	      local.addElement(e);
	    } else
	      ((EntryLET) local.elementAt(l)).exp = ((EntryLET) c.param.elementAt(k)).exp;
	  }
	} else if (c.capType == 27 || c.capType == 28) {
	  // add room for temporary substitute variables
	  int found = 0;
	  for (int l = 0; l < local.size() ; l++)
	    if (((EntryLET) local.elementAt(l)).name.compareTo("__loc1") == 0) {
	      found = 1;
	      break;
	    }
	  // Only __loc1 is checked, so a second type 27 or 28 capability in the same list does not add
	  // the three names again.
	  if (found == 0)
	    for (int l = 0; l < 3; l++) {
	      EntryLET e = new EntryLET(true, "__loc" + l);
	      e.exp = new ArithExp(51);
	      e.exp.lname = "__loc" + l;
	      e.exp.env = c.env;
	      local.addElement(e);
	    }
	}
      }
  }

  /*
  ** generate the Promela processes for all child ambients of the body
  **
  ** named: the ambient name, used as prefix
  ** id:   the ambient's unique id in the machine
  ** params:  the parameters the parents has, and need to be passed down
  */
  void genAllAmb(String named, String id, Vector params) {
    int childs;
    int lprocess;
    int abss;

    // cleanUp first moves head ambients into childAmb, so the loop sees every child.
    cleanUp();
    childs = (childAmb == null)? 0: childAmb.size();
    abss = (abs == null)? 0: abs.size();
    lprocess = (process == null)? 0: process.size();
    // generate children
    for (int i = 0; i < childs; i++) {
      Ambient a = (Ambient) childAmb.elementAt(i);
      // Each child's descendants are generated before the child's own proctype, with a prefix that
      // includes the child's index.
      a.body.genAllAmb(a.name + "_" + i + "_", id, params);
      a.genPromela(named, id, params);
    }
  }

  /**
   * The three passes run in this order, and each one starts with cleanUp on this body.
   */
  void genAll(String named, String id, Vector params) {
    genAllAbs(named, id, params);
    genAllProcess(named, id, params);
    genAllAmb(named, id, params);
  }

  /*
  ** Display the Body
  **
  ** Notes:
  **
  ** depth: used by the whitespace
  ** first: whether parallel processes are separated by '|'
  **
  */
  void display(int depth, boolean first) {
    // Prints the body as source text. Parallel parts are joined by "|", and an empty body prints
    // "0". Child ambients print first, then abstractions, then sequences. A nested ambient,
    // abstraction or block is printed inline, as in "name[ ... ]", when its body has at most one
    // sequence and no children or abstractions; otherwise it is printed on new lines indented by
    // depth + n + 2.
    int childs, lprocess;
    int abss;
    int childs2, abss2, lprocess2;

    int i, n;

    cleanUp();
    if (childAmb.size() + abs.size() + process.size() == 0)
      System.out.print("0");
    else {
      // printPromela the child ambients
      for (i = 0; i < childAmb.size(); i++) {	// the child ambients
	((Ambient) childAmb.elementAt(i)).display(depth + 1);
	if ((childAmb.size() - 1) > i)
	  System.out.println("\n" + Enum.space(depth) + "| ");
      }
      // A separator is printed between the child ambients and the abstractions only when both
      // exist.
      if (childAmb.size() > 0 && abs.size() > 0)
	System.out.println("\n" + Enum.space(depth) + "| ");
      // printPromela the composite abstraction
      for (i = 0; i < abs.size(); i++) {	// the abstraction
	((Abstraction) abs.elementAt(i)).display(depth + 1);
	if ((abs.size() - 1) > i)
	  System.out.println("\n" + Enum.space(depth) + "| ");
      }
      // Likewise, sequences are separated from any preceding ambients or abstractions.
      if ((abs.size() > 0 || childAmb.size() > 0) && process.size() > 0)
	System.out.print("\n" + Enum.space(depth) + "|  ");
      for (i = 0; i < process.size(); i++) {	// the process
	Vector amb = (Vector) process.elementAt(i);
	for (n = 0; n < amb.size(); n++) {
	  if (amb.elementAt(n) instanceof Ambient) {
	    Ambient a = (Ambient) amb.elementAt(n);
	    childs2 = (a.body.childAmb == null)? 0: a.body.childAmb.size();
	    abss2 = (a.body.abs == null)? 0: a.body.abs.size();
	    lprocess2 = (a.body.process == null)? 0: a.body.process.size();
	    // Names and labels are printed through the item's env, so the text shows what each name
	    // resolves to there.
	    if (a.labelName != null)
	      System.out.print("label " + a.env.lookUp(a.labelName) + ": ");
	    // do we have more?
	    if (lprocess2 <= 1 && childs2 + abss2 <= 0) {
	      System.out.print(a.env.lookUp(a.name) + "[ ");
	      a.body.display(0, true);
	      System.out.print(" ]");
	    }
	    else {
	      System.out.println(a.env.lookUp(a.name) + "[ ");
	      a.body.display(depth + n + 2, true);
	      System.out.print("\n" + Enum.space(depth + n + 1) + "]");
	    }
	  } else if (amb.elementAt(n) instanceof Abstraction) { // abs
	    Abstraction a = (Abstraction) amb.elementAt(n);

	    childs2 = (a.body.childAmb == null)? 0: a.body.childAmb.size();
	    abss2 = (a.body.abs == null)? 0: a.body.abs.size();
	    lprocess2 = (a.body.process == null)? 0: a.body.process.size();
	    if (a.labelName != null)
	      System.out.print("label " + a.env.lookUp(a.labelName) + ": ");
	    System.out.print("proc " + a.env.lookUp(a.name) + "(");
	    for (int m = 0; m < a.param.size(); m++) {
	      System.out.print("" + a.env.lookUp((String) a.param.elementAt(m)));
	      if (a.param.size() - 1 > m)
		System.out.print(",");
	    }
	    System.out.print(") ");
	    // do we have more?
	    if (lprocess2 <= 1 && childs2 + abss2 <= 0) {
	      System.out.print("{ ");
	      a.body.display(0, true);
	      System.out.print(" }");
	    }
	    else {
	      System.out.print("{\n");
	      a.body.display(depth + n + 2, true);
	      System.out.print("\n" + Enum.space(depth + n + 1) + "}");
	    }
	  } else if (amb.elementAt(n) instanceof Capability) {
	    Capability c = (Capability) amb.elementAt(n);
	    // the first action need to printPromela its spaces
	    if (i == 0 && n == 0 && childAmb.size() == 0 && abs.size() == 0 && process.size() > 1)
	      System.out.print(Enum.space(depth + 1));
	    // Type 25 prints its block in braces, inline or across lines under the same one-sequence
	    // rule.
	    if (c.capType == 25) {
	      childs2 = (c.block1.childAmb == null)? 0: c.block1.childAmb.size();
	      abss2 = (c.block1.abs == null)? 0: c.block1.abs.size();
	      lprocess2 = (c.block1.process == null)? 0: c.block1.process.size();
	      // printPromela label
	      if (c.labelName != null)
		System.out.print("label " + c.env.lookUp(c.labelName) + ": ");
	      // do we have more?
	      if (lprocess2 <= 1 && childs2 + abss2 <= 0) {
		System.out.print("{ ");
		c.block1.display(0, true);
		System.out.print(" }");
	      } else {
		System.out.print("{\n");
		c.block1.display(depth + n + 2, true);
		System.out.print("\n" + Enum.space(depth + n + 1) + "}");
	      }
	    } else if (c.capType == 0) {
	      // printPromela label
	      if (c.labelName != null)
		System.out.print("label " + c.env.lookUp(c.labelName) + ": ");
	      // printPromela condition
	      if (c.cond != null) {
		System.out.print("< ");
		c.cond.display();
		System.out.print(" > ");
	      }

	      // printPromela new variables
	      System.out.print("new ");
	      // The new names are printed comma-separated, and block1 follows without braces when it
	      // is small.
	      for (int m = 0; m < c.param.size(); m++) {
		System.out.print("" + c.env.lookUp((String) c.param.elementAt(m)));
		if (c.param.size() - 1 > m)
		  System.out.print(",");
	      }
	      System.out.print(" ");
	      // block
	      childs2 = (c.block1.childAmb == null)? 0: c.block1.childAmb.size();
	      abss2 = (c.block1.abs == null)? 0: c.block1.abs.size();
	      lprocess2 = (c.block1.process == null)? 0: c.block1.process.size();
	      // do we have more?
	      if (lprocess2 <= 1 && childs2 + abss2 <= 0)
		c.block1.display(depth + n + 1, true);
	      else {
		System.out.print("{\n");
		c.block1.display(depth + n + 2, true);
		System.out.print("\n" + Enum.space(depth + n + 1) + "}");
	      }
	    } else if (c.capType == 52) {
	      // printPromela label
	      if (c.labelName != null)
		System.out.print("label " + c.env.lookUp(c.labelName) + ": ");
	      // printPromela condition
	      if (c.cond != null) {
		System.out.print("< ");
		c.cond.display();
		System.out.print(" > ");
	      }

	      // printPromela let bindings
	      System.out.print("let ");
	      // Each binding is printed as "name = expression", with commas between bindings.
	      for (int m = 0; m < c.param.size(); m++) {
		System.out.print(((EntryLET) c.param.elementAt(m)).name + " = ");
		((EntryLET) c.param.elementAt(m)).exp.display();
		if (m < c.param.size() - 1)
		  System.out.print(", ");
	      }
	      System.out.print(" in ");
	      // block
	      childs2 = (c.block1.childAmb == null)? 0: c.block1.childAmb.size();
	      abss2 = (c.block1.abs == null)? 0: c.block1.abs.size();
	      lprocess2 = (c.block1.process == null)? 0: c.block1.process.size();
	      // do we have more?
	      if (lprocess2 <= 1 && childs2 + abss2 <= 0)
		c.block1.display(depth + n + 1, true);
	      else {
		System.out.print("{\n");
		c.block1.display(depth + n + 2, true);
		System.out.print("\n" + Enum.space(depth + n + 1) + "}");
	      }
	    } else if (c.capType == 22) {	/* !M.P */
	      // printPromela label
	      if (c.labelName != null)
		System.out.print("label " + c.env.lookUp(c.labelName) + ": ");
	      if (c.cond != null) {
		System.out.print("< ");
		c.cond.display();
		System.out.print(" > ");
	      }
	      System.out.print("! ");
	      childs2 = (c.block1.childAmb == null)? 0: c.block1.childAmb.size();
	      abss2 = (c.block1.abs == null)? 0: c.block1.abs.size();
	      lprocess2 = (c.block1.process == null)? 0: c.block1.process.size();
	      // do we have more?
	      if (lprocess2 <= 1 && childs2 + abss2 <= 0)
		c.block1.display(depth + n + 1, true);
	      else {
		System.out.print("{\n");
		c.block1.display(depth + n + 2, true);
		System.out.print("\n" + Enum.space(depth + n + 1) + "}");
	      }
	    } else if (c.capType == 23) { 	/* if  then else fi */
	      if (c.labelName != null)
		System.out.print("label " + c.env.lookUp(c.labelName) + ": ");
	      if (c.cond != null) {
		System.out.print("< ");
		c.cond.display();
		System.out.print(" > ");
	      }
	      // Alternatives in block1 are displayed with first = false, so they are separated by
	      // spaces instead of "|".
	      System.out.print("if");
	      // printPromela second param
	      childs2 = c.block1.childAmb == null? 0: c.block1.childAmb.size();
	      abss2 = (c.block1.abs == null)? 0: c.block1.abs.size();
	      lprocess2 = (c.block1.process == null)? 0: c.block1.process.size();
	      // do we have more?
	      if (lprocess2 <= 1 && childs2 + abss2 <= 0) {
		System.out.print("\n");
		System.out.print(Enum.space(depth + n + 2));
		c.block1.display(depth + n + 2, false);
	      } else {
		System.out.print("\n");
		c.block1.display(depth + n + 2, false);
	      }
              // The else branch is printed only when block2 has content. It is cleaned afterwards,
              // so the emptiness check sees block2 as it was.
              if (c.block2.childAmb.size() + c.block2.abs.size() + c.block2.process.size() > 0) {
                c.block2.cleanUp();
                childs2 = c.block2.childAmb == null? 0: c.block2.childAmb.size();
                abss2 = c.block2.abs == null? 0: c.block2.abs.size();
                lprocess2 = c.block2.process == null? 0: c.block2.process.size();
                // do we have more?
                if (lprocess2 <= 1 && childs2 + abss2 <= 0) {
                  System.out.print("\n" + Enum.space(depth + n + 1) + "else ");
                  c.block2.display(depth + n + 2, true);
                } else {
                  System.out.print("\n" + Enum.space(depth + n + 1) + "else {\n");
                  c.block2.display(depth + n + 2, true);
                  System.out.print("\n" + Enum.space(depth + n + 1) + "}\n");
                }
              }
	      System.out.print("\n" + Enum.space(depth + n + 1) + "fi");
	      // A dot follows fi only when more items come after it in the sequence.
	      if (amb.size() - 1 > n)
		System.out.print(".");
	    } else if (c.capType == 42) {	/* find M: cond for P */
	      // printPromela label
	      if (c.labelName != null)
		System.out.print("label " + c.env.lookUp(c.labelName) + ": ");
	      // printPromela new variables
	      System.out.print("find ");
	      for (int m = 0; m < c.param.size(); m++) {
		System.out.print("" + c.env.lookUp((String) c.param.elementAt(m)));
		if (c.param.size() - 1 > m)
		  System.out.print(",");
	      }
	      System.out.print(" : ");
	      c.cond.display();
	      System.out.print(" for ");
	      // block
	      childs2 = (c.block1.childAmb == null)? 0: c.block1.childAmb.size();
	      abss2 = (c.block1.abs == null)? 0: c.block1.abs.size();
	      lprocess2 = (c.block1.process == null)? 0: c.block1.process.size();
	      // do we have more?
	      if (lprocess2 <= 1 && childs2 + abss2 <= 0)
		c.block1.display(depth + n + 1, true);
	      else {
		System.out.print("{\n");
		c.block1.display(depth + n + 2, true);
		System.out.print("\n" + Enum.space(depth + n + 1) + "}");
	      }
	    } else if (c.capType == 43) {	/* within M do P else Q */
	      // printPromela label
	      if (c.labelName != null)
		System.out.print("label " + c.env.lookUp(c.labelName) + ": ");
	      if (c.cond != null) {
		System.out.print("< ");
		c.cond.display();
		System.out.print(" > ");
	      }
	      System.out.print("within " + c.env.lookUp(c.name) + " do ");
	      childs2 = (c.block1.childAmb == null)? 0: c.block1.childAmb.size();
	      abss2 = (c.block1.abs == null)? 0: c.block1.abs.size();
	      lprocess2 = (c.block1.process == null)? 0: c.block1.process.size();
	      // do we have more?
	      if (lprocess2 <= 1 && childs2 + abss2 <= 0)
		c.block1.display(depth + n + 1, true);
	      else {
		System.out.print("{\n");
		c.block1.display(depth + n + 2, true);
		System.out.print("\n" + Enum.space(depth + n + 1) + "}");
	      }

	      // printPromela else
	      c.block2.cleanUp();
	      childs2 = (c.block2.childAmb == null)? 0: c.block2.childAmb.size();
	      abss2 = (c.block2.abs == null)? 0: c.block2.abs.size();
	      lprocess2 = (c.block2.process == null)? 0: c.block2.process.size();
	      // The else branch of within is printed only when block2 is non-empty after cleanUp.
	      if (lprocess2 + childs2 + abss2 > 0) { // non-empty else branch
		System.out.print(" else ");
		if (lprocess2 <= 1 && childs2 + abss2 <= 0)
		  c.block2.display(depth + n + 1, true);
		else {
		  System.out.print("{\n");
		  c.block2.display(depth + n + 2, true);
		  System.out.print("\n" + Enum.space(depth + n + 1) + "}");
		}
	      }
	    } else
	      c.display(0);		// single process
	  }
	}
	// A sequence that ends in a plain capability gets a trailing "0". Types 25, 22, 43, 0, 42, 52
	// and 23 are excluded because they end in a printed block.
	if (amb.size() > 0 && amb.elementAt(amb.size() - 1) instanceof Capability &&
	    ((Capability) amb.elementAt(amb.size() - 1)).capType != 25 &&
	    ((Capability) amb.elementAt(amb.size() - 1)).capType != 22 &&
	    ((Capability) amb.elementAt(amb.size() - 1)).capType != 43 &&
	    ((Capability) amb.elementAt(amb.size() - 1)).capType != 0 &&
	    ((Capability) amb.elementAt(amb.size() - 1)).capType != 42 &&
	    ((Capability) amb.elementAt(amb.size() - 1)).capType != 52 &&
	    ((Capability) amb.elementAt(amb.size() - 1)).capType != 23)
	  System.out.print("0");
	// Sequences are separated by "|" at the top level. Under if, first is false and only spaces
	// are printed.
	if (process.size() - 1 > i) {
	  System.out.print("\n");
	  if (first)
	    System.out.print(Enum.space(depth) + "|  ");
	  else
	    System.out.print(Enum.space(depth) + "   ");
	}
      }
    }
  }
}
