import java.util.Vector;

// Holds the execution check (isExecutable) that decides whether a capability
// can fire, and the pass (calExecutable) that collects the processes which can run now.
class Ambient {

  String name;
  String labelName;
  Body body;
  Env env;
  Lock locked;
  /**
   * ROOT is passed to every condition evaluation in this class.
   */
  static Ambient ROOT;
  /**
   * procList is shared by all ambients, and calExecutable appends ProcHead entries to it.
   */
  static Vector procList;
  /**
   * parent is null for an ambient with no parent, and every rule that reads parent returns 0 in
   * that case.
   */
  Ambient parent;

  // --------------------------- isExecutable -----------------------

  // Returns 1 when the first capability of the sequence can fire now, 0 otherwise.
  int isExecutable(Vector seq) {
      this.body.cleanUp();
      // Precondition: seq must be non-empty. Only its first capability decides the result, and the
      // rest of seq matters only as a continuation in the abstraction cases.
      Capability c1 = (Capability) seq.elementAt(0);
      int j, k;
      Vector t;
      // A return of 1 means the first capability can fire now. Types 0, 25, 43, 52, 77 and 78
      // always return 1, and unlisted types return 0. Cases 1-7 open abstractions, 8-21
      // communicate, 26-28 change the ambient tree, and 44 tests labels.
      switch(c1.capType) {
        case 0:
            return 1;
        case 1:
            // Enum.RULE is a shared static that is overwritten on each check. After a pass it
            // holds the text of the last capability checked, which need not be one that fired.
            // Cases 0, 22, 25, 43, 52, 77 and 78 leave it unchanged.
            Enum.RULE = "";
            if (this.parent == null)
                return 0;
            // A name matches only when both the looked-up strings compare equal and lookUpmem
            // returns the same object (==). Two names with equal spelling but different lookUpmem
            // results do not match. Every rule below uses this pair of tests.
            if  (this.parent.env.lookUp(this.parent.name).compareTo(c1.env.lookUp(c1.loc)) == 0 &&
                 this.parent.env.lookUpmem(this.parent.name) == c1.env.lookUpmem(c1.loc)) {
                 // If an abstraction matches by name but has a different parameter count, the
                 // search does not stop and later abstractions are still tried. If none fits, the
                 // case breaks to the final return 0.
                 for (j=0; j< this.parent.body.abs.size(); j++) {
                     Abstraction a1 = (Abstraction) this.parent.body.abs.elementAt(j);
                     if  (a1.env.lookUp(a1.name).compareTo(c1.env.lookUp(c1.name)) == 0 &&
                          a1.env.lookUpmem(a1.name) == c1.env.lookUpmem(c1.name)) {
          // start ok opening of abstraction <A>
                         if (seq.size() > 1 && a1.body.process.size() + a1.body.childAmb.size() + a1.body.abs.size() > 1) {
                             // Reaching this line ends the whole JVM with status 1 rather than
                             // returning 0. A call that has a continuation (seq.size() > 1) is
                             // rejected as fatal input when the abstraction's body holds more than
                             // one process, child ambient or abstraction in total. For example, an
                             // abstraction with two parallel processes called as A.P stops the run
                             // here. The same check repeats in every abstraction case.
                             System.out.print("\nERROR: a call to the prcess abstraction  \"" + c1.env.lookUp(c1.name) + "\" cannot have a continuation.\n This process abstraction contains parallel components or an ambient.\n");
                             System.exit(1);
                         }
                         else if (seq.size() > 1 && a1.body.process.size() == 1  &&
                              ((Capability) ((Vector) a1.body.process.elementAt(0)).elementAt(0)).capType == 25 &&
                              ((Capability) ((Vector) a1.body.process.elementAt(0)).elementAt(0)).block1.process.size() + ((Capability) ((Vector) a1.body.process.elementAt(0)).elementAt(0)).block1.childAmb.size() + ((Capability) ((Vector) a1.body.process.elementAt(0)).elementAt(0)).block1.abs.size() > 1) {
                             // This is the same rule one level down. When the body is a single
                             // sequence whose first capability is type 25, that capability's
                             // block1 is counted instead, so one such block holding two parallel
                             // parts is rejected the same way. Only the first capability of that
                             // single sequence is inspected.
                             System.out.print("\nERROR: a call to the prcess abstraction  \"" + c1.env.lookUp(c1.name) + "\" cannot have a continuation.\n This process abstraction contains parallel components or an ambient.\n");
                             System.exit(1);
                         }
                         else if (c1.param.size() == a1.param.size())
                            return 1;
                     }
                 }

      } break;

      // Case 2 looks for the abstraction inside a child ambient named c1.loc.
      case 2:
            Enum.RULE = "";
            for (j=0; j< this.body.childAmb.size(); j++) {
                Ambient a1 = (Ambient) this.body.childAmb.elementAt(j);
                if  (a1.env.lookUp(a1.name).compareTo(c1.env.lookUp(c1.loc)) == 0 &&
                     a1.env.lookUpmem(a1.name) == c1.env.lookUpmem(c1.loc)) {
                     for (k=0; k< a1.body.abs.size(); k++) {
                         Abstraction ab = (Abstraction) a1.body.abs.elementAt(k);
                         if  (ab.env.lookUp(ab.name).compareTo(c1.env.lookUp(c1.name)) == 0 &&
                              ab.env.lookUpmem(ab.name) == c1.env.lookUpmem(c1.name)) {
            // start ok opening of abstraction <A>
                             if (seq.size() > 1 && ab.body.process.size() + ab.body.childAmb.size() + ab.body.abs.size() > 1) {
                                 System.out.print("\nERROR: a call to the prcess abstraction  \"" + c1.env.lookUp(c1.name) + "\" cannot have a continuation.\n This process abstraction contains parallel components or an ambient.\n");
                                 System.exit(1);
                             }
                             else if (seq.size() > 1 && ab.body.process.size() == 1  &&
                                  ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).capType == 25 &&
                                  ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.process.size() + ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.childAmb.size() + ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.abs.size() > 1) {
                                 System.out.print("\nERROR: a call to the prcess abstraction  \"" + c1.env.lookUp(c1.name) + "\" cannot have a continuation.\n This process abstraction contains parallel components or an ambient.\n");
                                 System.exit(1);
                             }
                             else if (c1.param.size() == ab.param.size())
                                 return 1;
                         }
                     }
        }
    } break;

      // Case 3 looks in a sibling named c1.loc. The check a1 != this skips the caller even when it
      // carries the same name.
      case 3:
           Enum.RULE = "";
           if (this.parent != null) {
               for (j=0; j< this.parent.body.childAmb.size(); j++) {
                   Ambient a1 = (Ambient) this.parent.body.childAmb.elementAt(j);
                   if  (a1 != this  &&  a1.env.lookUp(a1.name).compareTo(c1.env.lookUp(c1.loc)) == 0 &&
                        a1.env.lookUpmem(a1.name) == c1.env.lookUpmem(c1.loc)) {
                        for (k=0; k< a1.body.abs.size(); k++) {
                            Abstraction ab = (Abstraction) a1.body.abs.elementAt(k);
                            if  (ab.env.lookUp(ab.name).compareTo(c1.env.lookUp(c1.name)) == 0 &&
                                 ab.env.lookUpmem(ab.name) == c1.env.lookUpmem(c1.name)) {
            // start ok opening of abstraction <A>
                                if (seq.size() > 1 && ab.body.process.size() + ab.body.childAmb.size() + ab.body.abs.size() > 1) {
                                    System.out.print("\nERROR: a call to the prcess abstraction  \"" + c1.env.lookUp(c1.name) + "\" cannot have a continuation.\n This process abstraction contains parallel components or an ambient.\n");
                                    System.exit(1);
                                }
                                else if (seq.size() > 1 && ab.body.process.size() == 1  &&
                                     ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).capType == 25 &&
                                     ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.process.size() + ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.childAmb.size() + ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.abs.size() > 1) {
                                    System.out.print("\nERROR: a call to the prcess abstraction  \"" + c1.env.lookUp(c1.name) + "\" cannot have a continuation.\n This process abstraction contains parallel components or an ambient.\n");
                                    System.exit(1);
                                }
                               else if (c1.param.size() == ab.param.size())
                                   return 1;
        } } } } } break;
      // Case 4 looks at any abstraction directly in the parent. Unlike case 1, the parent's name
      // is not compared.
      case 4:
           Enum.RULE = "";
           if (this.parent != null) {
               for (k=0; k< this.parent.body.abs.size(); k++) {
                    Abstraction ab = (Abstraction) this.parent.body.abs.elementAt(k);
                    if  (ab.env.lookUp(ab.name).compareTo(c1.env.lookUp(c1.name)) == 0 &&
                         ab.env.lookUpmem(ab.name) == c1.env.lookUpmem(c1.name)) {
    // start ok opening of abstraction <A>
                        if (seq.size() > 1 && ab.body.process.size() + ab.body.childAmb.size() + ab.body.abs.size() > 1) {
                            System.out.print("\nERROR: a call to the prcess abstraction  \"" + c1.env.lookUp(c1.name) + "\" cannot have a continuation.\n This process abstraction contains parallel components or an ambient.\n");
                            System.exit(1);
                        }
                        else if (seq.size() > 1 && ab.body.process.size() == 1  &&
                             ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).capType == 25 &&
                             ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.process.size() + ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.childAmb.size() + ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.abs.size() > 1) {
                            System.out.print("\nERROR: a call to the prcess abstraction  \"" + c1.env.lookUp(c1.name) + "\" cannot have a continuation.\n This process abstraction contains parallel components or an ambient.\n");
                            System.exit(1);
                        }
                       else if (c1.param.size() == ab.param.size())
                           return 1;
      } } } break;
      // Case 7 looks for the abstraction in this ambient's own body.
      case 7:
            Enum.RULE = "";
            for (k=0; k< this.body.abs.size(); k++) {
                Abstraction ab = (Abstraction) this.body.abs.elementAt(k);
                if  (ab.env.lookUp(ab.name).compareTo(c1.env.lookUp(c1.name)) == 0 &&
                     ab.env.lookUpmem(ab.name) == c1.env.lookUpmem(c1.name)) {
                     if (seq.size() > 1 && ab.body.process.size() + ab.body.childAmb.size() + ab.body.abs.size() > 1) {
                         System.out.print("\nERROR: a call to the prcess abstraction  \"" + c1.env.lookUp(c1.name) + "\" cannot have a continuation.\n This process abstraction contains parallel components or an ambient.\n");
                         System.exit(1);
                     }
                     else if (seq.size() > 1 && ab.body.process.size() == 1  &&
                          ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).capType == 25 &&
                          ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.process.size() + ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.childAmb.size() + ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.abs.size() > 1) {
                        System.out.print("\nERROR: a call to the prcess abstraction  \"" + c1.env.lookUp(c1.name) + "\" cannot have a continuation.\n This process abstraction contains parallel components or an ambient.\n");
                        System.exit(1);
                     }
                    else if (c1.param.size() == ab.param.size())
                        return 1;
        } } break;
      // Case 5 looks in any child ambient, and the child's name is not compared.
      case 5:
            Enum.RULE = "";
            for (j=0; j< this.body.childAmb.size(); j++) {
                Ambient a1 = (Ambient) this.body.childAmb.elementAt(j);
                for (k=0; k< a1.body.abs.size(); k++) {
                    Abstraction ab = (Abstraction) a1.body.abs.elementAt(k);
                    if  (ab.env.lookUp(ab.name).compareTo(c1.env.lookUp(c1.name)) == 0 &&
                         ab.env.lookUpmem(ab.name) == c1.env.lookUpmem(c1.name)) {
       // start ok opening of abstraction <A>
                        if (seq.size() > 1 && ab.body.process.size() + ab.body.childAmb.size() + ab.body.abs.size() > 1) {
                            System.out.print("\nERROR: a call to the prcess abstraction  \"" + c1.env.lookUp(c1.name) + "\" cannot have a continuation.\n This process abstraction contains parallel components or an ambient.\n");
                            System.exit(1);
                        }
                        else if (seq.size() > 1 && ab.body.process.size() == 1  &&
                             ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).capType == 25 &&
                             ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.process.size() + ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.childAmb.size() + ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.abs.size() > 1) {
                            System.out.print("\nERROR: a call to the prcess abstraction  \"" + c1.env.lookUp(c1.name) + "\" cannot have a continuation.\n This process abstraction contains parallel components or an ambient.\n");
                            System.exit(1);
                        }
                   else if (c1.param.size() == ab.param.size())
                       return 1;
       } } } break;
      // Case 6 looks in any sibling other than this one, with no sibling name check.
      case 6:
            Enum.RULE = "";
            if (this.parent != null) {
                for (j=0; j< this.parent.body.childAmb.size(); j++) {
                    Ambient a1 = (Ambient) this.parent.body.childAmb.elementAt(j);
                    if (a1 != this) {
                        for (k=0; k< a1.body.abs.size(); k++) {
                            Abstraction ab = (Abstraction) a1.body.abs.elementAt(k);
                            if  (ab.env.lookUp(ab.name).compareTo(c1.env.lookUp(c1.name)) == 0 &&
                                 ab.env.lookUpmem(ab.name) == c1.env.lookUpmem(c1.name)) {
           // start ok opening of abstraction <A>
                                this.body.cleanUp();
                                if (seq.size() > 1 && ab.body.process.size() + ab.body.childAmb.size() + ab.body.abs.size() > 1) {
                                    System.out.print("\nERROR: a call to the prcess abstraction  \"" + c1.env.lookUp(c1.name) + "\" cannot have a continuation.\n This process abstraction contains parallel components or an ambient.\n");
                                    System.exit(1);
                                }
                                else if (seq.size() > 1 && ab.body.process.size() == 1  &&
                                     ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).capType == 25 &&
                                     ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.process.size() + ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.childAmb.size() + ((Capability) ((Vector) ab.body.process.elementAt(0)).elementAt(0)).block1.abs.size() > 1) {
                                    System.out.print("\nERROR: a call to the prcess abstraction  \"" + c1.env.lookUp(c1.name) + "\" cannot have a continuation.\n This process abstraction contains parallel components or an ambient.\n");
                                    System.exit(1);
                                }
                               else if (c1.param.size() == ab.param.size())
                                   return 1;
            } } } }  } break;
      // Case 8 (parent to child) requires the parent to be named c1.loc. A partner in the parent's
      // list must start with 19, which accepts any child, or with 16, whose loc names this ambient
      // as seen from c1.env. The parameter counts must be equal and the partner's condition must
      // hold. c1's own condition is not checked here; calExecutable checks it.
      case 8:
          Enum.RULE = "Parent to child: ";
          if (this.parent == null)
             return 0;
          if (this.parent.env.lookUp(this.parent.name).compareTo(c1.env.lookUp(c1.loc)) == 0 && this.parent.env.lookUpmem(this.parent.name)  == c1.env.lookUpmem(c1.loc)) {
              for (j=0; j < this.parent.body.process.size(); j++) {
                   t = (Vector) this.parent.body.process.elementAt(j);
                   if (t.size() > 0) {
                       Capability c2 = (Capability) t.elementAt(0);
                       if (c2.capType == 19 || (c2.capType == 16 &&
                             (c1.env.lookUp(this.name).compareTo(c2.env.lookUp(c2.loc)) == 0)
                             && c1.env.lookUpmem(this.name) == c2.env.lookUpmem(c2.loc))) {
                             if  ((c1.param.size() == c2.param.size()) && (c2.cond == null || c2.cond.evalExp(ROOT,c2)))
                                 return 1;
                       }
                       else if (c2.capType == 23) {
                           // A type 23 partner offers branches. The first capability of each
                           // non-empty branch is tried as a partner under the same rules.
                           for (k = 0; k < c2.block1.process.size(); k++) {
                                Vector v = (Vector) c2.block1.process.elementAt(k);
                                if (v.size() > 0) {
                                    Capability c3 = (Capability) v.elementAt(0);
                                    if (c3.capType == 19 || (c3.capType == 16 && (c1.env.lookUp(this.name).compareTo(c3.env.lookUp(c3.loc)) == 0) && c1.env.lookUpmem(this.name) == c3.env.lookUpmem(c3.loc))) {
                                        // The branch is appended only while the partner's
                                        // condition is evaluated, so evalExp runs with it present
                                        // as a sequence of the list. It is removed on both
                                        // outcomes, so the list has the same length after the
                                        // check as before.
                                        this.parent.body.process.addElement(v);
                                        if  (c1.param.size() == c3.param.size() && (c3.cond == null || c3.cond.evalExp(ROOT,c3))) {
                                                 this.parent.body.process.removeElement(v);
                                                 return 1;
                                        }
                                        this.parent.body.process.removeElement(v);
              } } } } } } }
              return 0;

      // Case 9 (child to parent) requires a child named c1.loc whose sequence starts with 18, or
      // with 15 naming this ambient.
      case 9:
            Enum.RULE = "Child to parent: ";
            for (j=0; j < this.body.childAmb.size(); j++) {
                Ambient amb =  (Ambient)this.body.childAmb.elementAt(j);
                if (amb.env.lookUp(amb.name).compareTo(c1.env.lookUp(c1.loc)) == 0 && amb.env.lookUpmem(amb.name)  == c1.env.lookUpmem(c1.loc)) {
                    for (k=0; k < amb.body.process.size(); k++) {
                         t = (Vector) amb.body.process.elementAt(k);
                         if (t.size() > 0) {
                             Capability c2 = (Capability) t.elementAt(0);
                             if (c2.capType == 18 || (c2.capType == 15 &&
                                   (c1.env.lookUp(this.name).compareTo(c2.env.lookUp(c2.loc)) == 0) &&
                                   c1.env.lookUpmem(this.name) == c2.env.lookUpmem(c2.loc))) {
                                  if  (c1.param.size() == c2.param.size() && (c2.cond == null || c2.cond.evalExp(ROOT,c2)))
                                      return 1;
                             }
                             else if (c2.capType == 23) {
                                 for (int m = 0; m < c2.block1.process.size(); m++) {
                                      Vector v = (Vector) c2.block1.process.elementAt(m);
                                      if (v.size() > 0) {
                                      Capability c3 =  (Capability) v.elementAt(0);
                                      if (c3.capType == 18 || (c3.capType == 15 && (c1.env.lookUp(this.name).compareTo(c3.env.lookUp(c3.loc)) == 0) && c1.env.lookUpmem(this.name) ==  c3.env.lookUpmem(c3.loc))) {
                                             amb.body.process.addElement(v);
                                             if  (c1.param.size() == c3.param.size() && (c3.cond == null || c3.cond.evalExp(ROOT,c3))) {
                                                     amb.body.process.removeElement(v);
                                                     return 1;
                                             }
                                             amb.body.process.removeElement(v);
                       } } } } } } }
           }
           return 0;

      // Case 10 (sibling to sibling) requires a sibling other than this one, named c1.loc, whose
      // sequence starts with 20, or with 17 naming this ambient.
      case 10:
           Enum.RULE = "Sibling to sibling: ";
           if (this.parent == null)
              return 0;
           for (j=0; j < this.parent.body.childAmb.size(); j++) {
                Ambient amb =  (Ambient)this.parent.body.childAmb.elementAt(j);
                if (amb != this && amb.env.lookUp(amb.name).compareTo(c1.env.lookUp(c1.loc)) == 0 && amb.env.lookUpmem(amb.name)  == c1.env.lookUpmem(c1.loc)) {
                    for (k=0; k < amb.body.process.size(); k++) {
                         t = (Vector) amb.body.process.elementAt(k);
                         if (t.size() > 0) {
                             Capability c2 = (Capability) t.elementAt(0);
                             if (c2.capType == 20 || (c2.capType == 17 &&
                                   (c1.env.lookUp(this.name).compareTo(c2.env.lookUp(c2.loc)) == 0) &&
                                   c1.env.lookUpmem(this.name) == c2.env.lookUpmem(c2.loc))) {
                                   if  (c1.param.size() == c2.param.size() && (c2.cond == null || c2.cond.evalExp(ROOT,c2)))
                                       return 1;
                             }
                             else if (c2.capType == 23) {
                                 for (int m = 0; m < c2.block1.process.size(); m++) {
                                      Vector v = (Vector) c2.block1.process.elementAt(m);
                                      if (v.size() > 0) {
                                          Capability c3 =  (Capability) v.elementAt(0);
                                          if (c3.capType == 20 || (c3.capType == 17 &&
                                               (c1.env.lookUp(this.name).compareTo(c3.env.lookUp(c3.loc)) == 0) &&
                                               c1.env.lookUpmem(this.name) == c3.env.lookUpmem(c3.loc))) {
                                              amb.body.process.addElement(v);
                                              if  (c1.param.size() == c3.param.size() && (c3.cond == null || c3.cond.evalExp(ROOT,c3))) {
                                                    amb.body.process.removeElement(v);
                                                    return 1;
                                              }
                                              amb.body.process.removeElement(v);
                       } } } } } } }
           }
           return 0;

      // Case 11 is like case 8, but the parent's name is not checked.
      case 11:
          Enum.RULE = "Parent to child: ";
          if (this.parent == null)
             return 0;
          for (j=0; j < this.parent.body.process.size(); j++) {
               t = (Vector) this.parent.body.process.elementAt(j);
               if (t.size() > 0) {
                   Capability c2 = (Capability) t.elementAt(0);
                   if (c2.capType == 19 || (c2.capType == 16 &&
                         (c1.env.lookUp(this.name).compareTo(c2.env.lookUp(c2.loc)) == 0) &&
                         c1.env.lookUpmem(this.name) == c2.env.lookUpmem(c2.loc))) {
                         if  (c1.param.size() == c2.param.size() && (c2.cond == null || c2.cond.evalExp(ROOT,c2)))
                            return 1;
                   }
                   else if (c2.capType == 23) {
                       for (k = 0; k < c2.block1.process.size(); k++) {
                            Vector v = (Vector) c2.block1.process.elementAt(k);
                            if (v.size() > 0) {
                                Capability c3 = (Capability) v.elementAt(0);
                                if (c3.capType == 19 || (c3.capType == 16 &&
                                      (c1.env.lookUp(this.name).compareTo(c3.env.lookUp(c3.loc)) == 0) &&
                                      c1.env.lookUpmem(this.name) == c3.env.lookUpmem(c3.loc))) {
                                      this.parent.body.process.addElement(v);
                                      if  (c1.param.size() == c3.param.size() && (c3.cond == null || c3.cond.evalExp(ROOT,c3))) {
                                               this.parent.body.process.removeElement(v);
                                               return 1;
                                      }
                                      this.parent.body.process.removeElement(v);
             } } } } } }
             return 0;

      // Case 12 is like case 9, but any child may hold the partner.
      case 12:
            Enum.RULE = "Child to parent: ";
            for (j=0; j < this.body.childAmb.size(); j++) {
                Ambient amb =  (Ambient)this.body.childAmb.elementAt(j);
                for (k=0; k < amb.body.process.size(); k++) {
                     t = (Vector) amb.body.process.elementAt(k);
                     if (t.size() > 0) {
                         Capability c2 = (Capability) t.elementAt(0);
                         if (c2.capType == 18 || (c2.capType == 15 &&
                              (c1.env.lookUp(this.name).compareTo(c2.env.lookUp(c2.loc)) == 0) &&
                              c1.env.lookUpmem(this.name) == c2.env.lookUpmem(c2.loc))) {
                             if  (c1.param.size() == c2.param.size() && (c2.cond == null || c2.cond.evalExp(ROOT,c2)))
                                return 1;
                         }
                         else if (c2.capType == 23) {
                             for (int m = 0; m < c2.block1.process.size(); m++) {
                                  Vector v = (Vector) c2.block1.process.elementAt(m);
                                  if (v.size() > 0) {
                                      Capability c3 = (Capability) v.elementAt(0);
                                      if (c3.capType == 18 || (c3.capType == 15 && (c1.env.lookUp(this.name).compareTo(c3.env.lookUp(c3.loc)) == 0) && c1.env.lookUpmem(this.name) == c3.env.lookUpmem(c3.loc))) {
                                          amb.body.process.addElement(v);
                                          if  (c1.param.size() == c3.param.size() && (c3.cond == null || c3.cond.evalExp(ROOT,c3))) {
                                               amb.body.process.removeElement(v);
                                               return 1;
                                          }
                                          amb.body.process.removeElement(v);
                   } } } } } }
           }
           return 0;

      // Case 13 is like case 10, but any sibling other than this one may hold the partner.
      case 13:
           Enum.RULE = "Sibling to sibling: ";
           if (this.parent == null)
              return 0;
           for (j=0; j < this.parent.body.childAmb.size(); j++) {
                Ambient amb =  (Ambient)this.parent.body.childAmb.elementAt(j);
                if (amb != this) {
                    for (k=0; k < amb.body.process.size(); k++) {
                         t = (Vector) amb.body.process.elementAt(k);
                         if (t.size() > 0) {
                             Capability c2 = (Capability) t.elementAt(0);
                             if (c2.capType == 20 || (c2.capType == 17 &&
                                   (c1.env.lookUp(this.name).compareTo(c2.env.lookUp(c2.loc)) == 0) &&
                                   c1.env.lookUpmem(this.name) == c2.env.lookUpmem(c2.loc))) {
                                  if  (c1.param.size() == c2.param.size() && (c2.cond == null || c2.cond.evalExp(ROOT,c2)))
                                      return 1;
                             }
                             else if (c2.capType == 23) {
                                 for (int m = 0; m < c2.block1.process.size(); m++) {
                                      Vector v = (Vector) c2.block1.process.elementAt(m);
                                      if (v.size() > 0) {
                                          Capability c3 =  (Capability) v.elementAt(0);
                                          if (c3.capType == 20 || (c3.capType == 17 &&
                                                (c1.env.lookUp(this.name).compareTo(c3.env.lookUp(c3.loc)) == 0) &&
                                                c1.env.lookUpmem(this.name) == c3.env.lookUpmem(c3.loc))) {
                                              amb.body.process.addElement(v);
                                              if  (c1.param.size() == c3.param.size() && (c3.cond == null || c3.cond.evalExp(ROOT,c3))) {
                                                   amb.body.process.removeElement(v);
                                                   return 1;
                                              }
                                              amb.body.process.removeElement(v);
                       } } } } } } }
           }
          return 0;

      // Case 15 is the mirror of cases 9 and 12. The parent must be named c1.loc, and its sequence
      // must start with 12, or with 9 naming this ambient.
      case 15:
          Enum.RULE = "Child to parent: ";
          if (this.parent != null && this.parent.env.lookUp(this.parent.name).compareTo(c1.env.lookUp(c1.loc)) == 0 && this.parent.env.lookUpmem(this.parent.name)  == c1.env.lookUpmem(c1.loc)) {
              for (j = 0; j < this.parent.body.process.size(); j++) {
                   t = (Vector) this.parent.body.process.elementAt(j);
                   if (t.size() > 0) {
                       Capability c2 = (Capability) t.elementAt(0);
                       if (c2.capType == 12 || ((c2.capType == 9) &&
                             (c1.env.lookUp(this.name).compareTo(c2.env.lookUp(c2.loc)) == 0) &&
                             c1.env.lookUpmem(this.name) == c2.env.lookUpmem(c2.loc))) {
                             if  ((c1.param.size() == c2.param.size()) && (c2.cond == null || c2.cond.evalExp(ROOT,c2)))
                                 return 1;
                       }
                       else if (c2.capType == 23) {
                            for (k = 0; k < c2.block1.process.size(); k++) {
                                 Vector v = (Vector) c2.block1.process.elementAt(k);
                                 if (v.size() > 0) {
                                     Capability c3 =  (Capability) v.elementAt(0);
                                     if (c3.capType == 12 || ((c3.capType == 9) && (c1.env.lookUp(this.name).compareTo(c3.env.lookUp(c3.loc)) == 0) && c1.env.lookUpmem(this.name) == c3.env.lookUpmem(c3.loc))) {
                                         this.parent.body.process.addElement(v);
                                         if  (c1.param.size() == c3.param.size() && (c3.cond == null || c3.cond.evalExp(ROOT,c3))) {
                                                  this.parent.body.process.removeElement(v);
                                                  return 1;
                                         }
                                         this.parent.body.process.removeElement(v);
            } } } } } } }
            return 0;

      // Case 16 is the mirror of cases 8 and 11. The partner is in a child named c1.loc and starts
      // with 11, or with 8 naming this ambient.
      case 16:
            Enum.RULE = "Parent to child: ";
            for (j=0; j< this.body.childAmb.size(); j++) {
                Ambient amb =  (Ambient) this.body.childAmb.elementAt(j);
                if (amb.env.lookUp(amb.name).compareTo(c1.env.lookUp(c1.loc)) == 0 && amb.env.lookUpmem(amb.name)  == c1.env.lookUpmem(c1.loc)) {
                    for (k = 0; k < amb.body.process.size(); k++) {
                         t = (Vector) amb.body.process.elementAt(k);
                         if (t.size() > 0) {
                             Capability c2 = (Capability) t.elementAt(0);
                             if (c2.capType == 11 || ((c2.capType == 8) &&
                                  (c1.env.lookUp(this.name).compareTo(c2.env.lookUp(c2.loc)) == 0) &&
                                  c1.env.lookUpmem(this.name) == c2.env.lookUpmem(c2.loc))) {
                                 if  ((c1.param.size() == c2.param.size()) && (c2.cond == null || c2.cond.evalExp(ROOT,c2)))
                                        return 1;
                             }
                             else if (c2.capType == 23) {
                                 for (int m = 0; m < c2.block1.process.size(); m++) {
                                      Vector v = (Vector) c2.block1.process.elementAt(m);
                                      if (v.size() > 0) {
                                          Capability c3 =  (Capability) v.elementAt(0);
                                          if (c3.capType == 11 || ((c3.capType == 8) && (c1.env.lookUp(this.name).compareTo(c3.env.lookUp(c3.loc)) == 0) &&
                                          c1.env.lookUpmem(this.name) == c3.env.lookUpmem(c3.loc))) {
                                              amb.body.process.addElement(v);
                                              if  (c1.param.size() == c3.param.size() && (c3.cond == null || c3.cond.evalExp(ROOT,c3))) {
                                                    amb.body.process.removeElement(v);
                                                    return 1;
                                              }
                                              amb.body.process.removeElement(v);
                       } } } } } } }
           }
           return 0;

     // Case 17 is the mirror of cases 10 and 13. The partner is in a sibling named c1.loc and
     // starts with 13, or with 10 naming this ambient.
     case 17:
          Enum.RULE = "Sibling to sibling: ";
          if (this.parent == null)
             return 0;
          for (j=0; j< this.parent.body.childAmb.size(); j++) {
               Ambient amb =  (Ambient) this.parent.body.childAmb.elementAt(j);
               if (amb != this && amb.env.lookUp(amb.name).compareTo(c1.env.lookUp(c1.loc)) == 0 && amb.env.lookUpmem(amb.name)  == c1.env.lookUpmem(c1.loc)) {
                   for (k = 0; k < amb.body.process.size(); k++) {
                        t = (Vector) amb.body.process.elementAt(k);
                        if (t.size() > 0) {
                            Capability c2 = (Capability) t.elementAt(0);
                            if (c2.capType == 13 || ((c2.capType == 10) &&
                                  (c1.env.lookUp(this.name).compareTo(c2.env.lookUp(c2.loc)) == 0) &&
                                  c1.env.lookUpmem(this.name) == c2.env.lookUpmem(c2.loc))) {
                                  if  (c1.param.size() == c2.param.size() && (c2.cond == null || c2.cond.evalExp(ROOT,c2)))
                                      return 1;
                             }
                             else if (c2.capType == 23) {
                                 for (int m = 0; m < c2.block1.process.size(); m++) {
                                      Vector v = (Vector) c2.block1.process.elementAt(m);
                                      if (v.size() > 0) {
                                          Capability c3 =  (Capability) v.elementAt(0);
                                          if (c3.capType == 13 || ((c3.capType == 10) &&
                                                (c1.env.lookUp(this.name).compareTo(c3.env.lookUp(c3.loc)) == 0) &&
                                                c1.env.lookUpmem(this.name) == c3.env.lookUpmem(c3.loc))) {
                                               amb.body.process.addElement(v);
                                               if  (c1.param.size() == c3.param.size() && (c3.cond == null || c3.cond.evalExp(ROOT,c3))) {
                                                    amb.body.process.removeElement(v);
                                                    return 1;
                                               }
                                               amb.body.process.removeElement(v);
                       } } } } } } }
          }
          return 0;

      // Case 18 is like case 15, but the parent's name is not checked.
      case 18:
            Enum.RULE = "Child to parent: ";
            if (this.parent == null)
               return 0;
            for (j = 0; j < this.parent.body.process.size(); j++) {
                 t = (Vector) this.parent.body.process.elementAt(j);
                 if (t.size() > 0) {
                     Capability c2 = (Capability) t.elementAt(0);
                     if (c2.capType == 12 || ((c2.capType == 9) &&
                           (c1.env.lookUp(this.name).compareTo(c2.env.lookUp(c2.loc)) == 0) &&
                           c1.env.lookUpmem(this.name) == c2.env.lookUpmem(c2.loc))) {
                           if  ((c1.param.size() == c2.param.size()) && (c2.cond == null || c2.cond.evalExp(ROOT,c2)))
                               return 1;
                     }
                     else if (c2.capType == 23) {
                         for (k = 0; k < c2.block1.process.size(); k++) {
                              Vector v = (Vector) c2.block1.process.elementAt(k);
                              if (v.size() > 0) {
                                  Capability c3 = (Capability) v.elementAt(0);
                                  if (c3.capType == 12 || ((c3.capType == 9) &&
                                        (c1.env.lookUp(this.name).compareTo(c3.env.lookUp(c3.loc)) == 0) &&
                                        c1.env.lookUpmem(this.name) == c3.env.lookUpmem(c3.loc))) {
                                        this.parent.body.process.addElement(v);
                                        if  (c1.param.size() == c3.param.size() && (c3.cond == null || c3.cond.evalExp(ROOT,c3))) {
                                                 this.parent.body.process.removeElement(v);
                                                 return 1;
                                        }
                                        this.parent.body.process.removeElement(v);
           } } } } } }
           return 0;

      // Case 19 is like case 16, but any child may hold the partner.
      case 19:
            Enum.RULE = "Parent to child: ";
            for (j=0; j< this.body.childAmb.size(); j++) {
                Ambient amb =  (Ambient) this.body.childAmb.elementAt(j);
                for (k = 0; k < amb.body.process.size(); k++) {
                     t = (Vector) amb.body.process.elementAt(k);
                     if (t.size() > 0) {
                         Capability c2 = (Capability) t.elementAt(0);
                         if (c2.capType == 11 || ((c2.capType == 8) &&
                              (c1.env.lookUp(this.name).compareTo(c2.env.lookUp(c2.loc)) == 0) &&
                              c1.env.lookUpmem(this.name) == c2.env.lookUpmem(c2.loc))) {
                             if  (c1.param.size() == c2.param.size() && (c2.cond == null || c2.cond.evalExp(ROOT,c2)))
                                return 1;
                         }
                         else if (c2.capType == 23) {
                             for (int m = 0; m < c2.block1.process.size(); m++) {
                                  Vector v = (Vector) c2.block1.process.elementAt(m);
                                  if (v.size() > 0) {
                                      Capability c3 = (Capability) v.elementAt(0);
                                      if (c3.capType == 11 || ((c3.capType == 8) &&
                                            (c1.env.lookUp(this.name).compareTo(c3.env.lookUp(c3.loc)) == 0) &&
                                            c1.env.lookUpmem(this.name) == c3.env.lookUpmem(c3.loc))) {
                                          amb.body.process.addElement(v);
                                          if  (c1.param.size() == c3.param.size() && (c3.cond == null || c3.cond.evalExp(ROOT,c3))) {
                                               amb.body.process.removeElement(v);
                                               return 1;
                                          }
                                          amb.body.process.removeElement(v);
                   } } } } } }
           }
           return 0;

      // Case 20 is like case 17, but any sibling other than this one may hold the partner.
      case 20:
            Enum.RULE = "Sibling to sibling: ";
            if (this.parent == null)
               return 0;
            for (j=0; j< this.parent.body.childAmb.size(); j++) {
                 Ambient  amb= (Ambient) this.parent.body.childAmb.elementAt(j);
                 if (amb != this) {
                     for (k = 0; k < amb.body.process.size(); k++) {
                          t = (Vector) amb.body.process.elementAt(k);
                          if (t.size() > 0) {
                              Capability c2 = (Capability) t.elementAt(0);
                              if (c2.capType == 13 || ((c2.capType == 10) &&
                                    (c1.env.lookUp(this.name).compareTo(c2.env.lookUp(c2.loc)) == 0) &&
                                    c1.env.lookUpmem(this.name) == c2.env.lookUpmem(c2.loc))) {
                                  if  (c1.param.size() == c2.param.size() && (c2.cond == null || c2.cond.evalExp(ROOT,c2)))
                                      return 1;
                             }
                             else if (c2.capType == 23) {
                                 for (int m = 0; m < c2.block1.process.size(); m++) {
                                      Vector v = (Vector) c2.block1.process.elementAt(m);
                                      if (v.size() > 0) {
                                          Capability c3 =  (Capability) v.elementAt(0);
                                          if (c3.capType == 13 || ((c3.capType == 10) &&
                                                (c1.env.lookUp(this.name).compareTo(c3.env.lookUp(c3.loc)) == 0) &&
                                                c1.env.lookUpmem(this.name) == c3.env.lookUpmem(c3.loc))) {
                                               amb.body.process.addElement(v);
                                               if  (c1.param.size() == c3.param.size() && (c3.cond == null || c3.cond.evalExp(ROOT,c3))) {
                                                    amb.body.process.removeElement(v);
                                                    return 1;
                                               }
                                              amb.body.process.removeElement(v);
                       } } } } } } }
           }
          return 0;

      // Case 14 (local) needs a type 21 sequence in this ambient's own list, and no names are
      // compared. Because c1 is type 14, the matched sequence is never seq itself.
      case 14:
            Enum.RULE = "Local: ";
            for (j=0; j< this.body.process.size(); j++) {
                 t = (Vector) this.body.process.elementAt(j);
                 if (t.size() > 0) {
                     Capability c2 = (Capability) t.elementAt(0);
                     if (c2.capType == 21) {
                             if  (c1.param.size() == c2.param.size() && (c2.cond == null || c2.cond.evalExp(ROOT,c2)))
                                 return 1;
                     }
                     else if (c2.capType == 23) {
                         for (k=0; k < c2.block1.process.size(); k++) {
                              Vector v = (Vector) c2.block1.process.elementAt(k);
                              if (v.size() > 0) {
                                  Capability c3 = (Capability) v.elementAt(0);
                                  if (c3.capType == 21) {
                                      this.body.process.addElement(v);
                                      if  (c1.param.size() == c3.param.size() && (c3.cond == null || c3.cond.evalExp(ROOT,c3))) {
                                           this.body.process.removeElement(v);
                                           return 1;
                                      }
                                      this.body.process.removeElement(v);
                                }
                     } } } }
          }
          return 0;

      // Case 21 is the local mirror of case 14 and needs a type 14 sequence in the same list.
      case 21:
            Enum.RULE = "Local: ";
            for (j=0; j< this.body.process.size(); j++) {
                 t = (Vector) this.body.process.elementAt(j);
                 if (t.size() > 0) {
                     Capability c2 = (Capability) t.elementAt(0);
                     if (c2.capType == 14) {
                             if  (c1.param.size() == c2.param.size() && (c2.cond == null || c2.cond.evalExp(ROOT,c2)))
                                 return 1;
                     }
                     else if (c2.capType == 23) {
                         for (k=0; k < c2.block1.process.size(); k++) {
                              Vector v = (Vector) c2.block1.process.elementAt(k);
                              if (v.size() > 0) {
                                  Capability c3 = (Capability) v.elementAt(0);
                                  if (c3.capType == 14) {
                                      this.body.process.addElement(v);
                                      if  (c1.param.size() == c3.param.size() && (c3.cond == null || c3.cond.evalExp(ROOT,c3))) {
                                           this.body.process.removeElement(v);
                                           return 1;
                                      }
                                      this.body.process.removeElement(v);
                                }
                     } } } }
          }
          return 0;

      case 22:
          // Case 22 can fire only while c1.locked.val is false, so c1.locked must be non-null.
          if (c1.locked.val == true)
              return 0;
          else
              return 1;

      case 25:
          return 1;

      // Case 26 needs a child named c1.name that is completely empty, with no processes, child
      // ambients or abstractions. A non-empty child with that name does not count.
      case 26:
           Enum.RULE = "delete ambient ";
           for (j=0; j< this.body.childAmb.size(); j++) {
               Ambient a1 = (Ambient) this.body.childAmb.elementAt(j);
               if (a1.env.lookUp(a1.name).compareTo(c1.env.lookUp(c1.name)) == 0 && a1.body.process.size() == 0 &&
                   a1.body.childAmb.size() == 0 && a1.body.abs.size() == 0 &&
                   a1.env.lookUpmem(a1.name) == c1.env.lookUpmem(c1.name))
               return 1;
           }
           break;

      // Case 27 needs a sibling other than this one named c1.name. An ambient without a parent
      // never moves in.
      case 27:
           Enum.RULE = " moves into ambient ";
           if (this.parent == null)
              return 0;
           for (j=0; j< this.parent.body.childAmb.size(); j++) {
                Ambient a1 = (Ambient) this.parent.body.childAmb.elementAt(j);
                if (a1 != this  && a1.env.lookUp(a1.name).compareTo(c1.env.lookUp(c1.name)) == 0 &&
                    a1.env.lookUpmem(a1.name) ==  c1.env.lookUpmem(c1.name))
               return 1;
           }
           return 0;

      case 28:
           Enum.RULE = "moves out of ambient";
           // Case 28 requires both a parent and a grandparent. If P has no parent, its child A
           // returns 0 here, while A's child B returns 1.
           if (this.parent == null || this.parent.parent == null)
             return 0;
           else
             return 1;

      case 43:
          return 1;

      case 44:
      {
         boolean label = false;
         // Case 44 returns 1 when something directly in this body carries a label equal to
         // c1.name. That can be a sequence's first capability, a child ambient or an abstraction.
         // Only the strings are compared, with no lookUpmem test, and nested ambients are not
         // searched.
         Enum.RULE = "kill all processes labelled ";
         for (int l = 0; l < this.body.process.size(); l++) {
             Vector temp = (Vector) this.body.process.elementAt(l);
             if (temp.size() != 0) {
                 Capability c = (Capability) temp.elementAt(0);
                 if (c.labelName != null && c.env.lookUp(c.labelName).compareTo(c1.env.lookUp(c1.name)) == 0) {
                     label = true;
                     break;
                 }
             }
         }
         // The !(label) guard makes this loop and the next one skip once an earlier loop has found
         // a match.
         for (int l = 0; l < this.body.childAmb.size() && !(label); l++) {
             Ambient a1 = (Ambient) this.body.childAmb.elementAt(l);
             if (a1.labelName != null && a1.env.lookUp(a1.labelName).compareTo(c1.env.lookUp(c1.name)) == 0) {
                 label = true;
                 break;
             }
         }
         for (int l = 0; l < this.body.abs.size() && !(label); l++) {
             Abstraction ab = (Abstraction) this.body.abs.elementAt(l);
             if (ab.labelName != null && ab.env.lookUp(ab.labelName).compareTo(c1.env.lookUp(c1.name)) == 0) {
                 label = true;
                 break;
             }
         }
         if (label)
             return 1;
         break;
      }

      case 52:
          return 1;
      case 77:
          return 1;
      case 78:
          return 1;
      default: break;
     }
     // This is reached for unknown types and for failed searches in cases 1-7, 26 and 44.
     return 0;
  }

  //------------------ calExecutable ------------------

  void calExecutable() {
      // This scans only this ambient's own top-level sequences; child ambients are not visited. It
      // appends a ProcHead for each sequence that can run now to the shared static procList. It
      // only appends and never clears the list.
      this.body.cleanUp();
      for (int j = 0; j < this.body.process.size(); j++) {
           Vector seq = (Vector) this.body.process.elementAt(j);
           // Every sequence must be non-empty, because elementAt(0) throws on an empty Vector.
           Capability c1 = (Capability) seq.elementAt(0);
            // Type 42 is decided by c1.find(0) alone and is tested before the condition check
            // below. A false cond therefore does not hold it back, and isExecutable is never
            // called for it.
            if ((c1.capType == 42) && (c1.find(0) == true)) {
                ProcHead p = new ProcHead(this,seq);
                procList.addElement(p);
            }
            else if (c1.cond != null && !c1.cond.evalExp(ROOT,c1)) {
                continue;
            }
            else if (c1.capType == 77) { //remove the first
                // A type 77 is consumed here rather than scheduled. The sequence is shortened in
                // place and nothing is added to procList in this pass, so the next capability is
                // only examined on a later call. A sequence that held only the 77 is left empty.
                seq.removeElementAt(0);
            }
            else if (c1.capType == 23) {
                int b = this.body.process.indexOf(seq);
                boolean found = false;
                // try each branch of the block in place of the sequence
                for (int k = 0; k < c1.block1.process.size(); k++) {
                    Vector t = (Vector) c1.block1.process.elementAt(k);
                    if (t.size() > 0) {
                        Capability c2 = (Capability) t.elementAt(0);
                        // Each branch is put into the sequence's slot in turn, so isExecutable
                        // sees it as if it were the running sequence. A rule that scans
                        // this.body.process, such as the local cases 14 and 21, therefore sees the
                        // branch and not the block.
                        this.body.process.setElementAt(t,b);
                        // A branch counts only if its partner exists and the branch's own
                        // condition holds. The ProcHead then records the whole block seq, not the
                        // branch that matched.
                        if  (isExecutable(t) == 1 && (c2.cond == null || c2.cond.evalExp(ROOT,c2))) {
                           // The block is put back before the ProcHead is created, so the entry
                           // refers to the sequence that is actually in the list.
                           this.body.process.setElementAt(seq,b);
                           ProcHead p = new ProcHead(this,seq);
                           procList.addElement(p);
                           found = true;
                           break;
                        }
                    }
                }
                // When no branch is ready, a non-empty block2 makes the block runnable anyway. A
                // null or empty block2 leaves the block unscheduled for this pass.
                if (!found && (c1.block2 != null)) {
                    if (c1.block2.process.size() > 0 || c1.block2.childAmb.size() > 0 || c1.block2.abs.size() > 0) {
                        this.body.process.setElementAt(seq,b);
                        ProcHead p = new ProcHead(this,seq);
                        procList.addElement(p);
                    }
                }
                // The slot is always restored here, because when no branch fired it still holds
                // the last branch that was tried.
                this.body.process.setElementAt(seq,b);
            }
            else {
                // A plain sequence is scheduled exactly when its first capability passes
                // isExecutable.
                if (isExecutable(seq) == 1) {
                          ProcHead p = new ProcHead(this,seq);
                          procList.addElement(p);
                }
            }
      }
  }

}
