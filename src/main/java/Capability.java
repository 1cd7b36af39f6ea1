/*
 * Represents one capability of an ambient-style process term, whose kind is picked by the integer
 * capType, and turns it into Promela text for the SPIN model checker. The constructor names the
 * capability's proctype from counters kept on Ambient. genPromela and genPromelaOLD print
 * statements to standard output and recurse into nested capabilities and bodies; genPromela also
 * threads loop ids through that recursion. find runs a backtracking search that binds parameters
 * from the local and root environments until cond holds. copy clones a capability into a new
 * environment, and display prints it back in source syntax. State shared through Ambient (serial
 * counters, nb_arg, ROOT) links separate capabilities, so the order of construction and generation
 * decides the proctype and label numbers.
 */
import java.util.Vector;

/**
 * Fields are read according to capType. The process-call, send and receive kinds use loc, name and
 * param, and expect param to be non-null where they call size on it. Rep, guarded choice, kind 25,
 * find and let use block1, and the guarded choice also uses block2.
 */
class Capability {

  /**
   * Kind code. The values handled in this class are 0 new, 1 to 7 process calls, 8 to 14 receives,
   * 15 to 21 sends, 22 rep, 23 guarded choice, 25, 26 del, 27 in, 28 out, 42 find, 43, 44 stop, 52
   * let, 77 assert and 78 skip. Any other value reaches the default branches and adds no
   * kind-specific output.
   */
  int capType;
  /**
   * cond is the guard printed before the statement; for find it is instead the predicate that the
   * search must satisfy. exCond is the expression printed by assert.
   */
  ContExp cond, exCond;
  /**
   * loc names the target ambient in the located forms such as loc@proc and loc#recv. capLoc is
   * tested against root before a call is generated in cases 1, 3 and 4, and it selects the
   * abstraction in case 7.
   */
  String loc, capLoc;
  /**
   * Set by setLock for most kinds; copy passes it on unchanged except for rep, which receives a
   * fresh unlocked Lock.
   */
  Lock locked;
  /**
   * name is the process abstraction for calls and the target ambient for in, del and stop. When
   * labelName is set, genPromela prints it as a Promela label and display resolves it through env.
   */
  String name, labelName;
  /**
   * Proctype name built by the constructor, for example new_3. copy keeps it, so a copy starts the
   * same proctype as its source.
   */
  String procId;
  /**
   * Holds parameter names as Strings for most kinds. copy reads a let's entries as EntryLET and
   * gives the copy a new list; every other kind shares this same vector with its copies.
   */
  Vector param;
  /**
   * Bindings used by find during the search, by display for every lookUp, and by copy for new as
   * the source of the parameter items it carries over.
   */
  Env env;
  /**
   * block1 is the nested body of rep, guarded choice, kind 25, find and let. block2 holds the else
   * part of a guarded choice and may be null.
   */
  Body block1, block2;
  boolean firstTime;
  /**
   * Scratch flag for the new case of both generators, reset before each tuple entry is checked.
   * Being a field, it keeps its last value after the call returns.
   */
  boolean trouve;

  /**
   * Each construction takes the current value of its kind's counter and then advances it. If
   * serialNew is 3, two new capabilities built in a row get new_3 and new_4, and the counter ends
   * at 5.
   */
  Capability(int type) {
    capType = type;
    switch (type) {
      case 42: // find
        procId = "find_" + Ambient.serialFind;
        Ambient.serialFind++;
        break;

      case 0: // new
        procId = "new_" + Ambient.serialNew;
        Ambient.serialNew++;
        break;

      case 22: // rep
        procId = "rep_" + Ambient.serialRep;
        Ambient.serialRep++;
        break;

      case 52: // let
        procId = "let_" + Ambient.serialLet;
        Ambient.serialLet++;
        break;

      default:
        // All other kinds share serialProc. This includes the throwaway send that the generators
        // build to evaluate conditions, so that send also uses up a number.
        procId = "proc_" + Ambient.serialProc;
        Ambient.serialProc++;
    }
  }

  /**
   * Leaves procId unset and touches no counter. copy relies on this and then copies every field it
   * needs by hand.
   */
  Capability() {
  }


  /**
   * Searches for parameter bindings that make cond true; i is the index of the next parameter to
   * bind. For each j from i onward, it assigns param j every value in the local env, newest entry
   * first, and then every value in Ambient.ROOT.env, recursing on i+1 after each assignment. With
   * params x, y and env entries a, b, the first tries are x=b,y=b, then x=b,y=a, then y over the
   * root values.
   */
  boolean find(int i) {
    int idx;
    // No kind other than find has anything to search, so it reports failure.
    if (capType != 42)
      return false;
    // All parameters are bound, so cond is evaluated against the root ambient with this capability
    // as context.
    if (i >= param.size())
      return cond.evalExp(Ambient.ROOT, this);
    else {
      // The value and its id are read before any assignment, so the failure path can restore
      // parameter i exactly as it was.
      int mem = env.lookUpmem((String)param.elementAt(i));
      String value = env.lookUp((String)param.elementAt(i));
      for (int j=i; j < param.size(); j++) {
        // Local bindings are tried first, from the last entry down to the first.
        for (idx = env.size()-1; idx >= 0; idx--) {
          EnvItem item = (EnvItem)env.elementAt(idx);
          env.assign((String)param.elementAt(j), item.value, item.id);
          // On success the method returns at once without undoing the assignment, so the caller
          // sees the binding that satisfied cond.
          if (find(i+1))
            return true;
        }
        // Every binding of the root ambient's environment is then offered as a candidate value as
        // well.
        for (idx = Ambient.ROOT.env.size()-1; idx >= 0; idx--) {
          EnvItem item = (EnvItem)Ambient.ROOT.env.elementAt(idx);
          env.assign((String)param.elementAt(j), item.value, item.id);
          if (find(i+1))
            return true;
        }
      }
      // no binding satisfies the condition: restore the previous value
      env.assign((String)param.elementAt(i), value, mem);
      return false;
    }
  }

  /**
   * Rep and kind 25 keep no lock of their own; they pass the parent down to block1, which must be
   * non-null for them. Every other kind stores the parent in locked.
   */
  void setLock(Lock parent) {
    switch (capType) {
      case 22:
      case 25:
        block1.setLock(parent);
        break;

      default:
        locked = parent;
        break;
    }
  }

  /**
   * Prints the Promela statements for this capability to standard output and returns the last loop
   * id it used. Nested capabilities get ids counted on from loopId through the returned value.
   * The parent, me and ambLoc arguments are pasted into the output as written.
   */
  int genPromela(int ambId, int loopId, String ambLoc, String parent, String me,
                 Vector tuple) {
    // Default indent for statements that have no label before them.
    final String BLANK = "   ";

    // Every statement is preceded by the label cap, e.g. end_ce_4, numbered by Ambient.serialLabel
    // so that it is unique in the model: the callers pass positions as loop ids, and a choice
    // before the end of a sequence already gave the next positions to its branches. In SPIN a
    // label starting with "end" marks a valid end state, so a process blocked here is not
    // reported as a deadlock.
    String cap = "end_ce_" + Ambient.serialLabel++, indent = BLANK;
    // Highest loop id used so far. Only the guarded choice advances it, by chaining the value each
    // nested call returns. The method returns this value.
    int next = loopId;

    // A find label gets the suffix _0. The suffixed name is also the stem of the _find label
    // printed after its search loops.
    if (capType == 42)
      cap += "_0";
    // The label line comes before any guard, so the else branches of the call cases and the outer
    // find loop can goto it and start again from the top.
    System.out.println(cap + ": skip;");

    if (cond != null) {
      // A throwaway send capability and an ambient with empty child, process and abstraction lists
      // give evalExp a context for a static check of cond. Building the send advances
      // Ambient.serialProc.
      Capability fakeCap = new Capability(21);
      Ambient buf = new Ambient(" ");
      buf.body = new Body();
      buf.body.childAmb = new Vector();
      buf.body.process = new Vector();
      buf.body.abs = new Vector();

      // The guard is printed unless static evaluation already shows it true. A negated condition
      // is always printed, and a plain one only when evalExp returns false. A find with parameters
      // skips it here because its search loop tests cond instead.
      if (((capType != 42) ||
           ((capType == 42) &&
            (param == null || (param != null && param.size() == 0)))) &&
            (cond.notFlag || !cond.evalExp(buf, fakeCap))) {
        System.out.print(BLANK);
        cond.genPromelaNew(ambLoc, parent, "root", me, tuple);
        System.out.println(";");
      }
    }

    // The label and the statement share one line, so the indent shrinks to a single space.
    if (labelName != null)
    {
      System.out.print(labelName+":");
      indent = " ";
    }
    switch (capType) {
      case 0: // new
        // Starts the new proctype with parent, me, loc_chan and the value of each tuple entry
        // whose name matches no parameter. With tuple entries a and b and parameter b, only a's
        // expression is passed.
        System.out.print(indent + "run " + procId + "(parent, " + me + ", loc_chan");
        for (int i=0; i < tuple.size(); i++) {
          trouve = false;
          for (int j=0; j < param.size(); j++) {
            // Names are compared exactly with compareTo, and the first match is enough to drop the
            // entry.
            if (((EntryLET)tuple.elementAt(i)).name.compareTo((String)param.elementAt(j)) == 0) {
              trouve = true;
              break;
            }
          }
          if (!trouve) {
            System.out.print(", ");
            ((EntryLET)tuple.elementAt(i)).exp.display();
          }
        }
        System.out.println(");");
        break;

      case 1: { // loc@proc(...)
        // Resolves the abstraction defined in loc. If the result is the marker __UNDEFINED, or
        // capLoc is root, the else branch prints a false statement, which never becomes
        // executable, followed by a warning comment.
        String absProc = Abstraction.getAbsProcName(loc, name);
        if (absProc.compareTo("__UNDEFINED") != 0 && capLoc.compareTo("root") != 0) {
          // Within one atomic step, the call runs only when me's parent is loc. Otherwise control
          // jumps back to the label, so the check is retried.
          System.out.println(indent + "atomic {");
          System.out.println(indent + "   if");
          System.out.println(indent + "   :: (contextMem[" + me + "].parent == " + loc + ") -> ");
          System.out.print(indent + "      run " + absProc + "(parent, " + me + ", loc_chan");
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          System.out.println(");");
          System.out.println(indent + "   :: else -> goto " + cap);
          System.out.println(indent + "   fi");
          System.out.println(indent + "};");
        }
        else
          System.out.println(indent + "false; /* WARNING: process abstraction '" + name
                             + "' not defined in the ambient '" + loc + "'.*/");
        break;
      }

      case 2: { // loc#proc(...)
        // This form tests that loc, rather than capLoc, is not root. Its branch fires when loc's
        // parent is me, that is, when loc is a child of me.
        String absProc = Abstraction.getAbsProcName(loc, name);
        if (absProc.compareTo("__UNDEFINED") != 0 && loc.compareTo("root") != 0) {
          System.out.println(indent + "atomic {");
          System.out.println(indent + "   if");
          System.out.println(indent + "   :: (contextMem[" + loc + "].parent == " + me + ") ->");
          System.out.print(indent + "      run " + absProc + "(parent, " + me + ", loc_chan");
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          System.out.println(");");
          System.out.println(indent + "   :: else -> goto " + cap + ";");
          System.out.println(indent + "   fi");
          System.out.println(indent + "};");
        }
        else
          System.out.println(indent + "false; /* WARNING: process abstraction '" + name
                             + "' not defined in the ambient '" + loc + "'.*/");
        break;
      }

      case 3: { // loc::proc(...)
        String absProc = Abstraction.getAbsProcName(loc, name);
        // The sibling form fires when loc and me have the same parent in contextMem.
        if (absProc.compareTo("__UNDEFINED") != 0 && capLoc.compareTo("root") != 0) {
          System.out.println(indent + "atomic {");
          System.out.println(indent + "   if");
          System.out.println(indent + "   :: (contextMem[" + loc + "].parent == contextMem[" + me
                             + "].parent) -> ");
          System.out.print(indent + "      run " + absProc + "(parent, " + me + ", loc_chan");
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          System.out.println(");");
          System.out.println(indent + "   :: else -> goto " + cap + ";");
          System.out.println(indent + "   fi");
          System.out.println(indent + "};");
        }
        else
          System.out.println(indent + "false; /* WARNING: process abstraction '" + name
                             + "' not defined in the ambient '" + loc + "'.*/");
        break;
      }

      case 4: { // @proc(...)
        // getAbsProcList fills procs with triples for name. Each triple whose first entry equals
        // me's parent gets a branch that runs the proctype in its third entry. With procs = [A, _,
        // pA, B, _, pB], two branches are printed, plus the else retry.
        Vector procs = new Vector();
        Abstraction.getAbsProcList(name, procs);
        // An empty list, or a call made from the root ambient, produces the blocking false and a
        // warning instead.
        if (procs.size() > 0 && capLoc.compareTo("root") != 0) {
          System.out.println(indent + "if");
          // entries come in groups of three: ambient, ..., process name
          for (int i=0; i < procs.size(); i += 3) {
            System.out.println(indent + ":: (" + (String)procs.elementAt(i) + " == contextMem[" + me
                               + "].parent) -> ");
            System.out.print(indent + "   run " + (String)procs.elementAt(i+2) + "(parent, " + me
                             + ", loc_chan");
            for (int j=0; j < param.size(); j++)
              System.out.print(", " + (String)param.elementAt(j));
            System.out.println(");");
          }
          System.out.println(indent + ":: else -> goto " + cap + ";");
          System.out.println(indent + "fi;");
        }
        else
          System.out.println(indent + "false; /* WARNING: process abstraction '" + name
                             + "' not defined in any possible parent.*/");
        break;
      }

      case 5: { // #proc(...)
        Vector procs = new Vector();
        Abstraction.getAbsProcList(name, procs);
        // Traced cases: 0, 1 or 2 entries give the warning; exactly 3 entries give it only when
        // that triple's ambient is root; 6 or more entries always generate branches, with root
        // triples skipped below.
        if (procs.size() <= 3 &&
            (procs.size() != 3 || ((String)procs.elementAt(0)).compareTo("root") == 0)) {
          System.out.println(indent + "false; /* WARNING: process abstraction '" + name
                             + "' not defined in any possible child.*/");
        }
        else {
          System.out.println(indent + "if");
          for (int i=0; i < procs.size(); i += 3) {
            // A root triple gives no branch; the others fire when me is the parent of the triple's
            // ambient.
            if (((String)procs.elementAt(i)).compareTo("root") != 0) {
              System.out.println(indent + ":: (" + me + " == contextMem[" + (String)procs.elementAt(i)
                                 + "].parent) -> ");
              System.out.print(indent + "   run " + (String)procs.elementAt(i+2) + "(parent, " + me
                               + ", loc_chan");
              for (int j=0; j < param.size(); j++)
                System.out.print(", " + (String)param.elementAt(j));
              System.out.println(");");
            }
          }
          System.out.println(indent + ":: else -> goto " + cap + ";");
          System.out.println(indent + "fi;");
        }
        break;
      }

      case 6: { // ::proc(...)
        Vector procs = new Vector();
        Abstraction.getAbsProcList(name, procs);
        // Generates branches unless procs is empty or holds a single triple for root, which would
        // leave no sibling branch at all.
        if (procs.size() > 0 &&
            (procs.size() != 3 || ((String)procs.elementAt(0)).compareTo("root") != 0)) {
          System.out.println(indent + "if");
          for (int i=0; i < procs.size(); i += 3) {
            // Root triples are skipped here too; a branch fires when me and the triple's ambient
            // share a parent.
            if (((String)procs.elementAt(i)).compareTo("root") != 0) {
              System.out.println(indent + ":: (contextMem[" + me + "].parent == contextMem["
                                 + (String)procs.elementAt(i) + "].parent) -> ");
              System.out.print(indent + "   run " + (String)procs.elementAt(i+2) + "(parent, " + me
                               + ", loc_chan");
              for (int j=0; j < param.size(); j++)
                System.out.print(", " + (String)param.elementAt(j));
              System.out.println(");");
            }
          }
          System.out.println(indent + ":: else -> goto " + cap + ";");
          System.out.println(indent + "fi;");
        }
        else
          System.out.println(indent + "false; /* WARNING: process abstraction '" + name
                             + "' not defined in any possible sibling.*/");
        break;
      }

      case 7: { // proc(...)
        Vector procs = new Vector();
        Abstraction.getAbsProcList(name, procs);
        // At least one whole triple must exist for name. The call then runs the abstraction
        // resolved in capLoc, with no check on me's position.
        if (procs.size() > 2) {
          System.out.print(indent + "   run " + Abstraction.getAbsProcName(capLoc, name) + "(parent, " + me
                           + ", loc_chan");
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          System.out.println(");");
        }
        else
          System.out.println(indent + "false; /* WARNING: process abstraction '" + name
                             + "' not defined in the ambient '" + capLoc + "' */");
        break;
      }

      case 8: // loc@recv
        // As a Promela expression statement this blocks while me is root. Every upward and sibling
        // send and receive starts with it; the downward ones do not.
        System.out.println(indent + me + " != root;");
        // The if is given a second label, cap plus S, and offers two receive forms. In Promela an
        // if takes any branch that is executable.
        System.out.println(indent + cap + "S: if");
        // Arguments are the location, me, the parameter count, the parameters, and then _ up to
        // Ambient.nb_arg slots, so every call has the same arity. With nb_arg 3 and parameter x
        // the tail is , 1, x, _, _; with no parameters it is , 0 followed by three _.
        System.out.print(indent + "::recvUpLoc(" + loc + ", " + me);

        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          // Padding starts after the real parameters; if param already has nb_arg or more entries,
          // none is added.
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        // The second branch passes exactly the same arguments to the alternative form recvUpLoc1.
        System.out.print(indent + ":: recvUpLoc1(" + loc + ", " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 9: // loc#recv
        System.out.println(indent + cap + "S: if");
        // The downward receive has no root check but otherwise follows the same argument layout as
        // the upward one.
        System.out.print(indent + ":: recvDownLoc(" + loc + ", " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.print(indent + ":: recvDownLoc1(" + loc + ", " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 10: // loc::recv
        System.out.println(indent + me + " != root;");
        System.out.println(indent + cap + "S: if");
        // The located sibling receive uses the same guard, the second S label and the same
        // two-branch shape as the upward one.
        System.out.print(indent + ":: recvSiblingLoc(" + loc + ", " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.print(indent + ":: recvSiblingLoc1(" + loc + ", " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 11: // @recv
        System.out.println(indent + me + " != root;");
        System.out.println(indent + cap + "S: if");
        // Offers recvUp, and also recvUpLoc with _ in the location slot. The unlocated receive
        // therefore has a branch for each of the two forms.
        System.out.print(indent + ":: recvUp(" + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.print(indent + ":: recvUpLoc(_, " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 12: // #recv
        System.out.println(indent + cap + "S: if");
        // Mirrors the upward case with the down forms and no root guard.
        System.out.print(indent + ":: recvDown(" + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.print(indent + ":: recvDownLoc(_, " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 13: // ::recv
        System.out.println(indent + me + " != root;");
        System.out.println(indent + cap + "S: if");
        // Mirrors the upward case with the sibling forms; the root guard is kept.
        System.out.print(indent + ":: recvSibling(" + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.print(indent + ":: recvSiblingLoc(_, " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 14: // recv
        // Unlike the other receives there is no leading me: the count comes first and commas
        // appear only between items. Parameters x and y with nb_arg 3 give localRecv(2, x, y, _);.
        System.out.print(indent + cap + "S: localRecv(");
        if (param != null && param.size() != 0) {
          System.out.print(param.size() + ", ");
          for (int i=0; i < param.size(); i++) {
            System.out.print((String)param.elementAt(i));
            if (i < param.size()-1)
              System.out.print(", ");
          }
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          // With no parameters, the count 0 is followed by nb_arg underscores separated by commas.
          System.out.print("0, ");
          for (int i=0; i < Ambient.nb_arg; i++) {
            System.out.print("_");
            if (i < Ambient.nb_arg-1)
              System.out.print(", ");
          }
        }

        System.out.println(");");
        break;

      case 15: // loc@send
        System.out.println(indent + me + " != root;");
        // Sends use the same layout as receives but pad unused slots with 0, so every one of the
        // nb_arg slots gets a value. Parameter x with nb_arg 2 gives , 1, x, 0.
        System.out.print(indent + cap + "S: sendUpLoc(" + loc + ", " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }

        System.out.println(");");
        break;

      case 16: // loc#send
        // Downward sends skip the root check, like downward receives.
        System.out.print(indent + cap + "S: sendDownLoc(" + loc + ", " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }

        System.out.println(");");
        break;

      case 17: // loc::send
        System.out.println(indent + me + " != root;");
        System.out.print(indent + cap + "S: sendSiblingLoc(" + loc + ", " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }

        System.out.println(");");
        break;

      case 18: // @send
        System.out.println(indent + me + " != root;");
        // The unlocated upward send has no location argument and starts straight with me.
        System.out.print(indent + cap + "S: sendUp(" + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }

        System.out.println(");");
        break;

      case 19: // #send
        System.out.print(indent + cap + "S: sendDown(" + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }

        System.out.println(");");
        break;

      case 20: // ::send
        System.out.println(indent + me + " != root;");
        System.out.print(indent + cap + "S: sendSibling(" + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }

        System.out.println(");");
        break;

      case 21: // send
        // With no parameters it prints 0 followed by nb_arg zeros; for example, nb_arg 2 gives
        // localSend(0, 0, 0);.
        System.out.print(indent + cap + "S: localSend(");
        if (param != null && param.size() != 0) {
          System.out.print(param.size() + ", ");
          for (int i=0; i < param.size(); i++) {
            System.out.print((String)param.elementAt(i));
            if (i < param.size()-1)
              System.out.print(", ");
          }
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }
        else {
          System.out.print("0, ");
          for (int i=0; i < Ambient.nb_arg; i++) {
            System.out.print("0");
            if (i < Ambient.nb_arg-1)
              System.out.print(", ");
          }
        }

        System.out.println(");");
        break;

      case 22: // rep
        // Starts the rep proctype with every tuple value; unlike new, no entry is filtered out.
        System.out.print(indent + "run " + procId + "(parent, " + me + ", loc_chan");
        for (int i=0; i < tuple.size(); i++) {
          System.out.print(", ");
          ((EntryLET)tuple.elementAt(i)).exp.display();
        }

        System.out.println(")");
        break;

      case 23: { // guarded choice
        // Each element of block1.process is one sequence whose first item is the guard capability;
        // that guard's cond becomes the branch condition.
        int nbCap = (block1.process == null) ? 0 : block1.process.size();
        System.out.print(indent + "if\n");
        for (int i=0; i < nbCap; i++) {
          Vector caps = (Vector)block1.process.elementAt(i);
          Capability guard = (Capability)caps.elementAt(0);
          System.out.print(indent + ":: (");
          guard.cond.genPromelaNew(ambLoc, parent, "root", me, tuple);
          System.out.println(") -> ");
          // The guard's own statement is generated inside the branch with the next loop id, and
          // the id it returns feeds the following calls. Starting from loopId 4 with two branches,
          // each a guard plus one capability, the ids used are 5, 6, 7 and 8, and 8 is returned.
          next = guard.genPromela(ambId, next+1, ambLoc, parent, me, tuple);
          for (int j=1; j < caps.size(); j++) {
            // Ambients in the sequence start as their own proctypes with me and the tuple values.
            // Capabilities are generated inline with "_" plus their position as the parent
            // argument.
            if (caps.elementAt(j) instanceof Ambient) {
              Ambient amb1 = (Ambient)caps.elementAt(j);
              System.out.print(indent + "run " + amb1.procId + "(" + me);
              for (int k=0; k < tuple.size(); k++) {
                System.out.print(", ");
                ((EntryLET)tuple.elementAt(k)).exp.display();
              }

              System.out.println(")");
            }
            if (caps.elementAt(j) instanceof Capability)
              next = ((Capability)caps.elementAt(j)).genPromela(ambId, next+1, ambLoc, "_" + j, me, tuple);
          }
          System.out.print("\n");
        }

        // An else branch is printed only when block2 has some content; cleanUp runs before the
        // three counts are taken.
        if (block2 != null &&
            (block2.childAmb.size() > 0 || block2.abs.size() > 0 || block2.process.size() > 0)) {
          block2.cleanUp();
          int nbAmb2 = (block2.childAmb == null) ? 0 : block2.childAmb.size();
          int nbAbs2 = (block2.abs == null) ? 0 : block2.abs.size();
          int nbCap2 = (block2.process == null) ? 0 : block2.process.size();

          // A single process or ambient is printed inline after "else". Several processes, or
          // processes plus ambients, are started together inside one atomic block, so they all
          // begin in one indivisible step.
          if ((nbCap2 + nbAmb2) == 1)
            System.out.print(indent + ":: else -> \n");
          if ((nbCap2 + nbAmb2) > 1)
            System.out.println(indent + ":: else -> atomic{");

          // Child ambients of the else part each get their own run statement, placed before any
          // process.
          for (int i=0; i < nbAmb2; i++) {
            System.out.print(indent + "   run " + ((Ambient)block2.childAmb.elementAt(i)).procId + "(" + me);
            for (int k=0; k < tuple.size(); k++) {
              System.out.print(", ");
              ((EntryLET)tuple.elementAt(k)).exp.display();
            }

            System.out.println(");");
          }

          // When there are several sequences, each one starts through the proctype of its first
          // capability. A single sequence is instead expanded inline, like a branch body.
          if (nbCap2 > 1) {
            for (int i=0; i < nbCap2; i++) {
              Vector caps = (Vector)block2.process.elementAt(i);
              System.out.print(indent + "   run " + ((Capability)caps.elementAt(0)).procId + "(parent, " + me + ", loc_chan");
              for (int k=0; k < tuple.size(); k++) {
                System.out.print(", ");
                ((EntryLET)tuple.elementAt(k)).exp.display();
              }

              System.out.println(");");
            }
          }
          else if (nbCap2 == 1) {
            Vector caps = (Vector)block2.process.elementAt(0);
            for (int i=0; i < caps.size(); i++) {
              if (caps.elementAt(i) instanceof Ambient) {
                Ambient amb1 = (Ambient)caps.elementAt(i);
                System.out.print(indent + "run " + amb1.procId + "(" + me);
                for (int k=0; k < tuple.size(); k++) {
                  System.out.print(", ");
                  ((EntryLET)tuple.elementAt(k)).exp.display();
                }

                System.out.println(")");
              }
              if (caps.elementAt(i) instanceof Capability)
                next = ((Capability)caps.elementAt(i)).genPromela(ambId, next+1, ambLoc, "_" + i, me, tuple);
            }
          }

          if ((nbCap2 + nbAmb2) > 1)
            System.out.println(indent + "}");
        }
        System.out.print(indent + "fi\n");
        break;
      }

      case 25: {
        // block1 is cleaned before counting, so the counts and the loops below see the cleaned
        // body.
        block1.cleanUp();

        int nbAmb = (block1.childAmb == null) ? 0 : block1.childAmb.size();
        int nbAbs = (block1.abs == null) ? 0 : block1.abs.size();
        int nbCap = (block1.process == null) ? 0 : block1.process.size();

        // For a single sequence, block1.printLocal is called on it before any statement is
        // printed.
        if (nbCap == 1) {
          Vector uncle= new Vector();
          Vector caps = (Vector)block1.process.elementAt(0);
          block1.printLocal(caps, uncle,  new Vector());
          uncle.removeAllElements();
        }

        // When there is more than one ambient or sequence, all of them start inside a single
        // atomic block, opened here and closed after the loops.
        if ((nbAmb + nbCap) > 1)
          System.out.println(indent + "atomic {");

        for (int i=0; i < nbAmb; i++) {
          System.out.print(indent + "run " + ((Ambient)block1.childAmb.elementAt(i)).procId + "(" + me);
          for (int k=0; k < tuple.size(); k++) {
            System.out.print(", ");
            ((EntryLET)tuple.elementAt(k)).exp.display();
          }

          System.out.println(");");
        }

        if (nbCap > 1) {
          for (int i=0; i < nbCap; i++) {
            // Each sequence is launched through its first capability's procId with the tuple
            // values appended.
            Vector caps = (Vector)block1.process.elementAt(i);
            System.out.print(indent + "run " + ((Capability)caps.elementAt(0)).procId + "(parent, " + me + ", loc_chan");

            for (int k=0; k < tuple.size(); k++) {
              System.out.print(", ");
              ((EntryLET)tuple.elementAt(k)).exp.display();
            }

            System.out.println(");");
          }
        }
        else if (nbCap == 1) {
          Vector caps = (Vector)block1.process.elementAt(0);
          for (int i=0; i < caps.size(); i++){
            if (caps.elementAt(i) instanceof Ambient) {
              Ambient amb1 = (Ambient)caps.elementAt(i);
              System.out.print(indent + "run " + amb1.procId + "(" + me);
              for (int k=0; k < tuple.size(); k++) {
                System.out.print(", ");
                ((EntryLET)tuple.elementAt(k)).exp.display();
              }

              System.out.println(")");
            }
            if (caps.elementAt(i) instanceof Capability) {
              Capability cap1 = (Capability)caps.elementAt(i);

              // Inline expansion passes the position i as the loop id and ignores the id returned,
              // so next does not change.
              cap1.genPromela(ambId, i, ambLoc, "_" + i, me, tuple);
            }
          }
        }

        if ((nbAmb + nbCap) > 1)
          System.out.println(indent + "}");
        break;
      }

      case 27: // in
        // Both guards sit inside the atomic block: me must not be root and name must not be UNDEF.
        // After that, freeMyself runs with __loc1 and __loc2, and moveTo runs with name as the
        // target.
        System.out.println(indent + "atomic {");
        System.out.println(indent + me + " != root;");
        System.out.println(indent + name + " != UNDEF;");
        System.out.println(indent + "   freeMyself(__loc1, __loc2, " + me + ");");
        System.out.println(indent + "   moveTo(" + name + ", " + me + ");");
        System.out.println(indent + "};");
        break;

      case 28: // out
        System.out.println(indent + "atomic {");
        // Checks that me and its parent are both non-root and below MAX_AMB, so the nested
        // contextMem indexing on the next line stays in range.
        System.out.println(indent + me + " != root && " + me + " < MAX_AMB && contextMem[" + me
                           + "].parent != root && contextMem[" + me + "].parent < MAX_AMB;");
        // Reads the grandparent into __loc0 and requires it to be below MAX_AMB as well before
        // moving me there.
        System.out.println(indent + "   __loc0 = contextMem[contextMem[" + me + "].parent].parent;");
        System.out.println(indent + "   __loc0 < MAX_AMB;");
        System.out.println(indent + "   freeMyself(__loc1, __loc2, " + me + ");");
        System.out.println(indent + "   moveTo(__loc0, " + me + ");");
        System.out.println(indent + "};");
        break;

      case 42: // find
        // Prints one nested do loop per parameter, each counting its parameter from 0 up to
        // Amb_id, and tests cond at the innermost level. For params x, y: x = 0; do over x; y = 0;
        // do over y; if cond goto the _find label, else y++; after the inner od, x++. When y
        // reaches Amb_id the inner loop breaks; when x reaches Amb_id the search jumps back to the
        // _0 label.
        if (param != null && param.size() > 0 && cond != null) {
          for (int i=0; i < param.size(); i++) {
            System.out.println(Enum.space(i+1) +
                               (String)param.elementAt(i) + " = 0;");
            System.out.println(Enum.space(i+1) + "do");
            System.out.print(Enum.space(i+1) + ":: (" +
                             (String)param.elementAt(i) + " == " + "Amb_id) -> ");
            // Only the outermost loop restarts the whole search; inner loops break so the
            // enclosing level can advance.
            if (i == 0)
              System.out.println("goto " + cap + ";");
            else
              System.out.println("break;");
            System.out.println(Enum.space(i+1) + ":: (" +
                               (String)param.elementAt(i) + " < " +
                               "Amb_id) -> skip;");
          }

          // Innermost test: a satisfying combination leaves every loop at once through the _find
          // label.
          System.out.println(Enum.space(param.size()+1) + "if");
          System.out.print(Enum.space(param.size()+1) + ":: (");
          // The predicate is printed with the same genPromelaNew call the guard line uses.
          cond.genPromelaNew(ambLoc, parent, "root", me, tuple);
          System.out.println(") -> goto " + cap + "_find;");
          System.out.println(Enum.space(param.size()+1) +
                             ":: else -> " +
                             (String)param.elementAt(param.size()-1) + "++;");
          System.out.println(Enum.space(param.size()+1) + "fi;");
          System.out.println(Enum.space(param.size()) + "od;");
          // Closes the outer loops from the inside out, incrementing each enclosing parameter just
          // before its od.
          for (int i=param.size()-1; i > 0; i--) {
            System.out.println(Enum.space(i+1) +
                               (String)param.elementAt(i-1) + "++;");
            System.out.println(Enum.space(i) + "od;");
          }
          // Target of a successful search; control then falls through into the block body below.
          System.out.println(cap + "_find: skip;");
        }
        // falls through to the body of the block

      case 52: { // let
        // Only find and let reach this block. A single sequence gets printLocal only for let, and
        // for both kinds it is then started as a proctype through its first capability rather than
        // expanded inline.
        block1.cleanUp();

        int nbAmb = (block1.childAmb == null) ? 0 : block1.childAmb.size();
        int nbAbs = (block1.abs == null) ? 0 : block1.abs.size();
        int nbCap = (block1.process == null) ? 0 : block1.process.size();

        if (nbCap == 1) {
          Vector uncle= new Vector();
          Vector caps = (Vector)block1.process.elementAt(0);
          if (capType == 52)
            block1.printLocal(caps, uncle,  new Vector());
          uncle.removeAllElements();
        }

        // Several ambients or sequences start together inside one atomic block, as in kind 25.
        if ((nbAmb + nbCap) > 1)
          System.out.println(indent + "atomic {");

        for (int i=0; i < nbAmb; i++) {
          System.out.print(indent + "run " + ((Ambient)block1.childAmb.elementAt(i)).procId + "(" + me);
          for (int k=0; k < tuple.size(); k++) {
            System.out.print(", ");
            ((EntryLET)tuple.elementAt(k)).exp.display();
          }

          System.out.println(");");
        }

        if (nbCap > 1) {
          for (int i=0; i < nbCap; i++) {
            Vector caps = (Vector)block1.process.elementAt(i);
            System.out.print(indent + "run " + ((Capability)caps.elementAt(0)).procId + "(parent, " + me + ", loc_chan");

            for (int k=0; k < tuple.size(); k++) {
              System.out.print(", ");
              ((EntryLET)tuple.elementAt(k)).exp.display();
            }

            System.out.println(");");
          }
        }
        else if ((nbCap == 1) && (capType != 52) && (capType != 42)) {
          Vector caps = (Vector)block1.process.elementAt(0);
          for (int i=0; i < caps.size(); i++){
            if (caps.elementAt(i) instanceof Ambient) {
              Ambient amb1 = (Ambient)caps.elementAt(i);
              System.out.print(indent + "run " + amb1.procId + "(" + me);
              for (int k=0; k < tuple.size(); k++) {
                System.out.print(", ");
                ((EntryLET)tuple.elementAt(k)).exp.display();
              }

              System.out.println(")");
            }
            if (caps.elementAt(i) instanceof Capability) {
              Capability cap1 = (Capability)caps.elementAt(i);

              cap1.genPromela(ambId, i+1, ambLoc, "_" + (i+1), me, tuple);
            }
          }
        }
        else if (nbCap == 1) {
            Vector caps = (Vector)block1.process.elementAt(0);
            // The single sequence runs as its own proctype with parent, me, loc_chan and every
            // tuple value.
            System.out.print(indent + "run " + ((Capability)caps.elementAt(0)).procId + "(parent, " + me + ", loc_chan");

            for (int k=0; k < tuple.size(); k++) {
              System.out.print(", ");
              ((EntryLET)tuple.elementAt(k)).exp.display();
            }

            System.out.println(");");
        }

        if ((nbAmb + nbCap) > 1)
          System.out.println(indent + "}");
        break;
      }

      case 77: // assert
        // The assertion expression is printed with display, not through genPromelaNew.
        System.out.print(indent + "assert(");
        exCond.display();
        System.out.println(");");
        break;

      default:
        break;
    }
    // Every kind except guarded choice returns loopId unchanged.
    return next;
  }

  /**
   * Second generator that returns nothing and names its label ce_ plus loopId instead of using
   * Ambient.serialLabel. It prints no label line of its own. Sends and receives are wrapped in an
   * if with no S label. Plain send and receive become direct loc_chan operations when cond is
   * null. The choice starts each guard's proctype inside atomic, in skips when its target is
   * UNDEF, and kinds 25, find and let start processes without an atomic wrapper.
   */
  void genPromelaOLD(int ambId, int loopId, String ambLoc, String parent, String me,
                  Vector tuple) {
    final String BLANK = "   ";

    // The name serves only as the goto target of the call cases and of the find search.
    String cap = "ce_" + loopId, indent = BLANK;

    if (capType == 42)
      cap += "_0";

    // Same static guard test as in genPromela: printed only when the condition is negated or not
    // already known to be true.
    if (cond != null) {
      Capability fakeCap = new Capability(21);
      Ambient buf = new Ambient(" ");
      buf.body = new Body();
      buf.body.childAmb = new Vector();
      buf.body.process = new Vector();
      buf.body.abs = new Vector();

      if (((capType != 42) ||
           ((capType == 42) &&
            (param == null || (param != null && param.size() == 0)))) &&
            (cond.notFlag || !cond.evalExp(buf, fakeCap))) {
        System.out.print(BLANK);
        cond.genPromelaNew(ambLoc, parent, "root", me, tuple);
        System.out.println(";");
      }
    }

    if (labelName != null)
    {
      System.out.print(labelName+":");
      indent = " ";
    }
    switch (capType) {
      case 0: // new
        // Same filtering of tuple entries against parameters as in genPromela's new case.
        System.out.print(indent + "run " + procId + "(parent, " + me + ", loc_chan");
        for (int i=0; i < tuple.size(); i++) {
          trouve = false;
          for (int j=0; j < param.size(); j++) {
            if (((EntryLET)tuple.elementAt(i)).name.compareTo((String)param.elementAt(j)) == 0) {
              trouve = true;
              break;
            }
          }
          if (!trouve) {
            System.out.print(", ");
            ((EntryLET)tuple.elementAt(i)).exp.display();
          }
        }
        System.out.println(");");
        break;

      case 1: { // loc@proc(...)
        String absProc = Abstraction.getAbsProcName(loc, name);
        // The process-call kinds print the same conditional runs and else retries as in
        // genPromela.
        if (absProc.compareTo("__UNDEFINED") != 0 && capLoc.compareTo("root") != 0) {
          System.out.println(indent + "atomic {");
          System.out.println(indent + "   if");
          System.out.println(indent + "   :: (contextMem[" + me + "].parent == " + loc + ") -> ");
          System.out.print(indent + "      run " + absProc + "(parent, " + me + ", loc_chan");
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          System.out.println(");");
          System.out.println(indent + "   :: else -> goto " + cap);
          System.out.println(indent + "   fi");
          System.out.println(indent + "};");
        }
        else
          System.out.println(indent + "false; /* WARNING: process abstraction '" + name
                             + "' not defined in the ambient '" + loc + "'.*/");
        break;
      }

      case 2: { // loc#proc(...)
        String absProc = Abstraction.getAbsProcName(loc, name);
        if (absProc.compareTo("__UNDEFINED") != 0 && loc.compareTo("root") != 0) {
          System.out.println(indent + "atomic {");
          System.out.println(indent + "   if");
          System.out.println(indent + "   :: (contextMem[" + loc + "].parent == " + me + ") ->");
          System.out.print(indent + "      run " + absProc + "(parent, " + me + ", loc_chan");
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          System.out.println(");");
          System.out.println(indent + "   :: else -> goto " + cap + ";");
          System.out.println(indent + "   fi");
          System.out.println(indent + "};");
        }
        else
          System.out.println(indent + "false; /* WARNING: process abstraction '" + name
                             + "' not defined in the ambient '" + loc + "'.*/");
        break;
      }

      case 3: { // loc::proc(...)
        String absProc = Abstraction.getAbsProcName(loc, name);
        if (absProc.compareTo("__UNDEFINED") != 0 && capLoc.compareTo("root") != 0) {
          System.out.println(indent + "atomic {");
          System.out.println(indent + "   if");
          System.out.println(indent + "   :: (contextMem[" + loc + "].parent == contextMem[" + me
                             + "].parent) -> ");
          System.out.print(indent + "      run " + absProc + "(parent, " + me + ", loc_chan");
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          System.out.println(");");
          System.out.println(indent + "   :: else -> goto " + cap + ";");
          System.out.println(indent + "   fi");
          System.out.println(indent + "};");
        }
        else
          System.out.println(indent + "false; /* WARNING: process abstraction '" + name
                             + "' not defined in the ambient '" + loc + "'.*/");
        break;
      }

      case 4: { // @proc(...)
        Vector procs = new Vector();
        Abstraction.getAbsProcList(name, procs);
        if (procs.size() > 0 && capLoc.compareTo("root") != 0) {
          System.out.println(indent + "if");
          for (int i=0; i < procs.size(); i += 3) {
            System.out.println(indent + ":: (" + (String)procs.elementAt(i) + " == contextMem[" + me
                               + "].parent) -> ");
            System.out.print(indent + "   run " + (String)procs.elementAt(i+2) + "(parent, " + me
                             + ", loc_chan");
            for (int j=0; j < param.size(); j++)
              System.out.print(", " + (String)param.elementAt(j));
            System.out.println(");");
          }
          System.out.println(indent + ":: else -> goto " + cap + ";");
          System.out.println(indent + "fi;");
        }
        else
          System.out.println(indent + "false; /* WARNING: process abstraction '" + name
                             + "' not defined in any possible parent.*/");
        break;
      }

      case 5: { // #proc(...)
        Vector procs = new Vector();
        Abstraction.getAbsProcList(name, procs);
        // Same warning rule as in genPromela: three or fewer entries warn unless they form one
        // non-root triple.
        if (procs.size() <= 3 &&
            (procs.size() != 3 || ((String)procs.elementAt(0)).compareTo("root") == 0)) {
          System.out.println(indent + "false; /* WARNING: process abstraction '" + name
                             + "' not defined in any possible child.*/");
        }
        else {
          System.out.println(indent + "if");
          for (int i=0; i < procs.size(); i += 3) {
            if (((String)procs.elementAt(i)).compareTo("root") != 0) {
              System.out.println(indent + ":: (" + me + " == contextMem[" + (String)procs.elementAt(i)
                                 + "].parent) -> ");
              System.out.print(indent + "   run " + (String)procs.elementAt(i+2) + "(parent, " + me
                               + ", loc_chan");
              for (int j=0; j < param.size(); j++)
                System.out.print(", " + (String)param.elementAt(j));
              System.out.println(");");
            }
          }
          System.out.println(indent + ":: else -> goto " + cap + ";");
          System.out.println(indent + "fi;");
        }
        break;
      }

      case 6: { // ::proc(...)
        Vector procs = new Vector();
        Abstraction.getAbsProcList(name, procs);
        if (procs.size() > 0 &&
            (procs.size() != 3 || ((String)procs.elementAt(0)).compareTo("root") != 0)) {
          System.out.println(indent + "if");
          for (int i=0; i < procs.size(); i += 3) {
            if (((String)procs.elementAt(i)).compareTo("root") != 0) {
              System.out.println(indent + ":: (contextMem[" + me + "].parent == contextMem["
                                 + (String)procs.elementAt(i) + "].parent) -> ");
              System.out.print(indent + "   run " + (String)procs.elementAt(i+2) + "(parent, " + me
                               + ", loc_chan");
              for (int j=0; j < param.size(); j++)
                System.out.print(", " + (String)param.elementAt(j));
              System.out.println(");");
            }
          }
          System.out.println(indent + ":: else -> goto " + cap + ";");
          System.out.println(indent + "fi;");
        }
        else
          System.out.println(indent + "false; /* WARNING: process abstraction '" + name
                             + "' not defined in any possible sibling.*/");
        break;
      }

      case 7: { // proc(...)
        Vector procs = new Vector();
        Abstraction.getAbsProcList(name, procs);
        if (procs.size() > 2) {
          System.out.print(indent + "   run " + Abstraction.getAbsProcName(capLoc, name) + "(parent, " + me
                           + ", loc_chan");
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          System.out.println(");");
        }
        else
          System.out.println(indent + "false; /* WARNING: process abstraction '" + name
                             + "' not defined in the ambient '" + capLoc + "' */");
        break;
      }

      case 8: // loc@recv
        System.out.println(indent + me + " != root;");
        // Receives here are a plain if with two branches and no second label.
        System.out.println(indent + "if");
        System.out.print(indent + "::recvUpLoc(" + loc + ", " + me);

        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.print(indent + ":: recvUpLoc1(" + loc + ", " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 9: // loc#recv
        System.out.println(indent + "if");
        System.out.print(indent + ":: recvDownLoc(" + loc + ", " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.print(indent + ":: recvDownLoc1(" + loc + ", " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 10: // loc::recv
        System.out.println(indent + me + " != root;");
        System.out.println(indent + "if");
        System.out.print(indent + ":: recvSiblingLoc(" + loc + ", " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.print(indent + ":: recvSiblingLoc1(" + loc + ", " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 11: // @recv
        System.out.println(indent + me + " != root;");
        System.out.println(indent + "if");
        System.out.print(indent + ":: recvUp(" + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.print(indent + ":: recvUpLoc(_, " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 12: // #recv
        System.out.println(indent + "if");
        System.out.print(indent + ":: recvDown(" + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.print(indent + ":: recvDownLoc(_, " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 13: // ::recv
        System.out.println(indent + me + " != root;");
        System.out.println(indent + "if");
        System.out.print(indent + ":: recvSibling(" + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.print(indent + ":: recvSiblingLoc(_, " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", _");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 14: // recv
        // With a cond, localRecv is wrapped in an if. Without one, the receive is written directly
        // on loc_chan with ? and the same layout; for example, nb_arg 3 and parameter x give
        // loc_chan?1, x, _, _;.
        if (cond != null) {
          System.out.println(indent + "if");
          System.out.print(indent + ":: localRecv(");
          if (param != null && param.size() != 0) {
            System.out.print(param.size() + ", ");
            for (int i=0; i < param.size(); i++) {
              System.out.print((String)param.elementAt(i));
              if (i < param.size()-1)
                System.out.print(", ");
            }
            for (int i=param.size(); i < Ambient.nb_arg; i++)
              System.out.print(", _");
          }
          else {
            System.out.print("0, ");
            for (int i=0; i < Ambient.nb_arg; i++) {
              System.out.print("_");
              if (i < Ambient.nb_arg-1)
                System.out.print(", ");
            }
          }

          System.out.println(") -> skip;");
          System.out.println(indent + "fi;");
        }
        else {
          System.out.print(indent + "loc_chan?");
          if (param != null && param.size() != 0) {
            System.out.print(param.size() + ", ");
            for (int i=0; i < param.size(); i++) {
              System.out.print((String)param.elementAt(i));
              if (i < param.size()-1)
                System.out.print(", ");
            }
            for (int i=param.size(); i < Ambient.nb_arg; i++)
              System.out.print(", _");
          }
          else {
            System.out.print("0, ");
            for (int i=0; i < Ambient.nb_arg; i++) {
              System.out.print("_");
              if (i < Ambient.nb_arg-1)
                System.out.print(", ");
            }
          }
          System.out.println(";");
        }
        break;

      case 15: // loc@send
        System.out.println(indent + me + " != root;");
        // Each send sits alone in a one-branch if, so it proceeds only when the called form can
        // proceed.
        System.out.println(indent + "if");
        System.out.print(indent + ":: sendUpLoc(" + loc + ", " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 16: // loc#send
        System.out.println(indent + "if");
        System.out.print(indent + ":: sendDownLoc(" + loc + ", " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 17: // loc::send
        System.out.println(indent + me + " != root;");
        System.out.println(indent + "if");
        System.out.print(indent + ":: sendSiblingLoc(" + loc + ", " + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 18: // @send
        System.out.println(indent + me + " != root;");
        System.out.println(indent + "if");
        System.out.print(indent + ":: sendUp(" + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 19: // #send
        System.out.println(indent + "if");
        System.out.print(indent + ":: sendDown(" + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 20: // ::send
        System.out.println(indent + me + " != root;");
        System.out.println(indent + "if");
        System.out.print(indent + ":: sendSibling(" + me);
        if (param != null && param.size() != 0) {
          System.out.print(", " + param.size());
          for (int i=0; i < param.size(); i++)
            System.out.print(", " + (String)param.elementAt(i));
          for (int i=param.size(); i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }
        else {
          System.out.print(", 0");
          for (int i=0; i < Ambient.nb_arg; i++)
            System.out.print(", 0");
        }

        System.out.println(") -> skip;");
        System.out.println(indent + "fi;");
        break;

      case 21: // send
        if (cond != null) {
          System.out.println(indent + "if");
          System.out.print(indent + ":: localSend(");
          if (param != null && param.size() != 0) {
            System.out.print(param.size() + ", ");
            for (int i=0; i < param.size(); i++) {
              System.out.print((String)param.elementAt(i));
              if (i < param.size()-1)
                System.out.print(", ");
            }
            for (int i=param.size(); i < Ambient.nb_arg; i++)
              System.out.print(", 0");
          }
          else {
            System.out.print("0, ");
            for (int i=0; i < Ambient.nb_arg; i++) {
              System.out.print("0");
              if (i < Ambient.nb_arg-1)
                System.out.print(", ");
            }
          }

          System.out.println(") -> skip;");
          System.out.println(indent + "fi;");
        }
        else {
          // Sends the count and values directly on loc_chan; parameters x and y with nb_arg 3 give
          // loc_chan!2, x, y, 0;.
          System.out.print(indent + "loc_chan!");
          if (param != null && param.size() != 0) {
            System.out.print(param.size() + ", ");
            for (int i=0; i < param.size(); i++) {
              System.out.print((String)param.elementAt(i));
              if (i < param.size()-1)
                System.out.print(", ");
            }
            for (int i=param.size(); i < Ambient.nb_arg; i++)
              System.out.print(", 0");
          }
          else {
            System.out.print("0, ");
            for (int i=0; i < Ambient.nb_arg; i++) {
              System.out.print("0");
              if (i < Ambient.nb_arg-1)
                System.out.print(", ");
            }
          }

          System.out.println(";");
        }
        break;

      case 22: // rep
        // Same rep launch as in genPromela, with every tuple value passed.
        System.out.print(indent + "run " + procId + "(parent, " + me + ", loc_chan");
        for (int i=0; i < tuple.size(); i++) {
          System.out.print(", ");
          ((EntryLET)tuple.elementAt(i)).exp.display();
        }

        System.out.println(")");
        break;

      case 23: { // guarded choice
        int nbCap = (block1.process == null) ? 0 : block1.process.size();
        // Each branch starts the guard's proctype with the tuple values. The guarded remainder of
        // each sequence and block2 are not printed here, and the whole choice sits in one atomic
        // block.
        System.out.print(indent + "atomic {\n");
        System.out.print(indent + "   if\n");
        for (int i=0; i < nbCap; i++) {
          Capability guard = (Capability)((Vector)block1.process.elementAt(i)).elementAt(0);
          System.out.print(indent + "   :: (");
          guard.cond.genPromelaNew(ambLoc, parent, "root", me, tuple);
          System.out.print(") -> ");
          System.out.print("run " + guard.procId + "(parent, " + me + ", loc_chan");
          for (int k=0; k < tuple.size(); k++) {
            System.out.print(", ");
            ((EntryLET)tuple.elementAt(k)).exp.display();
          }
          System.out.println(");");
          System.out.print("\n");
        }
        System.out.print(indent + "   fi\n");
        System.out.print(indent + "}\n");
        break;
      }

      case 25: {
        block1.cleanUp();

        int nbAmb = (block1.childAmb == null) ? 0 : block1.childAmb.size();
        int nbAbs = (block1.abs == null) ? 0 : block1.abs.size();
        int nbCap = (block1.process == null) ? 0 : block1.process.size();

        // Kind 25 here starts ambients and sequences in order without an atomic wrapper.
        if (nbCap == 1) {
          Vector uncle= new Vector();
          Vector caps = (Vector)block1.process.elementAt(0);
          block1.printLocal(caps, uncle,  new Vector());
          uncle.removeAllElements();
        }

        for (int i=0; i < nbAmb; i++) {
          System.out.print(indent + "run " + ((Ambient)block1.childAmb.elementAt(i)).procId + "(" + me);
          for (int k=0; k < tuple.size(); k++) {
            System.out.print(", ");
            ((EntryLET)tuple.elementAt(k)).exp.display();
          }

          System.out.println(");");
        }

        if (nbCap > 1) {
          for (int i=0; i < nbCap; i++) {
            Vector caps = (Vector)block1.process.elementAt(i);
            System.out.print(indent + "run " + ((Capability)caps.elementAt(0)).procId + "(parent, " + me + ", loc_chan");

            for (int k=0; k < tuple.size(); k++) {
              System.out.print(", ");
              ((EntryLET)tuple.elementAt(k)).exp.display();
            }

            System.out.println(");");
          }
        }
        else if (nbCap == 1) {
          Vector caps = (Vector)block1.process.elementAt(0);
          for (int i=0; i < caps.size(); i++){
            if (caps.elementAt(i) instanceof Ambient) {
              Ambient amb1 = (Ambient)caps.elementAt(i);
              System.out.print(indent + "run " + amb1.procId + "(" + me);
              for (int k=0; k < tuple.size(); k++) {
                System.out.print(", ");
                ((EntryLET)tuple.elementAt(k)).exp.display();
              }

              System.out.println(")");
            }
            if (caps.elementAt(i) instanceof Capability) {
              Capability cap1 = (Capability)caps.elementAt(i);

              // A single sequence is expanded inline with its position as the loop id, and the
              // returned id is discarded.
              cap1.genPromela(ambId, i, ambLoc, "_" + i, me, tuple);
            }
          }
        }
        break;
      }

      case 27: // in
        // me != root is checked before the atomic block. Inside it, an undefined target is skipped
        // instead of blocking the process.
        System.out.println(indent + me + " != root;");
        System.out.println(indent + "atomic {");
        System.out.println(indent + "   if");
        System.out.println(indent + "   :: " + name + " == UNDEF -> skip");
        System.out.println(indent + "   :: else ->");
        System.out.println(indent + "      freeMyself(__loc1, __loc2, " + me + ");");
        System.out.println(indent + "      moveTo(" + name + ", " + me + ");");
        System.out.println(indent + "   fi");
        System.out.println(indent + "};");
        break;

      case 28: // out
        // out checks only that me and its parent are not root before moving me to its grandparent;
        // it has no MAX_AMB bounds.
        System.out.println(indent + me + " != root && contextMem[" + me + "].parent != root;");
        System.out.println(indent + "atomic {");
        System.out.println(indent + "   freeMyself(__loc1, __loc2, " + me + ");");
        System.out.println(indent + "   moveTo(contextMem[contextMem[" + me + "].parent].parent, " + me + ");");
        System.out.println(indent + "};");
        break;

      case 42: // find
        // Same nested search loops as in genPromela.
        if (param != null && param.size() > 0 && cond != null) {
          for (int i=0; i < param.size(); i++) {
            System.out.println(Enum.space(i+1) +
                               (String)param.elementAt(i) + " = 0;");
            System.out.println(Enum.space(i+1) + "do");
            System.out.print(Enum.space(i+1) + ":: (" +
                             (String)param.elementAt(i) + " == " + "Amb_id) -> ");
            if (i == 0)
              System.out.println("goto " + cap + ";");
            else
              System.out.println("break;");
            System.out.println(Enum.space(i+1) + ":: (" +
                               (String)param.elementAt(i) + " < " +
                               "Amb_id) -> skip;");
          }

          System.out.println(Enum.space(param.size()+1) + "if");
          System.out.print(Enum.space(param.size()+1) + ":: (");
          cond.genPromelaNew(ambLoc, parent, "root", me, tuple);
          System.out.println(") -> goto " + cap + "_find;");
          System.out.println(Enum.space(param.size()+1) +
                             ":: else -> " +
                             (String)param.elementAt(param.size()-1) + "++;");
          System.out.println(Enum.space(param.size()+1) + "fi;");
          System.out.println(Enum.space(param.size()) + "od;");
          for (int i=param.size()-1; i > 0; i--) {
            System.out.println(Enum.space(i+1) +
                               (String)param.elementAt(i-1) + "++;");
            System.out.println(Enum.space(i) + "od;");
          }
          System.out.println(cap + "_find: skip;");
        }
        // falls through to the body of the block

      case 52: { // let
        // find falls through to here as well. The body handling matches genPromela except that
        // there is no atomic wrapper.
        block1.cleanUp();

        int nbAmb = (block1.childAmb == null) ? 0 : block1.childAmb.size();
        int nbAbs = (block1.abs == null) ? 0 : block1.abs.size();
        int nbCap = (block1.process == null) ? 0 : block1.process.size();

        if (nbCap == 1) {
          Vector uncle= new Vector();
          Vector caps = (Vector)block1.process.elementAt(0);
          if (capType == 52)
            block1.printLocal(caps, uncle,  new Vector());
          uncle.removeAllElements();
        }

        for (int i=0; i < nbAmb; i++) {
          System.out.print(indent + "run " + ((Ambient)block1.childAmb.elementAt(i)).procId + "(" + me);
          for (int k=0; k < tuple.size(); k++) {
            System.out.print(", ");
            ((EntryLET)tuple.elementAt(k)).exp.display();
          }

          System.out.println(");");
        }

        if (nbCap > 1) {
          for (int i=0; i < nbCap; i++) {
            Vector caps = (Vector)block1.process.elementAt(i);
            System.out.print(indent + "run " + ((Capability)caps.elementAt(0)).procId + "(parent, " + me + ", loc_chan");

            for (int k=0; k < tuple.size(); k++) {
              System.out.print(", ");
              ((EntryLET)tuple.elementAt(k)).exp.display();
            }

            System.out.println(");");
          }
        }
        else if ((nbCap == 1) && (capType != 52) && (capType != 42)) {
          Vector caps = (Vector)block1.process.elementAt(0);
          for (int i=0; i < caps.size(); i++){
            if (caps.elementAt(i) instanceof Ambient) {
              Ambient amb1 = (Ambient)caps.elementAt(i);
              System.out.print(indent + "run " + amb1.procId + "(" + me);
              for (int k=0; k < tuple.size(); k++) {
                System.out.print(", ");
                ((EntryLET)tuple.elementAt(k)).exp.display();
              }

              System.out.println(")");
            }
            if (caps.elementAt(i) instanceof Capability) {
              Capability cap1 = (Capability)caps.elementAt(i);

              cap1.genPromela(ambId, i+1, ambLoc, "_" + (i+1), me, tuple);
            }
          }
        }
        else if (nbCap == 1) {
            Vector caps = (Vector)block1.process.elementAt(0);
            System.out.print(indent + "run " + ((Capability)caps.elementAt(0)).procId + "(parent, " + me + ", loc_chan");

            for (int k=0; k < tuple.size(); k++) {
              System.out.print(", ");
              ((EntryLET)tuple.elementAt(k)).exp.display();
            }

            System.out.println(");");
        }
        break;
      }

      case 77: // assert
        // Same assert output as in genPromela.
        System.out.print(indent + "assert(");
        exCond.display();
        System.out.println(");");
        break;

      default:
        break;
    }
  }

  /**
   * Builds a capability for use under environment envir with owning ambient me. Scalar fields and
   * procId are copied, param is shared except for let, and the environment handed to conditions
   * and bodies depends on the kind.
   */
  Capability copy(Ambient me, Env envir) {
    Capability buf = new Capability();
    buf.capType = capType;
    buf.loc = loc;
    buf.capLoc = capLoc;
    buf.locked = locked;
    buf.name = name;
    buf.firstTime = firstTime;
    buf.labelName = labelName;
    buf.param = param;
    buf.procId = procId;
    Env envSpe = null;

    switch (capType) {
      case 0: // new
        // new keeps the first param.size() bindings of its own env, copied by name and value,
        // ahead of all of envir; env must hold at least that many items.
        envSpe = new Env();
        for (int i=0; i < param.size(); i++)
          envSpe.addElement(new EnvItem(((EnvItem)env.elementAt(i)).name, ((EnvItem)env.elementAt(i)).value));
        envSpe.addAll(envir);
        buf.env = envSpe;
        break;

      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 42:
      case 43:
        // Receives, find and kind 43 start from envir and insert one self-binding per parameter at
        // index 0. With params x, y the result begins y->y, x->x and then holds envir's items.
        envSpe = new Env();
        envSpe.addAll(envir);

        if (param != null)
          for (int i=0; i < param.size(); i++) {
            EnvItem item = new EnvItem();
            item.name = (String)param.elementAt(i);
            item.value = new String(item.name);
            envSpe.add(0, item);
          }
        buf.env = envSpe;
        break;

      case 22: // rep
        // rep gets a fresh unlocked Lock and shares envir itself rather than a copy of it.
        buf.locked = new Lock(false);
        envSpe = envir;
        buf.env = envir;
        break;

      case 52: // let
        // Adds the same self-bindings as the receives, but each parameter is an EntryLET. Its
        // expression is copied against envir, the outer environment, and the new list replaces
        // param in the copy.
        envSpe = new Env();
        envSpe.addAll(envir);

        if (param != null) {
          Vector param2 = new Vector();

          for (int i=0; i < param.size(); i++) {
            EnvItem item = new EnvItem();
            item.name = ((EntryLET)param.elementAt(i)).name;
            item.value = new String(item.name);
            envSpe.add(0, item);
            EntryLET par2 = new EntryLET();
            par2.name = item.name;
            par2.exp = ((EntryLET)param.elementAt(i)).exp.copy(envir);
            param2.addElement(par2);
          }

          buf.param = param2;
        }

        buf.env = envSpe;
        break;

      default:
        // Any other kind uses envir directly, without copying it.
        envSpe = envir;
        buf.env = envir;
        break;
    }

    // Only find copies its conditions against envSpe, so its predicate sees the parameter
    // bindings; every other kind copies them against envir.
    if (capType == 42) {
      if (cond != null)
        buf.cond = cond.copy(envSpe);
      if (exCond != null)
        buf.exCond = exCond.copy(envSpe);
    }
    else {
      if (cond != null)
        buf.cond = cond.copy(envir);
      if (exCond != null)
        buf.exCond = exCond.copy(envir);
    }

    // Nested bodies are copied against envSpe, so they see the parameter bindings added for new,
    // the receives, find and let.
    buf.block1 = (block1 == null) ? null : block1.copy(me, envSpe);
    buf.block2 = (block2 == null) ? null : block2.copy(me, envSpe);
    return buf;
  }

  /**
   * Prints the capability in source syntax without a newline, resolving names through env.lookUp;
   * each form ends with a period.
   */
  void display(int level) {
    // A label prints first, using its resolved name.
    if (labelName != null)
      System.out.print("label " + env.lookUp(labelName)  + ": ");
    // The condition is shown in angle brackets for every kind except find.
    if (cond != null && capType != 42) {
      System.out.print("< ");
      cond.display();
      System.out.print(" > ");
    }

    switch (capType) {
      case 1:
        System.out.print(env.lookUp(loc) + "@" + env.lookUp(name) + "(");
        // Parameters are resolved and separated by commas, with no comma after the last one.
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 2:
        System.out.print(env.lookUp(loc) + "#" + env.lookUp(name) + "(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 3:
        System.out.print(env.lookUp(loc) + "::" + env.lookUp(name) + "(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 4:
        System.out.print("@" + env.lookUp(name) + "(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 5:
        System.out.print("#" + env.lookUp(name) + "(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 6:
        // Like the local call, the sibling call prints the name as stored.
        System.out.print("::" + name + "(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 7:
        // A local call prints its name as stored, not resolved.
        System.out.print(name + "(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 8:
        System.out.print(env.lookUp(loc) + "@recv(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 9:
        System.out.print(env.lookUp(loc) + "#recv(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 10:
        System.out.print(env.lookUp(loc) + "::recv(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 11:
        System.out.print("@recv(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 12:
        System.out.print("#recv(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 13:
        System.out.print("::recv(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 14:
        System.out.print("recv(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 15:
        System.out.print(env.lookUp(loc) + "@send(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 16:
        System.out.print(env.lookUp(loc) + "#send(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 17:
        System.out.print(env.lookUp(loc) + "::send(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 18:
        System.out.print("@send(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 19:
        System.out.print("#send(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 20:
        System.out.print("::send(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      case 21:
        System.out.print("send(");
        for (int i=0; i < param.size(); i++) {
          System.out.print("" + env.lookUp((String)param.elementAt(i)));
          if (param.size() - 1 > i)
            System.out.print(",");
        }
        System.out.print(").");
        break;

      // del, stop and skip have no case in either generator and appear only here.
      case 26:
        System.out.print("del " + env.lookUp(name) + ".");
        break;

      case 27:
        System.out.print("in " + env.lookUp(name) + ".");
        break;

      case 28:
        System.out.print("out.");
        break;

      case 44:
        System.out.print("stop " + env.lookUp(name) + ".");
        break;

      case 77:
        // assert prints the expression from exCond, not cond.
        System.out.print("assert(");
        exCond.display();
        System.out.print(").");
        break;

      case 78:
        System.out.print("skip.");
        break;

      // Kinds with no case here, such as new, rep, choice, find and let, print nothing beyond the
      // label and, except for find, the condition.
      default:
        break;
    }
  }
}
