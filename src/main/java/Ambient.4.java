import java.util.Vector;

//
// class Ambient
//
// The basic unit of Mobile Ambient.
//
//

class Ambient {
    
    String name;			// Name of the ambient  
    String labelName;			// Label Name of the ambient  
    Body body;				// the ambient's body
    Env env;				// the ambient's environment
    Lock locked;			// lock of this ambient, null if not locked
    /**
     * This counter is shared by all ambients and numbers the printed trace lines. Only steps that
     * actually print advance it.
     */
    static int lineNb=1;		// line number

    /**
     * Every condition is evaluated against ROOT, and the tree display starts from it.
     */
    static Ambient ROOT;		// top level ambient
    /**
     * This is null only for the top ambient, and every case that needs a parent or siblings checks
     * for that first. Cases 27 and 28 change this field together with the childAmb lists, so that
     * the parent links and the lists stay in step.
     */
    Ambient parent;			// parent of this ambient
    static boolean displayCong = false;	// display congruence reduction step?
    /**
     * The tree is only displayed together with a printed trace line, so in cases 0, 22 and 52 this
     * flag also needs displayCong.
     */
    static boolean displayCode = false;	// display current code?

    // Tries one transition for the capability at the head of pSeq.
    // Returns 2 when no transition applies.
    int transition1(Vector pSeq) {
        // Results: 0 after a communication, call, deletion, move, kill, timer step or skip; these
        // describe themselves in Enum.RULE. 1 after an unfolding step (42, 0, 22, 25, 52); these
        // print their own trace line here when enabled. 2 when no transition applies; no
        // capability is consumed then. On success the head of pSeq is consumed, except in 22, and
        // sequences or child lists of other ambients may change as well.
        Vector sVec;

        // An empty sequence has no head and so no transition.
        if ( pSeq.size() == 0 ) return 2;

        Capability cap = (Capability)pSeq.elementAt(0);

        // capType 42 is handled before the condition check, so a cond on it is never evaluated
        // when find(0) succeeds. If find(0) fails, control reaches the switch, which has no case
        // 42, and the result is 2.
        if ( cap.capType == 42) {
            // if find(0) succeeds, the block is unfolded into this ambient
            if (cap.find(0)) {
                // The trace text lists each parameter with its current value, for example "x -> 5,
                // y -> a".
                String binding="";
                for ( int i=0; i<cap.param.size(); i++) {
                    binding += (String)cap.param.elementAt(i) + " -> " +
                            cap.env.lookUp((String)cap.param.elementAt(i));
                    if ( i<cap.param.size()-1) binding +=", ";
                }
                // The unfolded block is labelled only after cleanUp, because the loop below reads
                // element 0 of every sequence and would throw on an empty one.
                if (cap.locked != null) cap.locked.val = false;
                // Label cap.block1;
                if (cap.labelName != null){
                    cap.block1.cleanUp();
                    for ( int j=0; j< cap.block1.childAmb.size(); j++)
                        ((Ambient)cap.block1.childAmb.elementAt(j)).labelName=cap.labelName;
                    for ( int j=0; j< cap.block1.abs.size(); j++)
                        ((Abstraction)cap.block1.abs.elementAt(j)).labelName=cap.labelName;
                    for ( int j=0; j< cap.block1.process.size(); j++) {
                        sVec = (Vector)cap.block1.process.elementAt(j); 
                        ((Capability)(sVec.elementAt(0))).labelName=cap.labelName;
                    }
                }
                body.merge(cap.block1);
                pSeq.remove(0);
                body.cleanUp();
                if (cap.labelName != null && pSeq.size()>0) {
                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                }
                // Unlike the other unfolding steps, this line is printed and lineNb advanced
                // whatever displayCong says.
                System.out.print(lineNb+". --->  {binding: "+binding+"}\n");
                lineNb++;
                if (displayCode) ROOT.display(0);
                return 1;
            }
        }

        // The capability's own condition is checked here once for every case in the switch. A
        // false condition means no transition (2), and nothing is changed.
        if ( cap.cond != null && !cap.cond.evalExp(ROOT, cap) ) return 2;

        switch (cap.capType) {
            case 0:
                // Each restricted name is renamed by appending '$' and its lookUpmem value to its
                // current value, and the lookUpmem value is kept. If lookUp gives n and lookUpmem
                // gives 3, the new value is n$3. The renaming happens before block1 is merged into
                // body.
                for ( int i=0;  i < cap.param.size(); i++) {
                    cap.env.assign((String)cap.param.elementAt(i),
                                    cap.env.lookUp((String)cap.param.elementAt(i))+"$"+
                                    cap.env.lookUpmem((String)cap.param.elementAt(i)), 
                                    cap.env.lookUpmem((String)cap.param.elementAt(i)));
                }
                if (cap.locked != null) cap.locked.val = false;
                body.merge(cap.block1);
                pSeq.remove(0);
                body.cleanUp();
                if (cap.labelName != null && pSeq.size()>0) 
                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
               
                // lineNb only advances when this step is printed.
                if ( displayCong ) { 
                    System.out.print(lineNb+". <--->  {renaming of restricted name(s): ");
                    lineNb++;
                    for ( int i=0;  i < cap.param.size(); i++) {
                        System.out.print((String)cap.param.elementAt(i) + " to " + 
                                    cap.env.lookUp((String)cap.param.elementAt(i)));
                        if ( i<cap.param.size()-1 ) System.out.print(",");
                    }
                    System.out.print("}\n");
                    if (displayCode) ROOT.display(0);
                }
                // Structural steps report 1, while reductions report 0.
                return 1;

            case 1:
                // call of an abstraction of the named parent
                Enum.RULE="";
                // A parent counts only if its name matches cap.loc both as a value string and by
                // lookUpmem, compared with ==. Equal strings with a different lookUpmem value do
                // not match. The same two-part test is used for every name match below.
                if ( parent != null &&
                        parent.env.lookUp(parent.name).compareTo( cap.env.lookUp(cap.loc)) == 0 &&
                        parent.env.lookUpmem(parent.name) == cap.env.lookUpmem(cap.loc) ) { 
                    // The first abstraction of the parent whose name matches is taken. Later ones
                    // with the same name are only tried if an earlier one fails the arity check.
                    for ( int k=0; k< parent.body.abs.size(); k++) {
                        Abstraction aa = (Abstraction)parent.body.abs.elementAt(k);
                        if ( aa.env.lookUp(aa.name).compareTo(cap.env.lookUp(cap.name)) != 0 ||
                                aa.env.lookUpmem(aa.name) != cap.env.lookUpmem(cap.name) ) continue;
                        // A call with a continuation must splice exactly one sequence in front of
                        // it. An abstraction whose body holds more than one process, ambient or
                        // abstraction therefore ends the program. This check runs before the arity
                        // check, so a name match with the wrong arity can still stop the program.
                        if ( pSeq.size()>1 && 
                                aa.body.process.size()+aa.body.childAmb.size()+aa.body.abs.size() > 1 ) {
                            System.out.print("\nERROR: a call to the prcess abstraction  \""+
                                    cap.env.lookUp(cap.name)+"\" cannot have a continuation.\n");
                            System.out.print(" This process abstraction contains parallel components or an ambient.\n");
                            System.exit(1);
                        }
                        // The same rule one level down: a body that is a single 25 wrapper must
                        // not have more than one component in its block1.
                        if ( pSeq.size()>1 && 
                                aa.body.process.size() == 1 && 
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).capType == 
                                    25 && 
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.process.size()+
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.childAmb.size()+
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.abs.size() > 1 ) {
                            System.out.print("\nERROR: a call to the prcess abstraction  \""+
                                    cap.env.lookUp(cap.name)+"\" cannot have a continuation.\n");
                            System.out.print(" This process abstraction contains parallel components or an ambient.\n");
                            System.exit(1);
                        }

                        // An arity mismatch is not an error. The search goes on with the next
                        // abstraction of the same name.
                        if ( cap.param.size() != aa.param.size() ) continue;
                        // Formals are bound by position in newaa.bodyEnv: the k-th formal gets the
                        // value and the lookUpmem value of the caller's k-th actual, both read
                        // from cap.env.
                        Abstraction newaa = (Abstraction)aa.copy(this, cap.env);
                        for (int km=0; km<newaa.param.size(); km++) {
                            newaa.bodyEnv.assign((String)newaa.param.elementAt(km), 
                                    cap.env.lookUp((String)cap.param.elementAt(km)),
                                    cap.env.lookUpmem((String)cap.param.elementAt(km)));
                        }

                        if (cap.locked != null) cap.locked.val = false;
                        // Enum.RULE is reset at the top of the case and only filled in after a
                        // match, so a failed search leaves it empty.
                        Enum.RULE = "call to the abstraction \""+parent.env.lookUp(parent.name)+
                                "@"+cap.env.lookUp(cap.name)+"\" in the ambient \""+
                                env.lookUp(name)+"\"" ;
                        // Label newaa.body
                        if (cap.labelName != null) {
                            // cleanUp runs before the labelling loop, which reads element 0 of
                            // every sequence and would throw on an empty one.
                            newaa.body.cleanUp();
                            for ( int j=0; j< newaa.body.childAmb.size(); j++)
                                ((Ambient)newaa.body.childAmb.elementAt(j)).labelName=cap.labelName;
                            for ( int j=0; j< newaa.body.abs.size(); j++)
                                ((Abstraction)newaa.body.abs.elementAt(j)).labelName=cap.labelName;
                            for ( int j=0; j< newaa.body.process.size(); j++) {
                                sVec = (Vector)newaa.body.process.elementAt(j); 
                                ((Capability)(sVec.elementAt(0))).labelName=cap.labelName;
                            }
                        }
                        // The call is removed before the splice, so the spliced sequence lands in
                        // front of the continuation, not in front of the call.
                        pSeq.remove(0);
                        // With no continuation, the whole body is merged as parallel components,
                        // so only this path allows a body with several parts.
                        if (pSeq.size()<=0) {
                            body.merge(newaa.body);
                        } else if (newaa.body.process.size()>0) {
                            // splice the abstraction's sequence in front of the continuation
                            sVec = (Vector)newaa.body.process.elementAt(0);
                            Capability scap = (Capability)sVec.elementAt(0);
                            // If the copied body is a single 25 (ambient -> P) wrapper, its inner
                            // first sequence is spliced instead and the 25 capability is
                            // discarded. When a continuation exists, the checks above leave at
                            // most one component at each level, so using only sequence 0 loses
                            // nothing. If the 25 wrapper's block1 has no sequence, the 25 sequence
                            // itself is spliced and unfolds later through case 25. If the one
                            // component is an ambient or an abstraction, nothing from the copy is
                            // added.
                            if ( scap.capType == 25 &&
                                    scap.block1.process.size()>0) 
                                sVec = (Vector)scap.block1.process.elementAt(0);
                            // Moving elements from the back with add(0, ...) keeps their order:
                            // sVec [a, b] in front of pSeq [c] gives [a, b, c]. sVec is left empty
                            // afterwards.
                            for (int mj=sVec.size()-1; mj>=0; mj--) 
                                pSeq.add(0, sVec.remove(mj));
                        }
                        // After a splice, the label goes to the first spliced capability.
                        if (cap.labelName != null && pSeq.size()>0) 
                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                        // Calls report 0 and leave their description in Enum.RULE.
                        return 0;
                    } 
                } 
                break;

            case 2:
                // call of an abstraction of a named child
                Enum.RULE="";
                // Named child: the first child whose name matches cap.loc, and which holds a
                // matching abstraction, wins. Children are tried in list order.
                for (int i=0;i<body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)body.childAmb.elementAt(i);

                    if (thatAmb.env.lookUp(thatAmb.name).compareTo( cap.env.lookUp(cap.loc)) != 0 ||
                            thatAmb.env.lookUpmem(thatAmb.name) != cap.env.lookUpmem(cap.loc) ) continue;

                    // look for abstraction inside thatAmb
                    for (int k=0; k< thatAmb.body.abs.size(); k++) {
                        Abstraction aa = (Abstraction)thatAmb.body.abs.elementAt(k);
                        if ( aa.env.lookUp(aa.name).compareTo(cap.env.lookUp(cap.name)) != 0 ||
                                aa.env.lookUpmem(aa.name) != cap.env.lookUpmem(cap.name) ) continue;

                        // a call with a continuation needs a single-threaded abstraction body
                        if ( pSeq.size()>1 && 
                                aa.body.process.size()+aa.body.childAmb.size()+aa.body.abs.size() > 1 ) {
                            System.out.print("\nERROR: a call to the prcess abstraction  \""+
                                    cap.env.lookUp(cap.name)+"\" cannot have a continuation.\n");
                            System.out.print(" This process abstraction contains parallel components or an ambient.\n");
                            System.exit(1);
                        }
                        if ( pSeq.size()>1 && 
                                aa.body.process.size() == 1 && 
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).capType == 
                                    25 && 
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.process.size()+
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.childAmb.size()+
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.abs.size() > 1 ) {
                            System.out.print("\nERROR: a call to the prcess abstraction  \""+
                                    cap.env.lookUp(cap.name)+"\" cannot have a continuation.\n");
                            System.out.print(" This process abstraction contains parallel components or an ambient.\n");
                            System.exit(1);
                        }

                        // If parameters are not identical, it is not a qualified match.
                        if ( cap.param.size() != aa.param.size() ) continue;

                        // Each call uses this ambient (this) and the caller's env in the copy,
                        // just as in case 1.
                        Abstraction newaa = (Abstraction)aa.copy(this, cap.env);
                        // assign actual paramters to formal parameters of aa
                        for (int km=0; km<newaa.param.size(); km++) {
                            newaa.bodyEnv.assign((String)newaa.param.elementAt(km), 
                                    cap.env.lookUp((String)cap.param.elementAt(km)),
                                    cap.env.lookUpmem((String)cap.param.elementAt(km)));
                        }

                        if (cap.locked != null) cap.locked.val = false;
                        // The separator in the rule text shows where the abstraction lives: '#'
                        // for a child, '@' for the parent (cases 1 and 4), '::' for a sibling
                        // (cases 3 and 6).
                        Enum.RULE = "call to the abstraction \""+thatAmb.env.lookUp(thatAmb.name)+
                                "#"+cap.env.lookUp(cap.name)+"\" in the ambient \""+
                                env.lookUp(name)+"\"" ;
                        // Label newaa.body
                        if (cap.labelName != null) {
                            newaa.body.cleanUp();
                            for ( int j=0; j< newaa.body.childAmb.size(); j++)
                                ((Ambient)newaa.body.childAmb.elementAt(j)).labelName=cap.labelName;
                            for ( int j=0; j< newaa.body.abs.size(); j++)
                                ((Abstraction)newaa.body.abs.elementAt(j)).labelName=cap.labelName;
                            for ( int j=0; j< newaa.body.process.size(); j++) {
                                sVec = (Vector)newaa.body.process.elementAt(j); 
                                ((Capability)(sVec.elementAt(0))).labelName=cap.labelName;
                            }
                        }
                        pSeq.remove(0);
                        if (pSeq.size()<=0) {
                            body.merge(newaa.body);
                        } else if (newaa.body.process.size()>0) {
                            // splice the abstraction's sequence in front of the continuation
                            sVec = (Vector)newaa.body.process.elementAt(0);
                            Capability scap = (Capability)sVec.elementAt(0);
                            if ( scap.capType == 25 &&
                                    scap.block1.process.size()>0) 
                                sVec = (Vector)scap.block1.process.elementAt(0);
                            for (int mj=sVec.size()-1; mj>=0; mj--) 
                                pSeq.add(0, sVec.remove(mj));
                        }
                        if (cap.labelName != null && pSeq.size()>0) 
                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                        return 0;
                    } 
                }
                break;

            case 3:
                // call of an abstraction of a named sibling
                Enum.RULE="";
                // Without a parent, that is at ROOT, this case never matches and falls through to
                // 2.
                if ( parent != null ) 
                for (int i=0;i<parent.body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)parent.body.childAmb.elementAt(i);

                    // don't check with yourself 
                    if ( thatAmb == this ) continue;

                    // Siblings are the parent's other children. The one matching cap.loc by value
                    // and lookUpmem is searched for the abstraction.
                    if (thatAmb.env.lookUp(thatAmb.name).compareTo( cap.env.lookUp(cap.loc)) != 0 ||
                            thatAmb.env.lookUpmem(thatAmb.name) != cap.env.lookUpmem(cap.loc) ) continue;

                    // look for abstraction inside thatAmb
                    for (int k=0; k< thatAmb.body.abs.size(); k++) {
                        Abstraction aa = (Abstraction)thatAmb.body.abs.elementAt(k);
                        if ( aa.env.lookUp(aa.name).compareTo(cap.env.lookUp(cap.name)) != 0 || 
                                aa.env.lookUpmem(aa.name) != cap.env.lookUpmem(cap.name) ) continue;

                        // a call with a continuation needs a single-threaded abstraction body
                        if ( pSeq.size()>1 && 
                                aa.body.process.size()+aa.body.childAmb.size()+aa.body.abs.size() > 1 ) {
                            System.out.print("\nERROR: a call to the prcess abstraction  \""+
                                    cap.env.lookUp(cap.name)+"\" cannot have a continuation.\n");
                            System.out.print(" This process abstraction contains parallel components or an ambient.\n");
                            System.exit(1);
                        }
                        if ( pSeq.size()>1 && 
                                aa.body.process.size() == 1 && 
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).capType == 
                                    25 && 
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.process.size()+
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.childAmb.size()+
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.abs.size() > 1 ) {
                            System.out.print("\nERROR: a call to the prcess abstraction  \""+
                                    cap.env.lookUp(cap.name)+"\" cannot have a continuation.\n");
                            System.out.print(" This process abstraction contains parallel components or an ambient.\n");
                            System.exit(1);
                        }

                        // If parameters of caller and callee are not identical, it is not a match. 
                        if ( cap.param.size() != aa.param.size() ) continue;

                        Abstraction newaa = (Abstraction)aa.copy(this, cap.env);
                        for (int km=0; km<newaa.param.size(); km++) {
                            newaa.bodyEnv.assign((String)newaa.param.elementAt(km), 
                                    cap.env.lookUp((String)cap.param.elementAt(km)),
                                    cap.env.lookUpmem((String)cap.param.elementAt(km)));
                        }

                        if (cap.locked != null) cap.locked.val = false;
                        Enum.RULE = "call to the abstraction \""+thatAmb.env.lookUp(thatAmb.name)+
                                "::"+cap.env.lookUp(cap.name)+"\" in the ambient \""+env.lookUp(name)+"\"" ;
                        // Label newaa.body
                        if (cap.labelName != null) {
                            newaa.body.cleanUp();
                            for ( int j=0; j< newaa.body.childAmb.size(); j++)
                                ((Ambient)newaa.body.childAmb.elementAt(j)).labelName=cap.labelName;
                            for ( int j=0; j< newaa.body.abs.size(); j++)
                                ((Abstraction)newaa.body.abs.elementAt(j)).labelName=cap.labelName;
                            for ( int j=0; j< newaa.body.process.size(); j++) {
                                sVec = (Vector)newaa.body.process.elementAt(j); 
                                ((Capability)(sVec.elementAt(0))).labelName=cap.labelName;
                            }
                        }
                        pSeq.remove(0);
                        if (pSeq.size()<=0) {
                            body.merge(newaa.body);
                        } else if (newaa.body.process.size()>0) {
                            // splice the abstraction's sequence in front of the continuation
                            sVec = (Vector)newaa.body.process.elementAt(0);
                            Capability scap = (Capability)sVec.elementAt(0);
                            if ( scap.capType == 25 &&
                                    scap.block1.process.size()>0) 
                                sVec = (Vector)scap.block1.process.elementAt(0);
                            for (int mj=sVec.size()-1; mj>=0; mj--) 
                                pSeq.add(0, sVec.remove(mj));
                        }
                        if (cap.labelName != null && pSeq.size()>0) 
                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                        return 0;
                    } 
                }
                break;

            case 4:
                // call of an abstraction of the parent
                Enum.RULE="";
                // Unlike case 1, the parent's name is not checked: any abstraction of the parent
                // with a matching name is called.
                if ( parent != null ) 
                for (int i=0;i<parent.body.abs.size();i++) {
                    Abstraction aa = (Abstraction)parent.body.abs.elementAt(i);
                    if ( aa.env.lookUp(aa.name).compareTo(cap.env.lookUp(cap.name)) != 0 || 
                            aa.env.lookUpmem(aa.name) != cap.env.lookUpmem(cap.name) ) continue;

                    // a call with a continuation needs a single-threaded abstraction body
                    if ( pSeq.size()>1 && 
                            aa.body.process.size()+aa.body.childAmb.size()+aa.body.abs.size() > 1 ) {
                        System.out.print("\nERROR: a call to the prcess abstraction  \""+
                                cap.env.lookUp(cap.name)+"\" cannot have a continuation.\n");
                        System.out.print(" This process abstraction contains parallel components or an ambient.\n");
                        System.exit(1);
                    }
                    if ( pSeq.size()>1 && 
                            aa.body.process.size() == 1 && 
                            ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).capType == 
                                25 && 
                            ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.process.size()+
                            ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.childAmb.size()+
                            ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.abs.size() > 1 ) {
                        System.out.print("\nERROR: a call to the prcess abstraction  \""+
                                cap.env.lookUp(cap.name)+"\" cannot have a continuation.\n");
                        System.out.print(" This process abstraction contains parallel components or an ambient.\n");
                        System.exit(1);
                    }
                    // if parameters don't match, don't do anything for this capability
                    if ( cap.param.size() != aa.param.size() ) continue;

                    Abstraction newaa = (Abstraction)aa.copy(this, cap.env);
                    for (int km=0; km<newaa.param.size(); km++) {
                        newaa.bodyEnv.assign((String)newaa.param.elementAt(km), 
                                cap.env.lookUp((String)cap.param.elementAt(km)),
                                cap.env.lookUpmem((String)cap.param.elementAt(km)));
                    }

                    if (cap.locked != null) cap.locked.val = false;
                    Enum.RULE = "call to the abstraction \""+parent.env.lookUp(parent.name)+
                            "@"+cap.env.lookUp(cap.name)+"\" in the ambient \""+env.lookUp(name)+"\"" ;

                    // Label newaa.body
                    if (cap.labelName != null) {
                        newaa.body.cleanUp();
                        for ( int j=0; j< newaa.body.childAmb.size(); j++)
                            ((Ambient)newaa.body.childAmb.elementAt(j)).labelName=cap.labelName;
                        for ( int j=0; j< newaa.body.abs.size(); j++)
                            ((Abstraction)newaa.body.abs.elementAt(j)).labelName=cap.labelName;
                        for ( int j=0; j< newaa.body.process.size(); j++) {
                            sVec = (Vector)newaa.body.process.elementAt(j); 
                            ((Capability)(sVec.elementAt(0))).labelName=cap.labelName;
                        }
                    }
                    pSeq.remove(0);
                    if (pSeq.size()<=0) {
                        body.merge(newaa.body);
                    } else if (newaa.body.process.size()>0) {
                        // splice the abstraction's sequence in front of the continuation
                        sVec = (Vector)newaa.body.process.elementAt(0);
                        Capability scap = (Capability)sVec.elementAt(0);
                        if ( scap.capType == 25 &&
                                scap.block1.process.size()>0) 
                            sVec = (Vector)scap.block1.process.elementAt(0);
                        for (int mj=sVec.size()-1; mj>=0; mj--) 
                            pSeq.add(0, sVec.remove(mj));
                    }
                    if (cap.labelName != null && pSeq.size()>0) 
                        ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                    return 0;
                }
                break;

            case 5:
                // call of an abstraction of any child
                Enum.RULE="";
                // Any child: unlike case 2, the child's name is not compared. The first child in
                // the list holding a matching abstraction wins.
                for (int i=0;i<body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)body.childAmb.elementAt(i);

                    // look for abstraction inside thatAmb
                    for (int k=0; k< thatAmb.body.abs.size(); k++) {
                        Abstraction aa = (Abstraction)thatAmb.body.abs.elementAt(k);
                        if ( aa.env.lookUp(aa.name).compareTo(cap.env.lookUp(cap.name)) != 0 ||
                                aa.env.lookUpmem(aa.name) != cap.env.lookUpmem(cap.name) ) continue;

                        // a call with a continuation needs a single-threaded abstraction body
                        if ( pSeq.size()>1 && 
                                aa.body.process.size()+aa.body.childAmb.size()+aa.body.abs.size() > 1 ) {
                            System.out.print("\nERROR: a call to the prcess abstraction  \""+
                                    cap.env.lookUp(cap.name)+"\" cannot have a continuation.\n");
                            System.out.print(" This process abstraction contains parallel components or an ambient.\n");
                            System.exit(1);
                        }
                        if ( pSeq.size()>1 && 
                                aa.body.process.size() == 1 && 
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).capType == 
                                    25 && 
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.process.size()+
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.childAmb.size()+
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.abs.size() > 1 ) {
                            System.out.print("\nERROR: a call to the prcess abstraction  \""+
                                    cap.env.lookUp(cap.name)+"\" cannot have a continuation.\n");
                            System.out.print(" This process abstraction contains parallel components or an ambient.\n");
                            System.exit(1);
                        }

                        if ( cap.param.size() != aa.param.size() ) continue;

                        Abstraction newaa = (Abstraction)aa.copy(this, cap.env);
                        for (int km=0; km<newaa.param.size(); km++) {
                            newaa.bodyEnv.assign((String)newaa.param.elementAt(km), 
                                    cap.env.lookUp((String)cap.param.elementAt(km)),
                                    cap.env.lookUpmem((String)cap.param.elementAt(km)));
                        }

                        if (cap.locked != null) cap.locked.val = false;
                        Enum.RULE = "call to the abstraction \""+thatAmb.env.lookUp(thatAmb.name)+
                                "#"+cap.env.lookUp(cap.name)+"\" in the ambient \""+
                                env.lookUp(name)+"\"" ;
                        // Label newaa.body
                        if (cap.labelName != null) {
                            newaa.body.cleanUp();
                            for ( int j=0; j< newaa.body.childAmb.size(); j++)
                                ((Ambient)newaa.body.childAmb.elementAt(j)).labelName=cap.labelName;
                            for ( int j=0; j< newaa.body.abs.size(); j++)
                                ((Abstraction)newaa.body.abs.elementAt(j)).labelName=cap.labelName;
                            for ( int j=0; j< newaa.body.process.size(); j++) {
                                sVec = (Vector)newaa.body.process.elementAt(j); 
                                ((Capability)(sVec.elementAt(0))).labelName=cap.labelName;
                            }
                        }
                        pSeq.remove(0);
                        if (pSeq.size()<=0) {
                            body.merge(newaa.body);
                        } else if (newaa.body.process.size()>0) {
                            // splice the abstraction's sequence in front of the continuation
                            sVec = (Vector)newaa.body.process.elementAt(0);
                            Capability scap = (Capability)sVec.elementAt(0);
                            if ( scap.capType == 25 &&
                                    scap.block1.process.size()>0) 
                                sVec = (Vector)scap.block1.process.elementAt(0);
                            for (int mj=sVec.size()-1; mj>=0; mj--) 
                                pSeq.add(0, sVec.remove(mj));
                        }
                        if (cap.labelName != null && pSeq.size()>0) 
                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                        return 0;
                    } 
                }
                break;

            case 6:
                // call of an abstraction of any sibling
                Enum.RULE="";
                // Any sibling: like case 3 but without comparing the sibling's name.
                if ( parent != null ) 
                for (int i=0;i<parent.body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)parent.body.childAmb.elementAt(i);

                    // don't check with yourself 
                    if ( thatAmb == this ) continue;

                    // look for abstraction inside thatAmb
                    for (int k=0; k< thatAmb.body.abs.size(); k++) {
                        Abstraction aa = (Abstraction)thatAmb.body.abs.elementAt(k);
                        if ( aa.env.lookUp(aa.name).compareTo(cap.env.lookUp(cap.name)) != 0 || 
                                aa.env.lookUpmem(aa.name) != cap.env.lookUpmem(cap.name) ) continue;

                        // This runs on every name match, before the checks below. It therefore
                        // also runs when the arity check then skips this abstraction. It cleans
                        // this ambient's body, not the body of thatAmb.
                        body.cleanUp();
                        // a call with a continuation needs a single-threaded abstraction body
                        if ( pSeq.size()>1 && 
                                aa.body.process.size()+aa.body.childAmb.size()+aa.body.abs.size() > 1 ) {
                            System.out.print("\nERROR: a call to the prcess abstraction  \""+
                                    cap.env.lookUp(cap.name)+"\" cannot have a continuation.\n");
                            System.out.print(" This process abstraction contains parallel components or an ambient.\n");
                            System.exit(1);
                        }
                        if ( pSeq.size()>1 && 
                                aa.body.process.size() == 1 && 
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).capType == 
                                    25 && 
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.process.size()+
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.childAmb.size()+
                                ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.abs.size() > 1 ) {
                            System.out.print("\nERROR: a call to the prcess abstraction  \""+
                                    cap.env.lookUp(cap.name)+"\" cannot have a continuation.\n");
                            System.out.print(" This process abstraction contains parallel components or an ambient.\n");
                            System.exit(1);
                        }

                        if ( cap.param.size() != aa.param.size() ) continue;

                        Abstraction newaa = (Abstraction)aa.copy(this, cap.env);
                        for (int km=0; km<newaa.param.size(); km++) {
                            newaa.bodyEnv.assign((String)newaa.param.elementAt(km), 
                                    cap.env.lookUp((String)cap.param.elementAt(km)),
                                    cap.env.lookUpmem((String)cap.param.elementAt(km)));
                        }

                        if (cap.locked != null) cap.locked.val = false;
                        Enum.RULE = "call to the abstraction \""+thatAmb.env.lookUp(thatAmb.name)+
                                "::"+cap.env.lookUp(cap.name)+"\" in the ambient \""+env.lookUp(name)+"\"" ;
                        // Label newaa.body
                        if (cap.labelName != null) {
                            newaa.body.cleanUp();
                            for ( int j=0; j< newaa.body.childAmb.size(); j++)
                                ((Ambient)newaa.body.childAmb.elementAt(j)).labelName=cap.labelName;
                            for ( int j=0; j< newaa.body.abs.size(); j++)
                                ((Abstraction)newaa.body.abs.elementAt(j)).labelName=cap.labelName;
                            for ( int j=0; j< newaa.body.process.size(); j++) {
                                sVec = (Vector)newaa.body.process.elementAt(j); 
                                ((Capability)(sVec.elementAt(0))).labelName=cap.labelName;
                            }
                        }
                        pSeq.remove(0);
                        if (pSeq.size()<=0) {
                            body.merge(newaa.body);
                        } else if (newaa.body.process.size()>0) {
                            // splice the abstraction's sequence in front of the continuation
                            sVec = (Vector)newaa.body.process.elementAt(0);
                            Capability scap = (Capability)sVec.elementAt(0);
                            if ( scap.capType == 25 &&
                                    scap.block1.process.size()>0) 
                                sVec = (Vector)scap.block1.process.elementAt(0);
                            for (int mj=sVec.size()-1; mj>=0; mj--) 
                                pSeq.add(0, sVec.remove(mj));
                        }
                        if (cap.labelName != null && pSeq.size()>0) 
                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                        return 0;
                    } 
                }
                break;

            case 7:
                // local call of an abstraction
                Enum.RULE="";
                // Local call: only this ambient's own abstractions are searched.
                for (int k=0; k< body.abs.size(); k++) {
                    Abstraction aa = (Abstraction)body.abs.elementAt(k);
                    if ( aa.env.lookUp(aa.name).compareTo(cap.env.lookUp(cap.name)) != 0 || 
                            aa.env.lookUpmem(aa.name) != cap.env.lookUpmem(cap.name) ) continue;

                    // a call with a continuation needs a single-threaded abstraction body
                    if ( pSeq.size()>1 && 
                            aa.body.process.size()+aa.body.childAmb.size()+aa.body.abs.size() > 1 ) {
                        System.out.print("\nERROR: a call to the prcess abstraction  \""+
                                cap.env.lookUp(cap.name)+"\" cannot have a continuation.\n");
                        System.out.print(" This process abstraction contains parallel components or an ambient.\n");
                        System.exit(1);
                    }
                    if ( pSeq.size()>1 && 
                            aa.body.process.size() == 1 && 
                            ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).capType == 
                                25 && 
                            ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.process.size()+
                            ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.childAmb.size()+
                            ((Capability)((Vector)aa.body.process.elementAt(0)).elementAt(0)).block1.abs.size() > 1 ) {
                        System.out.print("\nERROR: a call to the prcess abstraction  \""+
                                cap.env.lookUp(cap.name)+"\" cannot have a continuation.\n");
                        System.out.print(" This process abstraction contains parallel components or an ambient.\n");
                        System.exit(1);
                    }
                    // if parameters don't match, don't do anything for this capability
                    if ( cap.param.size() != aa.param.size() ) continue;

                    Abstraction newaa = (Abstraction)aa.copy(this, cap.env);
                    for (int km=0; km<newaa.param.size(); km++) {
                        newaa.bodyEnv.assign((String)newaa.param.elementAt(km), 
                                cap.env.lookUp((String)cap.param.elementAt(km)),
                                cap.env.lookUpmem((String)cap.param.elementAt(km)));
                    }

                    if (cap.locked != null) cap.locked.val = false;
                    // The local rule text names only the abstraction and this ambient, since
                    // caller and owner are the same.
                    Enum.RULE = "local call to the abstraction \""+cap.env.lookUp(cap.name)+
                            "\" in the ambient \""+env.lookUp(name)+"\"" ;
                    // Label newaa.body
                    if (cap.labelName != null) {
                        newaa.body.cleanUp();
                        for ( int j=0; j< newaa.body.childAmb.size(); j++)
                            ((Ambient)newaa.body.childAmb.elementAt(j)).labelName=cap.labelName;
                        for ( int j=0; j< newaa.body.abs.size(); j++)
                            ((Abstraction)newaa.body.abs.elementAt(j)).labelName=cap.labelName;
                        for ( int j=0; j< newaa.body.process.size(); j++) {
                            sVec = (Vector)newaa.body.process.elementAt(j); 
                            ((Capability)(sVec.elementAt(0))).labelName=cap.labelName;
                        }
                    }
                    pSeq.remove(0);
                    if (pSeq.size()<=0) {
                        body.merge(newaa.body);
                    } else if (newaa.body.process.size()>0) {
                        // splice the abstraction's sequence in front of the continuation
                        sVec = (Vector)newaa.body.process.elementAt(0);
                        Capability scap = (Capability)sVec.elementAt(0);
                        if ( scap.capType == 25 &&
                                scap.block1.process.size()>0) 
                            sVec = (Vector)scap.block1.process.elementAt(0);
                        for (int mj=sVec.size()-1; mj>=0; mj--) 
                            pSeq.add(0, sVec.remove(mj));
                    }
                    if (cap.labelName != null && pSeq.size()>0) 
                        ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                    return 0;
                }
                break;

            case 8:
                // input from the named parent
                Enum.RULE="Parent to child: ";
                // ROOT has no parent and cannot receive from one.
                if ( parent == null ) break;
                
                // The parent must be the ambient that cap.loc names, by value and lookUpmem.
                // Otherwise no partner is searched at all.
                if ( parent.env.lookUp(parent.name).compareTo( cap.env.lookUp(cap.loc)) != 0 ||
                        parent.env.lookUpmem(parent.name) != cap.env.lookUpmem(cap.loc) ) break;

                // Partners are the heads of the parent's sequences: an output to any child (19),
                // or an output to a named child (16) whose target matches this ambient. The target
                // is compared with `name` looked up in cap.env, the receiver's env.
                for (int i=0; i< parent.body.process.size(); i++) {
                    sVec = (Vector)parent.body.process.elementAt(i);
                    // Empty sequences have no head to match and are skipped.
                    if (sVec.size() <=0) continue;
                    
                    Capability sCap = (Capability)sVec.elementAt(0);
                    if ( sCap.capType==19 || 
                            (sCap.capType==16 && 
                                cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 &&
                                cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc) ) ) { 
                            // Arity must agree, and the partner's own condition must hold. This
                            // capability's condition was already checked before the switch.
                            if ( cap.param.size() == sCap.param.size() && 
                                (sCap.cond==null || sCap.cond.evalExp(ROOT, sCap)) ) {
                                String b="";
                                // Values flow from sender to receiver by position: each receiver
                                // parameter gets the sender's value and lookUpmem value. b lists
                                // the values for the trace, for example values x and y give "x,y".
                                for (int j=0; j<cap.param.size(); j++) {
                                    String ss = sCap.env.lookUp((String)sCap.param.elementAt(j));
                                    b+=ss;
                                    if (j<cap.param.size()-1) b+=",";
                                    cap.env.assign((String)cap.param.elementAt(j), ss, 
                                        sCap.env.lookUpmem((String)sCap.param.elementAt(j)));
                                }
                                // Both sides release their locks, since both capabilities are
                                // consumed.
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                Enum.RULE += parent.env.lookUp(parent.name)+" ===("+b+")===> "+env.lookUp(name);
                                // Each exchange gets fresh graph nodes, named by the send or recv
                                // prefix plus nodeIndex and tied to the two ambients' names, with
                                // one labelled edge between them. With nodeIndex 4, the edge runs
                                // from send+"4" to recv+"4". nodeIndex then advances, so the next
                                // exchange cannot reuse these nodes.
                                GraphDot.addDistinct(parent.env.lookUp(parent.name),
                                        GraphDot.send+GraphDot.nodeIndex);
                                GraphDot.addDistinct(env.lookUp(name),
                                        GraphDot.recv+GraphDot.nodeIndex);
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                    GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;

                                // Both heads are consumed only after the values are copied. Both
                                // bodies are then cleaned, since either sequence may now be empty.
                                pSeq.remove(0);
                                sVec.remove(0);
                                body.cleanUp();
                                parent.body.cleanUp();
                                // Labels travel with a sequence: a labelled capability passes its
                                // label to the capability that becomes the new head.
                                if (cap.labelName != null && pSeq.size()>0) 
                                        ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                if (sCap.labelName != null && sVec.size()>0)  
                                        ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                // Communications report 0, with the description in Enum.RULE.
                                return 0;
                            }
                        }
                    else if ( sCap.capType == 23 ) {
                        // A head of capType 23 holds alternatives, one per sequence in its block1.
                        // The first alternative whose head is a matching partner and passes arity
                        // and condition is taken. Because the outer loop returns on the first
                        // success, earlier sequences of the parent's body win over later ones.
                        for (int js=0; js<sCap.block1.process.size();js++) {
                            Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                            if (sssVec.size()<=0) continue;
                            Capability ssCap = (Capability)sssVec.elementAt(0);
                            // && binds tighter than ||, so this reads like the bracketed test in
                            // case 11: a 19, or a 16 whose target matches this ambient.
                            if ( ssCap.capType==19 || 
                                ssCap.capType==16 && 
                                    cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                    cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc) ) { 
                                // The alternative is a member of this process list only while its
                                // arity and condition are checked. Both the success path and the
                                // else branch take it out again, so a failed check leaves the list
                                // as it was. evalExp starts from ROOT, so it runs while the
                                // alternative sits inside the tree.
                                parent.body.process.addElement(sssVec);
                                if ( cap.param.size() == ssCap.param.size() &&
                                    (ssCap.cond==null || ssCap.cond.evalExp(ROOT, ssCap)) ) {
                                    String b="";
                                    parent.body.process.removeElement(sssVec);
                                    for (int j=0; j<cap.param.size(); j++) {
                                        String ss = ssCap.env.lookUp((String)ssCap.param.elementAt(j));
                                        b+=ss;
                                        if (j<cap.param.size()-1) b+=",";
                                        cap.env.assign((String)cap.param.elementAt(j), ss, 
                                            ssCap.env.lookUpmem((String)ssCap.param.elementAt(j)));
                                    }
                                    if (cap.locked != null) cap.locked.val = false;
                                    // The lock released here, and the label passed on below,
                                    // belong to the choice capability sCap, not to the
                                    // alternative's head ssCap.
                                    if (sCap.locked != null) sCap.locked.val = false;
                                    Enum.RULE += parent.env.lookUp(parent.name)+" ===("+b+")===> "+env.lookUp(name);
                                    GraphDot.addDistinct(parent.env.lookUp(parent.name),
                                            GraphDot.send+GraphDot.nodeIndex);
                                    GraphDot.addDistinct(env.lookUp(name),
                                            GraphDot.recv+GraphDot.nodeIndex);
                                    GraphDot.graphEdges.addElement(new String(
                                        GraphDot.send+GraphDot.nodeIndex+" -> "+
                                        GraphDot.recv+GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                    GraphDot.nodeIndex++;
                                    pSeq.remove(0);
                                    sVec.remove(0);
                                    // This resolves the choice. The 23 capability leaves sVec, and
                                    // the chosen alternative, minus its matched head, takes its
                                    // place at the front. For sVec [C, Q], where C offers [m, p1,
                                    // p2], the result is [p1, p2, Q]. All other alternatives of C
                                    // are dropped.
                                    sssVec.remove(0);
                                    sVec.addAll(0,sssVec);
                                    body.cleanUp();
                                    parent.body.cleanUp();
                                    if (cap.labelName != null && pSeq.size()>0) 
                                        ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                    if (sCap.labelName != null && sVec.size()>0)  
                                        ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                    return 0;
                                }
                                else parent.body.process.removeElement(sssVec);
                            }
                        }
                    }
                }
                break;

            case 9:
                // input from a named child
                Enum.RULE="Child to parent: ";
                for (int i=0;i<body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)body.childAmb.elementAt(i);
                    if (thatAmb.env.lookUp(thatAmb.name).compareTo( cap.env.lookUp(cap.loc)) != 0 ||
                        thatAmb.env.lookUpmem(thatAmb.name) != cap.env.lookUpmem(cap.loc) ) continue;

                    // Now thatAmb is matched, look for related process inside thatAmb
                    for ( int j=0; j < thatAmb.body.process.size(); j++ ) {
                        // Partners in the matched child are output to the parent (18), or output
                        // to a named parent (15) whose target matches this ambient by value and
                        // lookUpmem.
                        sVec = (Vector)thatAmb.body.process.elementAt(j);
                        if (sVec.size() <=0) continue;
                        
                        Capability sCap = (Capability)sVec.elementAt(0);
                        if ( sCap.capType == 18 ||
                                ( sCap.capType==15 &&
                                    cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 &&
                                    cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc) ) ) { 
                            if ( cap.param.size() == sCap.param.size() && 
                                (sCap.cond==null || sCap.cond.evalExp(ROOT, sCap)) ) { 
                                String b="";
                                // Values come from the child's capability sCap and are assigned in
                                // this capability's env.
                                for (int jy=0; jy<cap.param.size(); jy++) {
                                    String ss = sCap.env.lookUp((String)sCap.param.elementAt(jy));
                                    b+=ss;
                                    if (jy<cap.param.size()-1) b+=",";
                                    cap.env.assign((String)cap.param.elementAt(jy), ss, 
                                        sCap.env.lookUpmem((String)sCap.param.elementAt(jy)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                Enum.RULE += thatAmb.env.lookUp(thatAmb.name)+" ===("+b+")===> "+env.lookUp(name);
                                GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                        GraphDot.send+GraphDot.nodeIndex);
                                GraphDot.addDistinct(env.lookUp(name),
                                        GraphDot.recv+GraphDot.nodeIndex);
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                    GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;
                                pSeq.remove(0);
                                sVec.remove(0);
                                body.cleanUp();
                                thatAmb.body.cleanUp();
                                if (cap.labelName != null && pSeq.size()>0) 
                                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                if (sCap.labelName != null && sVec.size()>0)  
                                    ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                return 0;
                            }
                        }
		        else if ( sCap.capType == 23 ) {
                            for (int js=0; js<sCap.block1.process.size(); js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;
                                Capability ssCap = (Capability)sssVec.elementAt(0);
                                // && binds tighter than ||, so this means 18, or 15 with a
                                // matching target, the same as the bracketed test in case 12.
                                if ( ssCap.capType == 18 ||
                                        ssCap.capType==15 &&
                                        cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 &&
                                        cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc) ) { 
                                    // Same temporary insertion as in case 8, here into the child's
                                    // process list.
                                    thatAmb.body.process.addElement(sssVec);
                                    if ( cap.param.size() == ssCap.param.size() && 
                                        (ssCap.cond==null || ssCap.cond.evalExp(ROOT, ssCap)) ) {
                                        String b="";
                                        thatAmb.body.process.removeElement(sssVec);
                                        for (int jy=0; jy<cap.param.size(); jy++) {
                                            String ss = ssCap.env.lookUp((String)ssCap.param.elementAt(jy));
                                            b+=ss;
                                            if (jy<cap.param.size()-1) b+=",";
                                            cap.env.assign((String)cap.param.elementAt(jy), ss, 
                                                ssCap.env.lookUpmem((String)ssCap.param.elementAt(jy)));
                                        }
                                        if (cap.locked != null) cap.locked.val = false;
                                        if (sCap.locked != null) sCap.locked.val = false;
                                        Enum.RULE += thatAmb.env.lookUp(thatAmb.name)+" ===("+b+")===> "+env.lookUp(name);
                                        GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                            GraphDot.send+GraphDot.nodeIndex);
                                        GraphDot.addDistinct(env.lookUp(name),
                                            GraphDot.recv+GraphDot.nodeIndex);
                                        GraphDot.graphEdges.addElement(new String(
                                            GraphDot.send+GraphDot.nodeIndex+" -> "+
                                            GraphDot.recv+GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                        GraphDot.nodeIndex++;
                                        pSeq.remove(0);
                                        sVec.remove(0);
                                        sssVec.remove(0);
                                        sVec.addAll(0,sssVec);
                                        body.cleanUp();
                                        thatAmb.body.cleanUp();
                                        if (cap.labelName != null && pSeq.size()>0) 
                                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                        if (sCap.labelName != null && sVec.size()>0)  
                                            ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                        return 0;
                                    }
                                    else thatAmb.body.process.removeElement(sssVec);
                                }
			    }
		        }
                    }
                }
                break;

            case 10:
                // input from a named sibling
                Enum.RULE="Sibling to sibling: ";
                // Siblings only exist below a parent, so at ROOT this case never matches.
                if ( parent == null ) break;

                // The sibling must match cap.loc by value and lookUpmem. Partners are output to
                // any sibling (20), or output to a named sibling (17) naming this ambient.
                for (int i=0;i< parent.body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)parent.body.childAmb.elementAt(i);

                    if ( thatAmb==this) continue;  // snagged itself! 
                    if (thatAmb.env.lookUp(thatAmb.name).compareTo( cap.env.lookUp(cap.loc)) != 0 ||
                            thatAmb.env.lookUpmem(thatAmb.name) != cap.env.lookUpmem(cap.loc)) continue;

                    for (int j=0; j< thatAmb.body.process.size(); j++) {
                        sVec = (Vector)thatAmb.body.process.elementAt(j);
                        if (sVec.size() <=0) continue;
                        Capability sCap = (Capability)sVec.elementAt(0);

                        if ( sCap.capType == 20 ||
                                (sCap.capType==17 && 
                                    cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 && 
                                    cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            if ( cap.param.size() == sCap.param.size() && 
                                    (sCap.cond==null || sCap.cond.evalExp(ROOT, sCap)) ) {
                                String b="";
                                for (int jy=0; jy<cap.param.size(); jy++) {
                                    String ss = sCap.env.lookUp((String)sCap.param.elementAt(jy));
                                    b+=ss;
                                    if (jy<cap.param.size()-1) b+=",";
                                    cap.env.assign((String)cap.param.elementAt(jy), ss, 
                                        sCap.env.lookUpmem((String)sCap.param.elementAt(jy)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                Enum.RULE += thatAmb.env.lookUp(thatAmb.name)+" ===("+b+")===> "+env.lookUp(name);
                                GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                        GraphDot.send+GraphDot.nodeIndex);
                                GraphDot.addDistinct(env.lookUp(name),
                                        GraphDot.recv+GraphDot.nodeIndex);
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                    GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;
                                pSeq.remove(0);
                                sVec.remove(0);
                                body.cleanUp();
                                thatAmb.body.cleanUp();
                                if (cap.labelName != null && pSeq.size()>0) 
                                        ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                if (sCap.labelName != null && sVec.size()>0)  
                                        ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                return 0;
                            }
                        }
                        else if ( sCap.capType == 23 ) {
                            for (int js=0; js<sCap.block1.process.size();js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;
                                Capability ssCap = (Capability)sssVec.elementAt(0);

                                if ( ssCap.capType == 20 ||
                                        (ssCap.capType==17 && 
                                            cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 &&
                                            cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc)) ) { 
                                    // Same temporary insertion as in case 8, here into the
                                    // sibling's process list.
                                    thatAmb.body.process.addElement(sssVec);
                                    if ( cap.param.size() == ssCap.param.size() && 
                                        (ssCap.cond==null || ssCap.cond.evalExp(ROOT, ssCap)) ) {
                                        String b="";
                                        thatAmb.body.process.removeElement(sssVec);
                                        for (int jy=0; jy<cap.param.size(); jy++) {
                                            String ss = ssCap.env.lookUp((String)ssCap.param.elementAt(jy));
                                            b+=ss;
                                            if (jy<cap.param.size()-1) b+=",";
                                            cap.env.assign((String)cap.param.elementAt(jy), ss, 
                                                ssCap.env.lookUpmem((String)ssCap.param.elementAt(jy)));
                                        }
                                        if (cap.locked != null) cap.locked.val = false;
                                        if (sCap.locked != null) sCap.locked.val = false;
                                        Enum.RULE += thatAmb.env.lookUp(thatAmb.name)+" ===("+b+")===> "+env.lookUp(name);
                                        GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                            GraphDot.send+GraphDot.nodeIndex);
                                        GraphDot.addDistinct(env.lookUp(name),
                                            GraphDot.recv+GraphDot.nodeIndex);
                                        GraphDot.graphEdges.addElement(new String(
                                            GraphDot.send+GraphDot.nodeIndex+" -> "+
                                            GraphDot.recv+GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                        GraphDot.nodeIndex++;
                                        pSeq.remove(0);
                                        sVec.remove(0);
                                        sssVec.remove(0);
                                        sVec.addAll(0,sssVec);
                                        body.cleanUp();
                                        thatAmb.body.cleanUp();
                                        if (cap.labelName != null && pSeq.size()>0) 
                                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                        if (sCap.labelName != null && sVec.size()>0)  
                                            ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                        return 0;
                                    }
                                    else thatAmb.body.process.removeElement(sssVec);
                                }
                            }
                        }
                    }
                }
                break;

            case 11:
                // input from the parent
                Enum.RULE="Parent to child: ";
                // As in case 8, but the parent's name is not checked, so any output from the
                // parent to this child can match.
                if ( parent == null ) break;

                for (int i=0; i< parent.body.process.size(); i++) {
                    sVec = (Vector)parent.body.process.elementAt(i);
                    if ( sVec.size() <=0 ) continue;
                    
                    Capability sCap = (Capability)sVec.elementAt(0);
                    // Partners are the same as in case 8: 19, or 16 whose target is this ambient.
                    if ( sCap.capType == 19 || 
                            (sCap.capType==16 && 
                                 cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 &&
                                 cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            if ( cap.param.size() == sCap.param.size() && 
                                (sCap.cond==null || sCap.cond.evalExp(ROOT, sCap)) ) {
                                String b="";
                                for (int j=0; j<cap.param.size(); j++) {
                                    String ss = sCap.env.lookUp((String)sCap.param.elementAt(j));
                                    b+=ss;
                                    if (j<cap.param.size()-1) b+=",";
                                    cap.env.assign((String)cap.param.elementAt(j), ss, 
                                        sCap.env.lookUpmem((String)sCap.param.elementAt(j)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                Enum.RULE += parent.env.lookUp(parent.name)+" ===("+b+")===> "+env.lookUp(name);
                                GraphDot.addDistinct(parent.env.lookUp(parent.name),
                                    GraphDot.send+GraphDot.nodeIndex);
                                GraphDot.addDistinct(env.lookUp(name),
                                    GraphDot.recv+GraphDot.nodeIndex);
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+
                                    GraphDot.recv+GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;
                                pSeq.remove(0);
                                sVec.remove(0);
                                body.cleanUp();
                                parent.body.cleanUp();
                                if (cap.labelName != null && pSeq.size()>0) 
                                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                if (sCap.labelName != null && sVec.size()>0) 
                                    ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                return 0;
                            }
                    }
                    else if ( sCap.capType == 23 ) {
                        for (int js=0; js<sCap.block1.process.size(); js++) {
                            Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                            if ( sssVec.size() <=0 ) continue;

                            Capability ssCap = (Capability)sssVec.elementAt(0);

                            if ( ssCap.capType == 19 || 
                                    (ssCap.capType==16 &&
                                        cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                        cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc)) ) { 
                                // Same temporary insertion as in case 8.
                                parent.body.process.addElement(sssVec);
                                if ( cap.param.size() == ssCap.param.size() && 
                                    (ssCap.cond==null || ssCap.cond.evalExp(ROOT, ssCap)) ) {
                                    String b="";
                                    parent.body.process.removeElement(sssVec);
                                    for (int j=0; j<cap.param.size(); j++) {
                                        String ss = ssCap.env.lookUp((String)ssCap.param.elementAt(j));
                                        b+=ss;
                                        if (j<cap.param.size()-1) b+=",";
                                        cap.env.assign((String)cap.param.elementAt(j), ss, 
                                            ssCap.env.lookUpmem((String)ssCap.param.elementAt(j)));
                                    }
                                    if (cap.locked != null) cap.locked.val = false;
                                    if (sCap.locked != null) sCap.locked.val = false;
                                    Enum.RULE += parent.env.lookUp(parent.name)+" ===("+b+")===> "+env.lookUp(name);
                                    GraphDot.addDistinct(parent.env.lookUp(parent.name),
                                        GraphDot.send+GraphDot.nodeIndex);
                                    GraphDot.addDistinct(env.lookUp(name),
                                        GraphDot.recv+GraphDot.nodeIndex);
                                    GraphDot.graphEdges.addElement(new String(
                                        GraphDot.send+GraphDot.nodeIndex+" -> "+
                                        GraphDot.recv+GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                    GraphDot.nodeIndex++;
                                    pSeq.remove(0);
                                    sVec.remove(0);
                                    sssVec.remove(0);
                                    sVec.addAll(0,sssVec);
                                    body.cleanUp();
                                    parent.body.cleanUp();
                                    if (cap.labelName != null && pSeq.size()>0) 
                                        ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                    if (sCap.labelName != null && sVec.size()>0) 
                                        ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                    return 0;
                                }
                                else parent.body.process.removeElement(sssVec);
                            }
                        }
                    }
                }
                break;

            case 12:
                // input from any child
                Enum.RULE="Child to parent: ";
                // Any child: every child is searched in list order, and the first sender found
                // wins. Partners are 18, or 15 whose target is this ambient.
                for (int i=0;i<body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)body.childAmb.elementAt(i);

                    for (int j=0; j< thatAmb.body.process.size(); j++) {
                        sVec = (Vector)thatAmb.body.process.elementAt(j);
                        if ( sVec.size() <= 0 ) continue;

                        Capability sCap = (Capability)sVec.elementAt(0);
                        if ( sCap.capType == 18 || 
                                (sCap.capType==15 &&
                                    cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 && 
                                    cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            if ( cap.param.size() == sCap.param.size() && 
                                (sCap.cond==null || sCap.cond.evalExp(ROOT, sCap)) ) { 
                                String b="";
                                for (int jy=0; jy<cap.param.size(); jy++) {
                                    String ss = sCap.env.lookUp((String)sCap.param.elementAt(jy));
                                    b+=ss;
                                    if (jy<cap.param.size()-1) b+=",";
                                    cap.env.assign((String)cap.param.elementAt(jy), ss, 
                                        sCap.env.lookUpmem((String)sCap.param.elementAt(jy)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                Enum.RULE += thatAmb.env.lookUp(thatAmb.name)+" ===("+b+")===> "+env.lookUp(name);
                                GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                    GraphDot.send+GraphDot.nodeIndex);
                                GraphDot.addDistinct(env.lookUp(name),
                                    GraphDot.recv+GraphDot.nodeIndex);
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+
                                    GraphDot.recv+GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;
                                pSeq.remove(0);
                                sVec.remove(0);
                                body.cleanUp();
                                thatAmb.body.cleanUp();
                                if (cap.labelName != null && pSeq.size()>0) 
                                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                if (sCap.labelName != null && sVec.size()>0) 
                                    ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                return 0;
                            }
                        }
                        else if ( sCap.capType == 23 ) {
                            for (int js=0; js<sCap.block1.process.size(); js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;

                                Capability ssCap = (Capability)sssVec.elementAt(0);

                                if ( ssCap.capType == 18 || 
                                        (ssCap.capType==15 && 
                                            cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                            cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc)) ) { 
                                    // Same temporary insertion as in case 8, here into the child's
                                    // process list.
                                    thatAmb.body.process.addElement(sssVec);
                                    if ( cap.param.size() == ssCap.param.size() && 
                                        (ssCap.cond==null || ssCap.cond.evalExp(ROOT, ssCap)) ){ 
                                        String b="";
                                        thatAmb.body.process.removeElement(sssVec);
                                        for (int jy=0; jy<cap.param.size(); jy++) {
                                            String ss = ssCap.env.lookUp((String)ssCap.param.elementAt(jy));
                                            b+=ss;
                                            if (jy<cap.param.size()-1) b+=",";
                                            cap.env.assign((String)cap.param.elementAt(jy), ss, 
                                                ssCap.env.lookUpmem((String)ssCap.param.elementAt(jy)));
                                        }
                                        if (cap.locked != null) cap.locked.val = false;
                                        if (sCap.locked != null) sCap.locked.val = false;
                                        Enum.RULE += thatAmb.env.lookUp(thatAmb.name)+" ===("+b+")===> "+env.lookUp(name);
                                        GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                            GraphDot.send+GraphDot.nodeIndex);
                                        GraphDot.addDistinct(env.lookUp(name),
                                            GraphDot.recv+GraphDot.nodeIndex);
                                        GraphDot.graphEdges.addElement(new String(GraphDot.send+GraphDot.nodeIndex+
                                            " -> "+GraphDot.recv+GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                        GraphDot.nodeIndex++;
                                        pSeq.remove(0);
                                        sVec.remove(0);
                                        sssVec.remove(0);
                                        sVec.addAll(0,sssVec);
                                        body.cleanUp();
                                        thatAmb.body.cleanUp();
                                        if (cap.labelName != null && pSeq.size()>0) 
                                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                        if (sCap.labelName != null && sVec.size()>0) 
                                            ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                        return 0;
                                    }
                                    else thatAmb.body.process.removeElement(sssVec);
                                }
                            }
                        }
                    }
                }
                break;

            case 13:
                // input from any sibling
                Enum.RULE="Sibling to sibling: ";
                // As in case 10, this case needs a parent.
                if ( parent == null ) break;

                for (int i=0;i< parent.body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)parent.body.childAmb.elementAt(i);
                    // The sibling's name is not checked here. Only the partner's kind and target
                    // matter: 20, or 17 naming this ambient.
                    if ( thatAmb==this) continue;

                    for (int j=0; j< thatAmb.body.process.size(); j++) {
                        sVec = (Vector)thatAmb.body.process.elementAt(j);
                        if (sVec.size() <=0 ) continue;

                        Capability sCap = (Capability)sVec.elementAt(0);

                        if ( sCap.capType == 20 || 
                                (sCap.capType==17 && 
                                    cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 && 
                                    cap.env.lookUpmem(name)==sCap.env.lookUpmem(sCap.loc)) ) { 
                            if ( cap.param.size() == sCap.param.size() && 
                                (sCap.cond==null || sCap.cond.evalExp(ROOT, sCap)) ) {
                                String b="";
                                for (int jy=0; jy<cap.param.size(); jy++) {
                                    String ss = sCap.env.lookUp((String)sCap.param.elementAt(jy));
                                    b+=ss;
                                    if (jy<cap.param.size()-1) b+=",";
                                    cap.env.assign((String)cap.param.elementAt(jy), ss, 
                                        sCap.env.lookUpmem((String)sCap.param.elementAt(jy)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                Enum.RULE += thatAmb.env.lookUp(thatAmb.name)+" ===("+b+")===> "+env.lookUp(name);
                                GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                    GraphDot.send+GraphDot.nodeIndex);
                                GraphDot.addDistinct(env.lookUp(name),
                                    GraphDot.recv+GraphDot.nodeIndex);
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                    GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;
                                pSeq.remove(0);
                                sVec.remove(0);
                                body.cleanUp();
                                thatAmb.body.cleanUp();
                                if (cap.labelName != null && pSeq.size()>0) 
                                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                if (sCap.labelName != null && sVec.size()>0) 
                                    ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                return 0;
                            }
                        }
                        else if ( sCap.capType == 23 ) {
                            for (int js=0; js<sCap.block1.process.size();js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;

                                Capability ssCap = (Capability)sssVec.elementAt(0);

                                if ( ssCap.capType == 20 || 
                                        (ssCap.capType==17 && 
                                            cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                            cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc)) ) { 
                                    // Same temporary insertion as in case 8, here into the
                                    // sibling's process list.
                                    thatAmb.body.process.addElement(sssVec);
                                    if ( cap.param.size() == ssCap.param.size() && 
                                        (ssCap.cond==null || ssCap.cond.evalExp(ROOT, ssCap)) ) {
                                        String b="";
                                        thatAmb.body.process.removeElement(sssVec);
                                        for (int jy=0; jy<cap.param.size(); jy++) {
                                            String ss = ssCap.env.lookUp((String)ssCap.param.elementAt(jy));
                                            b+=ss;
                                            if (jy<cap.param.size()-1) b+=",";
                                            cap.env.assign((String)cap.param.elementAt(jy), ss, 
                                                ssCap.env.lookUpmem((String)ssCap.param.elementAt(jy)));
                                        }
                                        if (cap.locked != null) cap.locked.val = false;
                                        if (sCap.locked != null) sCap.locked.val = false;
                                        Enum.RULE += thatAmb.env.lookUp(thatAmb.name)+" ===("+b+")===> "+env.lookUp(name);
                                        GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                            GraphDot.send+GraphDot.nodeIndex);
                                        GraphDot.addDistinct(env.lookUp(name),
                                            GraphDot.recv+GraphDot.nodeIndex);
                                        GraphDot.graphEdges.addElement(new String(
                                            GraphDot.send+GraphDot.nodeIndex+" -> "+
                                            GraphDot.recv+GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                        GraphDot.nodeIndex++;
                                        pSeq.remove(0);
                                        sVec.remove(0);
                                        sssVec.remove(0);
                                        sVec.addAll(0,sssVec);
                                        body.cleanUp();
                                        thatAmb.body.cleanUp();
                                        if (cap.labelName != null && pSeq.size()>0) 
                                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                        if (sCap.labelName != null && sVec.size()>0) 
                                            ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                        return 0;
                                    }
                                    else thatAmb.body.process.removeElement(sssVec);
                                }
                            }
                        }
                    }
                }
                break;

            case 14:
                // local input
                Enum.RULE="Local: ";
                // Local input pairs with a local output (21) at the head of another sequence of
                // this same body.
                for (int i=0; i< body.process.size(); i++) {
                    sVec = (Vector)body.process.elementAt(i);
                    if (sVec.size() <=0) continue;
                    
                    Capability sCap = (Capability)sVec.elementAt(0);
                    if ( sCap.capType == 21) { 
                            if ( cap.param.size() == sCap.param.size() && 
                                 ( sCap.cond==null || sCap.cond.evalExp(ROOT, sCap) )   ) {
                                String b="";
                                for (int j=0; j<cap.param.size(); j++) {
                                    String ss = sCap.env.lookUp((String)sCap.param.elementAt(j));
                                    b+=ss;
                                    if (j<cap.param.size()-1) b+=",";
                                    cap.env.assign((String)cap.param.elementAt(j), ss, 
                                        sCap.env.lookUpmem((String)sCap.param.elementAt(j)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+env.lookUp(name);
                                GraphDot.addDistinct(env.lookUp(name),
                                    GraphDot.send+GraphDot.nodeIndex);
                                // A local exchange has one ambient at both ends, so the edge goes
                                // from the send node back to itself.
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.send+
                                    GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;
                                pSeq.remove(0);
                                sVec.remove(0);
                                body.cleanUp();
                                if (cap.labelName != null && pSeq.size()>0) 
                                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                if (sCap.labelName != null && sVec.size()>0)
                                     ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                return 0;
                            }
                    }
                    else if ( sCap.capType == 23 ) {
                        for (int js=0; js<sCap.block1.process.size(); js++) {
                            Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                            if (sssVec.size()<=0) continue;

                            Capability ssCap = (Capability)sssVec.elementAt(0);
                            if ( ssCap.capType == 21) { 
                                // Same temporary insertion as in case 8, here into this ambient's
                                // own process list.
                                body.process.addElement(sssVec);
                                if ( cap.param.size() == ssCap.param.size() && 
                                    ( ssCap.cond==null || ssCap.cond.evalExp(ROOT, ssCap) )   ) {
                                    String b="";
                                    body.process.removeElement(sssVec);
                                    for (int j=0; j<cap.param.size(); j++) {
                                        String ss = ssCap.env.lookUp((String)ssCap.param.elementAt(j));
                                        b+=ss;
                                        if (j<cap.param.size()-1) b+=",";
                                        cap.env.assign((String)cap.param.elementAt(j), ss, 
                                            ssCap.env.lookUpmem((String)ssCap.param.elementAt(j)));
                                    }
                                    if (cap.locked != null) cap.locked.val = false;
                                    if (sCap.locked != null) sCap.locked.val = false;
                                    Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+env.lookUp(name);
                                    GraphDot.addDistinct(env.lookUp(name),
                                        GraphDot.send+GraphDot.nodeIndex);
                                    GraphDot.graphEdges.addElement(new String(
                                        GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.send+
                                        GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                    GraphDot.nodeIndex++;
                                    pSeq.remove(0);
                                    sVec.remove(0);
                                    sssVec.remove(0);
                                    sVec.addAll(0,sssVec);
                                    body.cleanUp();
                                    if (cap.labelName != null && pSeq.size()>0) 
                                        ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                    if (sCap.labelName != null && sVec.size()>0) 
                                        ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                    return 0;
                                }
                                else body.process.removeElement(sssVec);
                            }
                        }
                    }
                }
                break;

            case 15:
                // output to the named parent
                Enum.RULE="Child to parent: ";
                // Output to a named parent needs a parent whose name matches cap.loc by value and
                // lookUpmem.
                if ( parent == null ) break;

                if ( parent.env.lookUp(parent.name).compareTo( cap.env.lookUp(cap.loc)) != 0 ||
                        parent.env.lookUpmem(parent.name) != cap.env.lookUpmem(cap.loc) ) break;

                for (int i=0; i< parent.body.process.size(); i++) {
                    sVec = (Vector)parent.body.process.elementAt(i);
                    if (sVec.size() <=0) continue;
                    
                    Capability sCap = (Capability)sVec.elementAt(0);
                    // Partners in the parent are input from any child (12), or input from a named
                    // child (9) whose target is this ambient.
                    if ( sCap.capType == 12 ||
                            (sCap.capType==9 && 
                                cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 && 
                                cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            if ( cap.param.size() == sCap.param.size() &&
                                ( sCap.cond==null || sCap.cond.evalExp(ROOT, sCap) )   ) {
                                String b="";
                                // For outputs the direction is reversed: values are read from this
                                // capability's env and assigned in the receiver sCap's env.
                                for (int j=0; j<cap.param.size(); j++) {
                                    String ss = cap.env.lookUp((String)cap.param.elementAt(j));
                                    b+=ss;
                                    if (j<cap.param.size()-1) b+=",";
                                    sCap.env.assign((String)sCap.param.elementAt(j), ss, 
                                        cap.env.lookUpmem((String)cap.param.elementAt(j)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+parent.env.lookUp(parent.name);
                                GraphDot.addDistinct(env.lookUp(name),
                                    GraphDot.send+GraphDot.nodeIndex);
                                GraphDot.addDistinct(parent.env.lookUp(parent.name),
                                    GraphDot.recv+GraphDot.nodeIndex);
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                    GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;
                                pSeq.remove(0);
                                sVec.remove(0);
                                body.cleanUp();
                                parent.body.cleanUp();
                                if (cap.labelName != null && pSeq.size()>0) 
                                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                if (sCap.labelName != null && sVec.size()>0) 
                                    ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                return 0;
                            }
                    }
                    else if ( sCap.capType == 23 ) {
                        for (int js=0; js<sCap.block1.process.size();js++) {
                            Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                            if (sssVec.size()<=0) continue;
                            Capability ssCap = (Capability)sssVec.elementAt(0);
                            if ( ssCap.capType == 12 ||
                                    (ssCap.capType==9 && 
                                        cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                        cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc)) ) { 
                                // Same temporary insertion as in case 8, with the values then
                                // assigned in the alternative's env.
                                parent.body.process.addElement(sssVec);
                                if ( cap.param.size() == ssCap.param.size() && 
                                    ( ssCap.cond==null || ssCap.cond.evalExp(ROOT, ssCap) )   ) {
                                    String b="";
                                    parent.body.process.removeElement(sssVec);
                                    for (int j=0; j<cap.param.size(); j++) {
                                        String ss = cap.env.lookUp((String)cap.param.elementAt(j));
                                        b+=ss;
                                        if (j<cap.param.size()-1) b+=",";
                                        ssCap.env.assign((String)ssCap.param.elementAt(j), ss, 
                                            cap.env.lookUpmem((String)cap.param.elementAt(j)));
                                    }
                                    if (cap.locked != null) cap.locked.val = false;
                                    if (sCap.locked != null) sCap.locked.val = false;
                                    Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+parent.env.lookUp(parent.name);
                                    GraphDot.addDistinct(env.lookUp(name),
                                        GraphDot.send+GraphDot.nodeIndex);
                                    GraphDot.addDistinct(parent.env.lookUp(parent.name),
                                        GraphDot.recv+GraphDot.nodeIndex);
                                    GraphDot.graphEdges.addElement(new String(
                                        GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                        GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                    GraphDot.nodeIndex++;
                                    pSeq.remove(0);
                                    sVec.remove(0);
                                    sssVec.remove(0);
                                    sVec.addAll(0,sssVec);
                                    body.cleanUp();
                                    parent.body.cleanUp();
                                    if (cap.labelName != null && pSeq.size()>0) 
                                        ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                    if (sCap.labelName != null && sVec.size()>0) 
                                        ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                    return 0;
                                }
                                else parent.body.process.removeElement(sssVec);
                            }
                        }
                    }
                }
                break;

            case 16:
                // output to a named child
                Enum.RULE="Parent to child: ";
                // The child must match cap.loc. Partners are input from the parent (11), or input
                // from a named parent (8) naming this ambient.
                for (int i=0;i<body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)body.childAmb.elementAt(i);
                    if (thatAmb.env.lookUp(thatAmb.name).compareTo( cap.env.lookUp(cap.loc)) != 0 ||
                        thatAmb.env.lookUpmem(thatAmb.name) != cap.env.lookUpmem(cap.loc) ) continue;

                    for (int j=0; j< thatAmb.body.process.size(); j++) {
                        sVec = (Vector)thatAmb.body.process.elementAt(j);
                        if (sVec.size() <=0) continue;
                        
                        Capability sCap = (Capability)sVec.elementAt(0);
                        if ( sCap.capType == 11 ||
                                (sCap.capType==8 && 
                                    cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 && 
                                    cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            if ( cap.param.size() == sCap.param.size() &&
                                ( sCap.cond==null || sCap.cond.evalExp(ROOT, sCap) )   ) { 
                                String b="";
                                for (int jy=0; jy<cap.param.size(); jy++) {
                                    String ss = cap.env.lookUp((String)cap.param.elementAt(jy));
                                    b+=ss;
                                    if (jy<cap.param.size()-1) b+=",";
                                    sCap.env.assign((String)sCap.param.elementAt(jy), ss, 
                                        cap.env.lookUpmem((String)cap.param.elementAt(jy)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+thatAmb.env.lookUp(thatAmb.name);
                                GraphDot.addDistinct(env.lookUp(name),
                                    GraphDot.send+GraphDot.nodeIndex);
                                GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                    GraphDot.recv+GraphDot.nodeIndex);
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                    GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;
                                pSeq.remove(0);
                                sVec.remove(0);
                                body.cleanUp();
                                thatAmb.body.cleanUp();
                                if (cap.labelName != null && pSeq.size()>0) 
                                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                if (sCap.labelName != null && sVec.size()>0) 
                                    ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                return 0;
                            }
                        }
                        else if ( sCap.capType == 23 ) {
                            for (int js=0; js<sCap.block1.process.size();js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;
                                Capability ssCap = (Capability)sssVec.elementAt(0);
                                // && binds tighter than ||, so this means 11, or 8 with a matching
                                // target.
                                if ( ssCap.capType == 11 ||
                                        ssCap.capType==8 && 
                                            cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 &&
                                            cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc) ) {
                                    // Same temporary insertion as in case 8, here into the child's
                                    // process list.
                                    thatAmb.body.process.addElement(sssVec);
                                    if ( cap.param.size() == ssCap.param.size() && 
                                        ( ssCap.cond==null || ssCap.cond.evalExp(ROOT, ssCap) )   ) {
                                        String b="";
                                        thatAmb.body.process.removeElement(sssVec);
                                        for (int jy=0; jy<cap.param.size(); jy++) {
                                            String ss = cap.env.lookUp((String)cap.param.elementAt(jy));
                                            b+=ss;
                                            if (jy<cap.param.size()-1) b+=",";
                                            ssCap.env.assign((String)ssCap.param.elementAt(jy), ss, 
                                                cap.env.lookUpmem((String)cap.param.elementAt(jy)));
                                        }
                                        if (cap.locked != null) cap.locked.val = false;
                                        if (sCap.locked != null) sCap.locked.val = false;
                                        Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+thatAmb.env.lookUp(thatAmb.name);
                                        GraphDot.addDistinct(env.lookUp(name),
                                            GraphDot.send+GraphDot.nodeIndex);
                                        GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                            GraphDot.recv+GraphDot.nodeIndex);
                                        GraphDot.graphEdges.addElement(new String(
                                            GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                            GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                        GraphDot.nodeIndex++;
                                        pSeq.remove(0);
                                        sVec.remove(0);
                                        sssVec.remove(0);
                                        sVec.addAll(0,sssVec);
                                        body.cleanUp();
                                        thatAmb.body.cleanUp();
                                        if (cap.labelName != null && pSeq.size()>0) 
                                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                        if (sCap.labelName != null && sVec.size()>0) 
                                            ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                        return 0;
                                    }
                                    else thatAmb.body.process.removeElement(sssVec);
                                }
                            }
                        }
                    }
                }
                break;

            case 17:
                // output to a named sibling
                Enum.RULE="Sibling to sibling: ";
                if ( parent == null ) break;

                for (int i=0;i< parent.body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)parent.body.childAmb.elementAt(i);

                    // An ambient never sends to itself as a sibling.
                    if (thatAmb==this) continue;  
                    if (thatAmb.env.lookUp(thatAmb.name).compareTo( cap.env.lookUp(cap.loc)) != 0 ||
                            thatAmb.env.lookUpmem(thatAmb.name) != cap.env.lookUpmem(cap.loc)) continue;

                    for (int j=0; j< thatAmb.body.process.size(); j++) {
                        sVec = (Vector)thatAmb.body.process.elementAt(j);
                        if (sVec.size() <=0) continue;

                        Capability sCap = (Capability)sVec.elementAt(0);

                        // Partners are input from any sibling (13), or input from a named sibling
                        // (10) naming this ambient.
                        if ( sCap.capType == 13 ||
                                (sCap.capType==10 && 
                                    cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 &&
                                    cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            if ( cap.param.size() == sCap.param.size() && 
                                ( sCap.cond==null || sCap.cond.evalExp(ROOT, sCap) )   ) {
                                String b="";
                                for (int jy=0; jy<cap.param.size(); jy++) {
                                    String ss = cap.env.lookUp((String)cap.param.elementAt(jy));
                                    b+=ss;
                                    if (jy<cap.param.size()-1) b+=",";
                                    sCap.env.assign((String)sCap.param.elementAt(jy), ss, 
                                        cap.env.lookUpmem((String)cap.param.elementAt(jy)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+thatAmb.env.lookUp(thatAmb.name);
                                GraphDot.addDistinct(env.lookUp(name),
                                    GraphDot.send+GraphDot.nodeIndex);
                                GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                    GraphDot.recv+GraphDot.nodeIndex);
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                    GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;
                                pSeq.remove(0);
                                sVec.remove(0);
                                body.cleanUp();
                                thatAmb.body.cleanUp();
                                if (cap.labelName != null && pSeq.size()>0) 
                                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                if (sCap.labelName != null && sVec.size()>0) 
                                    ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                return 0;
                            }
                        }
                        else if ( sCap.capType == 23 ) {
                            for (int js=0; js<sCap.block1.process.size();js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;
                                Capability ssCap = (Capability)sssVec.elementAt(0);
                                // && binds tighter than ||, so this means 13, or 10 with a
                                // matching target.
                                if ( ssCap.capType == 13 ||
                                        ssCap.capType==10 && 
                                            cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                            cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc) ) { 
                                    // Same temporary insertion as in case 8, here into the
                                    // sibling's process list.
                                    thatAmb.body.process.addElement(sssVec);
                                    if ( cap.param.size() == ssCap.param.size() &&
                                        ( ssCap.cond==null || ssCap.cond.evalExp(ROOT, ssCap) )   ) {
                                        String b="";
                                        thatAmb.body.process.removeElement(sssVec);
                                        for (int jy=0; jy<cap.param.size(); jy++) {
                                            String ss = cap.env.lookUp((String)cap.param.elementAt(jy));
                                            b+=ss;
                                            if (jy<cap.param.size()-1) b+=",";
                                            ssCap.env.assign((String)ssCap.param.elementAt(jy), ss, 
                                                cap.env.lookUpmem((String)cap.param.elementAt(jy)));
                                        }
                                        if (cap.locked != null) cap.locked.val = false;
                                        if (sCap.locked != null) sCap.locked.val = false;
                                        Enum.RULE+= env.lookUp(name)+" ===("+b+")===> "+thatAmb.env.lookUp(thatAmb.name);
                                        GraphDot.addDistinct(env.lookUp(name),
                                            GraphDot.send+GraphDot.nodeIndex);
                                        GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                            GraphDot.recv+GraphDot.nodeIndex);
                                        GraphDot.graphEdges.addElement(new String(
                                            GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                            GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                        GraphDot.nodeIndex++;
                                        pSeq.remove(0);
                                        sVec.remove(0);
                                        sssVec.remove(0);
                                        sVec.addAll(0,sssVec);
                                        body.cleanUp();
                                        thatAmb.body.cleanUp();
                                        if (cap.labelName != null && pSeq.size()>0) 
                                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                        if (sCap.labelName != null && sVec.size()>0) 
                                            ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                        return 0;
                                    }
                                    else thatAmb.body.process.removeElement(sssVec);
                                }
                            }
                        }
                    }
                }
                break;

            case 18:
                // output to the parent
                Enum.RULE = "Child to parent: ";
                // As in case 15, but without checking the parent's name. At ROOT nothing matches.
                if (parent != null) {
                    for (int i=0; i< parent.body.process.size(); i++) {
                        sVec = (Vector)parent.body.process.elementAt(i);
                        if (sVec.size() <=0) continue;
                        
                        Capability sCap = (Capability)sVec.elementAt(0);
                        // Partners are the same as in case 15: 12, or 9 naming this ambient.
                        if ( sCap.capType == 12 ||
                                (sCap.capType==9 && 
                                    cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 && 
                                    cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            if ( cap.param.size() == sCap.param.size() && 
                                ( sCap.cond==null || sCap.cond.evalExp(ROOT, sCap) )   ) {
                                String b="";
                                for (int j=0; j<cap.param.size(); j++) {
                                    String ss = cap.env.lookUp((String)cap.param.elementAt(j));
                                    b+=ss;
                                    if (j<cap.param.size()-1) b+=",";
                                    sCap.env.assign((String)sCap.param.elementAt(j), ss, 
                                        cap.env.lookUpmem((String)cap.param.elementAt(j)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+parent.env.lookUp(parent.name);
                                GraphDot.addDistinct(env.lookUp(name),
                                    GraphDot.send+GraphDot.nodeIndex);
                                GraphDot.addDistinct(parent.env.lookUp(parent.name),
                                    GraphDot.recv+GraphDot.nodeIndex);
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                    GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;
                                pSeq.remove(0);
                                sVec.remove(0);
                                body.cleanUp();
                                parent.body.cleanUp();
                                if (cap.labelName != null && pSeq.size()>0) 
                                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                if (sCap.labelName != null && sVec.size()>0) 
                                    ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                return 0;
                            }
                        }
                        else if ( sCap.capType == 23 ) {
                            for (int js=0; js<sCap.block1.process.size(); js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;

                                Capability ssCap = (Capability)sssVec.elementAt(0);
                                if ( ssCap.capType == 12 ||
                                        (ssCap.capType==9 && 
                                            cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                            cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc)) ) { 
                                    // Same temporary insertion as in case 8.
                                    parent.body.process.addElement(sssVec);
                                    if ( cap.param.size() == ssCap.param.size() && 
                                        ( ssCap.cond==null || ssCap.cond.evalExp(ROOT, ssCap) )   ) {
                                        String b="";
                                        parent.body.process.removeElement(sssVec);
                                        for (int jy=0; jy<cap.param.size(); jy++) {
                                            String ss = cap.env.lookUp((String)cap.param.elementAt(jy));
                                            b+=ss;
                                            if (jy<cap.param.size()-1) b+=",";
                                            ssCap.env.assign((String)ssCap.param.elementAt(jy), ss, 
                                                cap.env.lookUpmem((String)cap.param.elementAt(jy)));
                                        }
                                        if (cap.locked != null) cap.locked.val = false;
                                        if (sCap.locked != null) sCap.locked.val = false;
                                        Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+parent.env.lookUp(parent.name);
                                        GraphDot.addDistinct(env.lookUp(name),
                                            GraphDot.send+GraphDot.nodeIndex);
                                        GraphDot.addDistinct(parent.env.lookUp(parent.name),
                                            GraphDot.recv+GraphDot.nodeIndex);
                                        GraphDot.graphEdges.addElement(new String(
                                            GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                            GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                        GraphDot.nodeIndex++;
                                        pSeq.remove(0);
                                        sVec.remove(0);
                                        sssVec.remove(0);
                                        sVec.addAll(0,sssVec);
                                        body.cleanUp();
                                        parent.body.cleanUp();
                                        if (cap.labelName != null && pSeq.size()>0) 
                                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                        if (sCap.labelName != null && sVec.size()>0) 
                                            ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                        return 0;
                                    }
                                    else parent.body.process.removeElement(sssVec);
                                }
                            }
                        }
                    }
                }
                break;

            case 19:
                // output to any child
                Enum.RULE = "Parent to child: ";
                // Output to any child: children are tried in list order, and the first one with an
                // input of kind 11, or of kind 8 naming this ambient, receives.
                for (int i=0;i<body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)body.childAmb.elementAt(i);

                    for (int j=0; j< thatAmb.body.process.size(); j++) {
                        sVec = (Vector)thatAmb.body.process.elementAt(j);
                        if (sVec.size() <=0) continue;
                        
                        Capability sCap = (Capability)sVec.elementAt(0);
                        if ( sCap.capType == 11 ||
                                (sCap.capType==8 && 
                                    cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 && 
                                    cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            if ( cap.param.size() == sCap.param.size() && 
                                ( sCap.cond==null || sCap.cond.evalExp(ROOT, sCap) )   ) {
                                String b="";
                                for (int jy=0; jy<cap.param.size(); jy++) {
                                    String ss = cap.env.lookUp((String)cap.param.elementAt(jy));
                                    b+=ss;
                                    if (jy<cap.param.size()-1) b+=",";
                                    sCap.env.assign((String)sCap.param.elementAt(jy), ss, 
                                        cap.env.lookUpmem((String)cap.param.elementAt(jy)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+thatAmb.env.lookUp(thatAmb.name);
                                GraphDot.addDistinct(env.lookUp(name),
                                    GraphDot.send+GraphDot.nodeIndex);
                                GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                    GraphDot.recv+GraphDot.nodeIndex);
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                    GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;
                                pSeq.remove(0);
                                sVec.remove(0);
                                body.cleanUp();
                                thatAmb.body.cleanUp();
                                if (cap.labelName != null && pSeq.size()>0) 
                                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                if (sCap.labelName != null && sVec.size()>0)
                                     ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                return 0;
                            }
                        }
                        else if ( sCap.capType == 23 ) {
                            for (int js=0; js<sCap.block1.process.size(); js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;

                                Capability ssCap = (Capability)sssVec.elementAt(0);
                                if ( ssCap.capType == 11 ||
                                        (ssCap.capType==8 && 
                                            cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                            cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc)) ) { 
                                    // Same temporary insertion as in case 8, here into the child's
                                    // process list.
                                    thatAmb.body.process.addElement(sssVec);
                                    if ( cap.param.size() == ssCap.param.size() && 
                                        ( ssCap.cond==null || ssCap.cond.evalExp(ROOT, ssCap) )   ) {
                                        String b="";
                                        thatAmb.body.process.removeElement(sssVec);
                                        for (int jy=0; jy<cap.param.size(); jy++) {
                                            String ss = cap.env.lookUp((String)cap.param.elementAt(jy));
                                            b+=ss;
                                            if (jy<cap.param.size()-1) b+=",";
                                            ssCap.env.assign((String)ssCap.param.elementAt(jy), ss, 
                                                cap.env.lookUpmem((String)cap.param.elementAt(jy)));
                                        }
                                        if (cap.locked != null) cap.locked.val = false;
                                        if (sCap.locked != null) sCap.locked.val = false;
                                        Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+thatAmb.env.lookUp(thatAmb.name);
                                        GraphDot.addDistinct(env.lookUp(name),
                                            GraphDot.send+GraphDot.nodeIndex);
                                        GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                            GraphDot.recv+GraphDot.nodeIndex);
                                        GraphDot.graphEdges.addElement(new String(GraphDot.send+
                                                    GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                                    GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                        GraphDot.nodeIndex++;
                                        pSeq.remove(0);
                                        sVec.remove(0);
                                        sssVec.remove(0);
                                        sVec.addAll(0,sssVec);
                                        body.cleanUp();
                                        thatAmb.body.cleanUp();
                                        if (cap.labelName != null && pSeq.size()>0) 
                                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                        if (sCap.labelName != null && sVec.size()>0) 
                                            ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                        return 0;
                                    }
                                    else thatAmb.body.process.removeElement(sssVec);
                                }
                            }
                        }
                    }
                }
                break;

            case 20:
                // output to any sibling
                Enum.RULE="Sibling to sibling: ";
                // Siblings need a parent, so at ROOT this case never matches.
                if ( parent == null ) break;

                for (int i=0;i< parent.body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)parent.body.childAmb.elementAt(i);

                    // An ambient never sends to itself as a sibling.
                    if ( thatAmb==this) continue;  
                    for (int j=0; j< thatAmb.body.process.size(); j++) {
                        sVec = (Vector)thatAmb.body.process.elementAt(j);
                        if (sVec.size() <=0) continue;

                        Capability sCap = (Capability)sVec.elementAt(0);

                        // Partners are 13, or 10 naming this ambient. The sibling's own name is
                        // not checked.
                        if ( sCap.capType == 13 ||
                                (sCap.capType==10 && 
                                    cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 &&
                                    cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            if ( cap.param.size() == sCap.param.size() && 
                                ( sCap.cond==null || sCap.cond.evalExp(ROOT, sCap) )   ) { 
                                String b="";
                                for (int jy=0; jy<cap.param.size(); jy++) {
                                    String ss = cap.env.lookUp((String)cap.param.elementAt(jy));
                                    b+=ss;
                                    if (jy<cap.param.size()-1) b+=",";
                                    sCap.env.assign((String)sCap.param.elementAt(jy), ss, 
                                        cap.env.lookUpmem((String)cap.param.elementAt(jy)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+thatAmb.env.lookUp(thatAmb.name);
                                GraphDot.addDistinct(env.lookUp(name),
                                    GraphDot.send+GraphDot.nodeIndex);
                                GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                    GraphDot.recv+GraphDot.nodeIndex);
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                    GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;
                                pSeq.remove(0);
                                sVec.remove(0);
                                body.cleanUp();
                                thatAmb.body.cleanUp();
                                if (cap.labelName != null && pSeq.size()>0) 
                                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                if (sCap.labelName != null && sVec.size()>0) 
                                    ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                return 0;
                            }
                        }
                        else if ( sCap.capType == 23 ) {
                            for (int js=0; js<sCap.block1.process.size();js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;
                                Capability ssCap = (Capability)sssVec.elementAt(0);
                                // && binds tighter than ||, so this means 13, or 10 with a
                                // matching target.
                                if ( ssCap.capType == 13 ||
                                        ssCap.capType==10 && 
                                            cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                            cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc) ) { 
                                    // Same temporary insertion as in case 8, here into the
                                    // sibling's process list.
                                    thatAmb.body.process.addElement(sssVec);
                                    if ( cap.param.size() == ssCap.param.size() && 
                                        ( ssCap.cond==null || ssCap.cond.evalExp(ROOT, ssCap) )   ) {
                                        String b="";
                                        thatAmb.body.process.removeElement(sssVec);
                                        for (int jy=0; jy<cap.param.size(); jy++) {
                                            String ss = cap.env.lookUp((String)cap.param.elementAt(jy));
                                            b+=ss;
                                            if (jy<cap.param.size()-1) b+=",";
                                            ssCap.env.assign((String)ssCap.param.elementAt(jy), ss, 
                                                cap.env.lookUpmem((String)cap.param.elementAt(jy)));
                                        }
                                        if (cap.locked != null) cap.locked.val = false;
                                        if (sCap.locked != null) sCap.locked.val = false;
                                        Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+thatAmb.env.lookUp(thatAmb.name);
                                        GraphDot.addDistinct(env.lookUp(name),
                                            GraphDot.send+GraphDot.nodeIndex);
                                        GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                            GraphDot.recv+GraphDot.nodeIndex);
                                        GraphDot.graphEdges.addElement(new String(
                                            GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                            GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                        GraphDot.nodeIndex++;
                                        pSeq.remove(0);
                                        sVec.remove(0);
                                        sssVec.remove(0);
                                        sVec.addAll(0,sssVec);
                                        body.cleanUp();
                                        thatAmb.body.cleanUp();
                                        if (cap.labelName != null && pSeq.size()>0) 
                                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                        if (sCap.labelName != null && sVec.size()>0) 
                                            ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                        return 0;
                                    }
                                    else thatAmb.body.process.removeElement(sssVec);
                                }
                            }
                        }
                    }
                }
                break;

            case 21:
                // local output
                Enum.RULE="Local: ";
                for (int i=0; i< body.process.size(); i++) {
                    sVec = (Vector)body.process.elementAt(i);
                    if ( sVec.size() <= 0) continue;
                    
                    Capability sCap = (Capability)sVec.elementAt(0);
                    // A local output pairs only with a local input (14) at the head of another
                    // sequence of this body.
                    if ( sCap.capType == 14) { 
                            if ( cap.param.size() == sCap.param.size() &&
                                ( sCap.cond==null || sCap.cond.evalExp(ROOT, sCap) )   ) {
                                String b="";
                                for (int j=0; j<cap.param.size(); j++) {
                                    String ss = cap.env.lookUp((String)cap.param.elementAt(j));
                                    b+=ss;
                                    if (j<cap.param.size()-1) b+=",";
                                    sCap.env.assign((String)sCap.param.elementAt(j), ss, 
                                        cap.env.lookUpmem((String)cap.param.elementAt(j)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+env.lookUp(name);
                                GraphDot.addDistinct(env.lookUp(name),
                                    GraphDot.send+GraphDot.nodeIndex);
                                // As in case 14, the edge goes from the send node back to itself.
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+
                                    GraphDot.send+GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;
                                pSeq.remove(0);
                                sVec.remove(0);
                                body.cleanUp();
                                if (cap.labelName != null && pSeq.size()>0) 
                                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                if (sCap.labelName != null && sVec.size()>0) 
                                    ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                return 0;
                            }
                    }
                    else if ( sCap.capType == 23 ) {
                        for (int js=0; js<sCap.block1.process.size(); js++) {
                            Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                            if (sssVec.size()<=0) continue;

                            Capability ssCap = (Capability)sssVec.elementAt(0);
                            if ( ssCap.capType == 14) { 
                                // Same temporary insertion as in case 8, here into this ambient's
                                // own process list.
                                body.process.addElement(sssVec);
                                if ( cap.param.size() == ssCap.param.size() && 
                                    ( ssCap.cond==null || ssCap.cond.evalExp(ROOT, ssCap) )   ) {
                                    String b="";
                                    body.process.removeElement(sssVec);
                                    for (int j=0; j<cap.param.size(); j++) {
                                        String ss = cap.env.lookUp((String)cap.param.elementAt(j));
                                        b+=ss;
                                        if (j<cap.param.size()-1) b+=",";
                                        ssCap.env.assign((String)ssCap.param.elementAt(j), ss, 
                                            cap.env.lookUpmem((String)cap.param.elementAt(j)));
                                    }
                                    if (cap.locked != null) cap.locked.val = false;
                                    if (sCap.locked != null) sCap.locked.val = false;
                                    Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+env.lookUp(name);
                                    GraphDot.addDistinct(env.lookUp(name),
                                        GraphDot.send+GraphDot.nodeIndex);
                                    GraphDot.addDistinct(env.lookUp(name),
                                        GraphDot.recv+GraphDot.nodeIndex);
                                    GraphDot.graphEdges.addElement(new String(
                                        GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.send+
                                        GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                    GraphDot.nodeIndex++;
                                    pSeq.remove(0);
                                    sVec.remove(0);
                                    sssVec.remove(0);
                                    sVec.addAll(0,sssVec);
                                    body.cleanUp();
                                    if (cap.labelName != null && pSeq.size()>0) 
                                        ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                    if (sCap.labelName != null && sVec.size()>0) 
                                        ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                    return 0;
                                }
                                else body.process.removeElement(sssVec);
                            }
                        }
                    }
                }
                break;

            case 22:
                // replication: runs only while the previous copy is not locked
                if ( cap.locked.val == true ) break;
                
                // The replication capability itself is never removed from pSeq. It stays at the
                // head of its sequence and is tried again on every later call, each time merging a
                // new copy of block1 into body.
                Body newbody = (Body)cap.block1.copy(this, cap.env);

                // Label newbody
                if (cap.labelName != null) {
                    newbody.cleanUp();
                    for ( int j=0; j< newbody.childAmb.size(); j++)
                        ((Ambient)newbody.childAmb.elementAt(j)).labelName=cap.labelName;
                    for ( int j=0; j< newbody.abs.size(); j++)
                        ((Abstraction)newbody.abs.elementAt(j)).labelName=cap.labelName;
                    for ( int j=0; j< newbody.process.size(); j++) {
                        sVec = (Vector)newbody.process.elementAt(j); 
                        ((Capability)(sVec.elementAt(0))).labelName=cap.labelName;
                    }
                }

                // Each copy gets a fresh Lock set to true, and earlier copies keep their own Lock
                // objects. Every other case runs `if (cap.locked != null) cap.locked.val = false`,
                // which releases this lock when a capability carrying it reduces. Only after that
                // release does the check above let this replication make its next copy.
                cap.locked = new Lock(true);
                newbody.setLock(cap.locked);
                body.merge(newbody);
                body.cleanUp();
           
                if ( displayCong ) { 
                    System.out.print(lineNb+". <--->  {replication}\n");
                    lineNb++;
                    if (displayCode) ROOT.display(0);
                }
                // The result is 1 whether or not displayCong is on. lineNb only advances when the
                // line is printed.
                return 1;

            case 25:
                // ambient -> P 
                if (cap.labelName != null) {
                    cap.block1.cleanUp();
                    for ( int j=0; j< cap.block1.childAmb.size(); j++)
                        ((Ambient)cap.block1.childAmb.elementAt(j)).labelName=cap.labelName;
                    for ( int j=0; j< cap.block1.abs.size(); j++)
                        ((Abstraction)cap.block1.abs.elementAt(j)).labelName=cap.labelName;
                    for ( int j=0; j< cap.block1.process.size(); j++) {
                        sVec = (Vector)cap.block1.process.elementAt(j); 
                        ((Capability)(sVec.elementAt(0))).labelName=cap.labelName;
                    }
                }
                // Unlike the other unfolding cases, this neither releases cap.locked nor passes
                // the label to the next head. Only the contents of block1 are labelled.
                body.merge(cap.block1);
                pSeq.remove(0);
                body.cleanUp();
                return 1;

            case 26:
                // delete an empty child ambient
                Enum.RULE="delete ambient ";
                for (int i=0;i<body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)body.childAmb.elementAt(i);

                    // Only a child that is completely empty, with no process, ambient or
                    // abstraction, and that matches cap.name by value and lookUpmem is removed. A
                    // non-empty match is skipped, and the search goes on.
                    if (thatAmb.env.lookUp(thatAmb.name).compareTo( cap.env.lookUp(cap.name)) != 0 ||
                            thatAmb.body.process.size() != 0 || thatAmb.body.childAmb.size() != 0 || 
                            thatAmb.body.abs.size() != 0 ||
                            thatAmb.env.lookUpmem(thatAmb.name) != cap.env.lookUpmem(cap.name)) continue;

                    Enum.RULE +="\""+cap.env.lookUp(thatAmb.name)+"\" in ambient \""+env.lookUp(name)+"\"";
                    // Removing index i is safe because the method returns before the loop reads
                    // the list again.
                    body.childAmb.remove(i);
                    if (cap.locked != null) cap.locked.val = false;
                    pSeq.remove(0);
                    body.cleanUp();
                    if (cap.labelName != null && pSeq.size()>0) 
                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                    return 0;
                }
                break;

            case 27:
                // move into a sibling
                Enum.RULE=" moves into ambient ";
                if ( parent == null ) break;

                for (int i=0;i< parent.body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)parent.body.childAmb.elementAt(i);

                    // An ambient cannot move into itself.
                    if ( thatAmb==this) continue;

                    if (thatAmb.env.lookUp(thatAmb.name).compareTo( cap.env.lookUp(cap.name)) != 0 ||
                            thatAmb.env.lookUpmem(thatAmb.name) != cap.env.lookUpmem(cap.name)) continue;

                    Enum.RULE = "ambient \""+env.lookUp(name)+"\"" + Enum.RULE +"\""+
                            thatAmb.env.lookUp(thatAmb.name)+"\"";
                    // display the move if this is displayed by GraphDot
                    if (GraphDot.placeGraph) {
                        // Only when placeGraph is on is a box node tied to this ambient, labelled
                        // with the move from the old parent to the target. nodeIndex only advances
                        // in that case.
                        GraphDot.addDistinct(env.lookUp(name),
                                GraphDot.send+GraphDot.nodeIndex+"[shape=box, label= \""+
                                parent.env.lookUp(parent.name)+" --> "+
                                thatAmb.env.lookUp(thatAmb.name) +"\"]");
                        GraphDot.nodeIndex++;
                    }
                    // Order matters here. The ambient is removed from the old parent's list before
                    // parent is reassigned, because the removal uses the old parent. The method
                    // returns right after, because the loop runs over that list, which has just
                    // shrunk.
                    parent.body.childAmb.remove(this);
                    thatAmb.body.childAmb.addElement(this);
                    parent = thatAmb;
                    if (cap.locked != null) cap.locked.val = false;
                    pSeq.remove(0);
                    body.cleanUp();
                    if (cap.labelName != null && pSeq.size()>0) 
                        ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                    return 0;
                }
                break;

            case 28:
                // move out of the parent
                Enum.RULE="moves out of ambient";

                // ROOT and the ambients directly inside it cannot move out
                if ( parent==null || parent.parent==null) break;

                Enum.RULE="ambient \""+env.lookUp(name)+"\" "+Enum.RULE+" \""+
                        parent.env.lookUp(parent.name)+"\"";
                // display the move if this is displayed by GraphDot
                if (GraphDot.placeGraph) {
                    // Same box node as in case 27, labelled with the move from the parent to the
                    // grandparent.
                    GraphDot.addDistinct(env.lookUp(name),
                            GraphDot.send+GraphDot.nodeIndex+"[shape=box, label=\""+
                            parent.env.lookUp(parent.name)+" --> "+
                            parent.parent.env.lookUp(parent.parent.name)+"\"]");
                    GraphDot.nodeIndex++;
                }

                // As in case 27: remove from the old parent, add to the grandparent, then reassign
                // parent. Reassigning first would remove the ambient from the wrong list.
                parent.body.childAmb.remove(this);
                parent.parent.body.childAmb.addElement(this);
                parent = parent.parent;
                if (cap.locked != null) cap.locked.val = false;
                pSeq.remove(0);
                body.cleanUp();
                if (cap.labelName != null && pSeq.size()>0) 
                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                return 0;

            case 44:
                // kill everything carrying the given label
                int killed=0;
                Enum.RULE="kill all processes labelled ";
                // A match here compares only the label's value with the value of cap.name.
                // lookUpmem is not compared, unlike the name matches in the other cases.
                for ( int i=0;  i < body.process.size(); i++) {
                    sVec = (Vector)body.process.elementAt(i);
                    if (sVec.size()==0) continue;
                    Capability sCap = (Capability)sVec.elementAt(0);
                    if ( sCap.labelName != null && 
                        sCap.env.lookUp(sCap.labelName).compareTo(cap.env.lookUp(cap.name))==0) {
                        // Matching sequences are emptied in place rather than removed, so index i
                        // stays valid for the rest of the loop.
                        sVec.removeAllElements();
                        killed = 1;
                    }
                }
                // j only advances when nothing was removed, so the element that slides into slot j
                // is checked too.
                for (int j = 0; j < body.childAmb.size(); ) {
                    Ambient thatAmb = (Ambient)body.childAmb.elementAt(j);
                    if (thatAmb.labelName != null &&
                        thatAmb.env.lookUp(thatAmb.labelName).compareTo(cap.env.lookUp(cap.name))==0) {
                        body.childAmb.removeElementAt(j);
                        killed = 1;
                        continue;
                    }
                    j++;
                }
                for (int j = 0; j < body.abs.size(); ) {
                    Abstraction aa = (Abstraction)body.abs.elementAt(j);
                    if (aa.labelName != null &&
                        aa.env.lookUp(aa.labelName).compareTo(cap.env.lookUp(cap.name))==0) {
                        body.abs.removeElementAt(j);
                        killed = 1;
                        continue;
                    }
                    j++;
                }

                if (killed != 0) { // something with this label has been removed
                    Enum.RULE += "\""+cap.env.lookUp(cap.name)+"\" in ambient \""+env.lookUp(name)+"\"";
                    if (cap.locked != null) cap.locked.val = false;
                    pSeq.remove(0);
                    body.cleanUp();
                    if (cap.labelName != null && pSeq.size()>0) 
                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                    return 0;
                }
                // With nothing carrying the label, no change is made, the capability stays at the
                // head, and the result is 2.
                break;

            case 52:
                // evaluate each binding and assign it
                String b="";
                // A null param list is allowed and means there are no bindings.
                if (cap.param!=null) 
                for (int j=0; j<cap.param.size(); j++) {
                    EntryLET entry = (EntryLET)cap.param.elementAt(j);
                    String va = entry.exp.calExp();
                    b+=entry.name+" = "+va;
                    // The lookUpmem value stored is the one cap.env holds for the computed value
                    // string, not for the binding name. Trace text example: "x = 3, y = 4".
                    cap.env.assign(entry.name, va, cap.env.lookUpmem(va));
                    if (j<cap.param.size()-1) b+=", ";
                }
                if (cap.locked != null) cap.locked.val = false;
                // Label cap.block1;
                if (cap.labelName != null){
                    cap.block1.cleanUp();
                    for ( int j=0; j< cap.block1.childAmb.size(); j++)
                        ((Ambient)cap.block1.childAmb.elementAt(j)).labelName=cap.labelName;
                    for ( int j=0; j< cap.block1.abs.size(); j++)
                        ((Abstraction)cap.block1.abs.elementAt(j)).labelName=cap.labelName;
                    for ( int j=0; j< cap.block1.process.size(); j++) {
                        sVec = (Vector)cap.block1.process.elementAt(j); 
                        ((Capability)(sVec.elementAt(0))).labelName=cap.labelName;
                    }
                }
                body.merge(cap.block1);
                pSeq.remove(0);
                body.cleanUp();

                if (cap.labelName != null && pSeq.size()>0) {
                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                }
                if ( displayCong ) { 
                    System.out.print(lineNb+". <--->  {let : "+b+"}\n");
                    lineNb++;
                    if (displayCode) ROOT.display(0);
                }
                return 1;

            case 43:
                // `within' timer: cap.name holds the remaining ticks
                int t;

                // cap.name first holds either a variable name or a literal count. On the first
                // call with a bound name, the bound value is parsed and copied into cap.name, so
                // every later tick parses cap.name directly. A bound value that is not an integer
                // gives t = 0, and the timeout runs at once.
                if ( cap.env.existsName(cap.name) && 
                        cap.firstTime == true) {
                            cap.firstTime = false;
                            String s = cap.env.lookUp(cap.name);
                            try {
                                t = Integer.parseInt(s);
                                cap.name = new String(s);
                            }
                            catch (java.lang.NumberFormatException e) {
                                t = 0;
                            }
                } else {
                    // A literal that is not an integer also counts as 0. firstTime is never
                    // cleared on this path.
                    try {
                        t = Integer.parseInt(cap.name);
                    }
                    catch (java.lang.NumberFormatException e) {
                        t = 0;
                    }
                }
    
                // Worked example: a start count of 3 gives the do part two tries, at 3 and at 2.
                // The call that sees 1 runs block2 instead. A count of 1 or less times out on the
                // first call.
                if (t <= 1) { // time is up: run the timeout block
                    Enum.RULE="time out";
                    if (cap.locked != null ) cap.locked.val = false;
                    // The timer leaves pSeq before block2 is merged, so what followed the timer
                    // stays in this sequence and block1 is dropped. Unlike most other cases, this
                    // path does not call body.cleanUp().
                    pSeq.removeElementAt(0); // be sure to remove this capability
                            // Label cap.block2;
                    if (cap.labelName != null) {
                        cap.block2.cleanUp();
                        for ( int j=0; j< cap.block2.childAmb.size(); j++)
                            ((Ambient)cap.block2.childAmb.elementAt(j)).labelName=cap.labelName;
                        for ( int j=0; j< cap.block2.abs.size(); j++)
                            ((Abstraction)cap.block2.abs.elementAt(j)).labelName=cap.labelName;
                        for ( int j=0; j< cap.block2.process.size(); j++) {
                            sVec = (Vector)cap.block2.process.elementAt(j); 
                            ((Capability)(sVec.elementAt(0))).labelName=cap.labelName;
                        }
                    }
                    body.merge( cap.block2 );
                    if (cap.labelName != null && pSeq.size()>0) 
                        ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                    return 0;
                } else { // still time left
                    if (cap.block1.process.size() > 0) {
                        // Only the first sequence of block1 takes part, and the rest of block1 is
                        // never merged. transition1 is applied to that sequence recursively in
                        // this ambient's context, and on success it has already consumed its head.
                        // The label check below depends on firstTime, which is only cleared when
                        // cap.name was a bound name. With a literal count, the head is therefore
                        // labelled on every tick.
                        sVec = (Vector)cap.block1.process.elementAt(0); // get the process sequence.

                            // Label the first capability with the label
                        if ( cap.labelName != null && sVec.size()>0 
                                && cap.firstTime == true ) { 
                            ((Capability)sVec.elementAt(0)).labelName = cap.labelName;
                        }

                        // try a transition of the `do' part
                        if (transition1(sVec) <2) {
                            // The do part made a step, so the timer is replaced by what is left of
                            // that sequence, which then runs with no timer around it. The reverse
                            // loop keeps the order: remaining [a, b] in front of [c] gives [a, b,
                            // c]. The result is 0 even when the inner step returned 1.
                            if ( cap.locked != null ) cap.locked.val = false;
                            pSeq.removeElementAt(0); // take off this timer capability. (replaced with work part.)
                            for (int k=sVec.size()-1; k>=0; k--) { // k->0 because add(0,...)
                                pSeq.add(0,sVec.remove(k));
                            }
                            if (cap.labelName != null && pSeq.size()>0) {
			                    ((Capability)pSeq.elementAt(0)).labelName=cap.labelName;
                            }
                            return 0;
                        } else { // count down one tick
                            // No step was possible this tick. The count drops by one and is stored
                            // back as text, for example "3" becomes "2". The tick itself is
                            // reported as a step (0), not as "no transition".
                            t--;
                            cap.name = String.valueOf(t); 
                            Enum.RULE="clock tick";
                            return 0;
                        }
                    } else {
                        // With an empty do part, the timer is dropped without running block2.
                        pSeq.removeElementAt(0); // empty `do' part: drop the timer
                        Enum.RULE="the `do' part of `within' is empty!"; 
                        return 0;
                    }
                }

            case 78:
                // skip consumes itself and always succeeds, because its condition was already
                // checked before the switch.
                Enum.RULE="skip";
                if (cap.locked != null) cap.locked.val = false;
                pSeq.remove(0);
                body.cleanUp();
                if (cap.labelName != null && pSeq.size()>0) 
                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                return 0;

            default: 
                break;
        }
        // no transition matches this capability. return 2.
        return 2;
    }
}
