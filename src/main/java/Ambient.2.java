import java.util.Random;
import java.util.Vector;

class Ambient
{ 
  
  String name, labelName;            Body body;
  Env env;			     Lock locked;

  String procId;
  
  static int lineNb = 1;
  static Vector definition;           static Vector globalNames = new Vector();
  static Ambient ROOT;                static int nb_arg = 0;
  static String fileName = "ccaSPIN.h";
  static Vector procList;            static int length = Integer.MAX_VALUE-7;
  Ambient parent;
  static boolean displayCode = false, interleaving =true;
  static Random selectProc = new Random();

  void genDef(){
     for(int i=0; i<globalNames.size(); i++)
        System.out.println("#define " + (String) globalNames.elementAt(i) + " " + (i+1));

     if(definition!= null){
        for(int i=0; i<definition.size(); i++)
          if(definition.elementAt(i) instanceof ContExp)
	      ((ContExp)definition.elementAt(i)).display();

        for(int i=0; i<definition.size(); i++)
          if(definition.elementAt(i) instanceof Definition)
	      ((Definition)definition.elementAt(i)).genAll("root_", "", "myAmb", new Vector());
     }
  }

  void genCode(){
      genPreDef();
      
      System.out.println( "#include \""+
 	fileName +  "\"");
      
      genDef(); 
      Vector a = new Vector(); a.addElement(this);
      body.genAll(name + "_", "amb_pid",  new Vector());
      if(parent != null)
         genPromela(parent.name + "_", "amb_pid", new Vector());
      else
	 genPromela("", "", new Vector());
      
      System.out.println("init {");
      // The names above get #define values 1..size. size()+1 is therefore the first id not yet
      // used.
      System.out.println("   Amb_id = "+ (globalNames.size()+1) + ";");
      System.out.println("   run " + "root_amb_0(UNDEF);");
      System.out.println("}");
  }

  void genPromela(String prefix, String pid, Vector letExp){
      body.cleanUp();
      Vector procs = new Vector();
      int nbChild = body.childAmb == null? 0 : body.childAmb.size();
      int nbAbs = body.abs ==null? 0 : body.abs.size();
      int nbProc = body.process == null? 0 : body.process.size();
 
      //declare
      System.out.print("proctype "+ procId + "(byte parent");
      for(int i=0; i<letExp.size(); i++)
         System.out.print("; int " + ((EntryLET)letExp.elementAt(i)).name);
	
      System.out.println(") {");

      // The channel carries a byte and then nb_arg ints. For example, nb_arg = 3 gives { byte,
      // int, int, int }. When nb_arg is 0 or 1 there is still one int.
      System.out.print("   chan loc_chan = [0] of { byte, int"); 
      for(int i=0; i<nb_arg-1; i++)
         System.out.print(", int");
      System.out.println(" };");

      System.out.println("   byte my_id;");

      //LET (EInfo) occuring in pi_calc code
      if(nbProc == 1){ 
         procs = new Vector();
         // procs receives the local LET entries. They become the extra arguments of the inline
         // ambients started at 124.
         Body.printLocal((Vector)body.process.elementAt(0), procs, letExp);
      }
      
      // When there is more than one parallel computation, all run statements are wrapped in atomic
      // so they start together. The closing brace at 137 must use the same test.
      if(nbProc + nbChild > 1) //for >1 parallel computations
         System.out.println ("   atomic {");

      //amb_id process
      System.out.println ("   initAmb(parent, " + name + ", my_id);");

      //child processor
      for(int i=0; i<nbChild; i++){ 
        System.out.print ("   run " + ((Ambient)body.childAmb.elementAt(i)).procId + "(my_id");
         for(int k=0; k<letExp.size(); k++){
            System.out.print (", ");
            ((EntryLET)letExp.elementAt(k)).exp.display();
         }               
        System.out.println (");");
      }

      //parallel processors

      if(nbProc < 1){}//do nothing
      else if(nbProc + nbChild > 1){ 
         //in case of parallel multi_processors
         for(int i=0; i< nbProc; i++){  //parallel processors
            Vector p = (Vector)body.process.elementAt(i);

            System.out.print ("   run " + ((Capability)p.elementAt(0)).procId + 
                       "(parent, my_id, loc_chan");

            for(int k=0; k<letExp.size(); k++){
              System.out.print (", ");
              ((EntryLET)letExp.elementAt(k)).exp.display();
            } //end-for-k
            
            System.out.println (");");
         } 
      } // no parallel processors 
      else if(nbProc == 1){	
         Vector p = (Vector)body.process.elementAt(0); 
         for(int j=0; j< p.size(); j++){
            if(p.elementAt(j) instanceof Ambient){
               Ambient a = (Ambient)p.elementAt(j); 
               System.out.print ("   run " + a.procId + "(my_id");
	       for(int k=0; k<procs.size(); k++){
                 System.out.print (", ");
                 ((EntryLET)procs.elementAt(k)).exp.display();
               }       
               System.out.println (");");
            }
            if(p.elementAt(j) instanceof Capability){
                ((Capability)p.elementAt(j)).genPromela(0, j, procId, "_" + j, "my_id", procs);
            }
         } //end-for-j
      }

      if(nbProc + nbChild > 1)
         System.out.println ("  }");

      System.out.println ("}");
   }

  void display(int space){
     body.cleanUp();
     int nbChild = body.childAmb == null? 0 : body.childAmb.size();
     int nbAbs = body.abs ==null? 0 : body.abs.size();
     int nbProc = body.process == null? 0 : body.process.size();

     if(parent == null){
        System.out.print (" \n");
        //global variables
        if(definition != null){
           System.out.print (" BEGIN_DECLS" + "\n\n");
           for(int i=0; i<definition.size(); i++){          
              if(definition.elementAt(i) instanceof Definition)
                 ((Definition)definition.elementAt(i)).display(space+1);
              if(definition.elementAt(i) instanceof ContExp)
                 ((ContExp)definition.elementAt(i)).display();
	  
              System.out.print (" \n");
           }
           System.out.print ("\n END_DECLS\n");
        }
        System.out.print (" \n");
     }
     else{
          System.out.print (Enum.space(space));
          if(labelName != null) System.out.print ("label " + env.lookUp(labelName) + ": ");
          // At most one process and no children or abs gives the one-line form "name[ ... ]".
          // Anything else is printed multi-line and indented.
          if(nbProc <= 1 && nbChild + nbAbs <= 0)
             System.out.print (env.lookUp(this.name) + "[ ");
          else System.out.println (env.lookUp(this.name) + "[ ");
     }

     if(nbProc <= 1 && nbChild + nbAbs <= 0){
        body.display(0, true);
        if(parent != null) System.out.print (" ]");
     }else{ 
        body.display(space+1, true);
        if(parent != null) System.out.print ("\n" + Enum.space(space) + "]");
     }
     if(parent == null) System.out.print (" \n\n"); 
  } 

  // semantics rule
  void exec(){
     procList.removeAllElements();
     execCongruence();
     calAllExecutable();
     // procList is rebuilt after every step. A step that returns nonzero from transition1 prints
     // nothing and does not advance lineNb.
     while(procList.size() > 0){
        if(interleaving==true){
           if(lineNb > length) return;
           ProcHead ph = (ProcHead)procList.elementAt(0);

           selection(ph);
           if(ph.amb.transition1(ph.process) == 0){
              System.out.print(lineNb + ". --->  {"+ Enum.RULE + "}" + "\n");
              lineNb++;
              if(displayCode == true) ROOT.display(0);
           }
        }
        else{ //random interleaving
           int index = 0;
           // Random mode picks any listed process. The other mode always takes the first one.
           index = selectProc.nextInt(procList.size());

           ProcHead ph = (ProcHead)procList.elementAt(index);
           
           selection(ph);
           if(ph.amb.transition1(ph.process) == 0){
              System.out.print(lineNb + ". --->  {"+ Enum.RULE + "}" + "\n");
              lineNb++;
              if(displayCode == true) ROOT.display(0);
           }
        }
        procList.removeAllElements();
        execCongruence();
        calAllExecutable();

	if(lineNb > length) break;
     }
  }

  void selection(ProcHead ph){
     Vector p = ph.process;

     Ambient amb =ph.amb;
     if(p ==null || amb == null) return;
     if(p.size()>0){
     Capability c0 = (Capability)p.elementAt(0);
     // Only capType 23 (select) is handled here. Every other head capability leaves the process
     // untouched.
     if(c0.capType == 23){ //select

        Vector executableP = new Vector(); 
        // p must be an element of amb.body.process. Otherwise indexOf gives -1 and setElementAt
        // throws.
        int index = amb.body.process.indexOf(p);
        for(int i=0; i<c0.block1.process.size(); i++){
           Vector q = (Vector)c0.block1.process.elementAt(i);
           if(q.size()>0){

              // Each branch q is put into p's slot for a moment, so isExecutable and the condition
              // judge it in place. The original p goes back at 250, before p itself is changed.
              amb.body.process.setElementAt(q, index);
              Capability c = (Capability)q.elementAt(0); 
              String oldLabel = c.labelName; //to store the old fail-label inside capability (in block)
              // The select's fail-label overrides the branch's own label only during the test. The
              // branch's label is restored at 246.
              if(c0.labelName != null) c.labelName = c0.labelName; //fail-label from select process
              if(amb.isExecutable(q) == 1){ 

                 if(c.cond == null || c.cond.evalExp(ROOT, c) == true) executableP.addElement(q);
 	      }

              if(oldLabel != null) c.labelName = oldLabel; //recover the old fail-label inside capability (in block)
           }
        }

        amb.body.process.setElementAt(p, index);

        if(executableP.size() > 0){

           // One executable branch is chosen at random. The select prefix is replaced by the whole
           // of that branch's sequence.
           int no = selectProc.nextInt(executableP.size());
         
           p.removeElementAt(0);
           p.addAll(0, (Vector)executableP.elementAt(no));
           if(c0.locked != null) c0.locked.val = false;

           if(c0.labelName != null && p.size() > 0)
              ((Capability)p.elementAt(0)).labelName = c0.labelName;


        }
        else if(c0.block2 != null && 
                (c0.block2.process.size() > 0 || c0.block2.childAmb.size() > 0 || c0.block2.abs.size() > 0)){ 
               //select-alt

           c0.capType = 25;
           c0.block1 = c0.block2;
           c0.block2 = new Body();
        }
     }
   }
  }


  void execCongruence(){ 
     int i=0, echec=0; 

     // i advances only when the head was not reduced. A reduced process is re-examined at the same
     // index until its head is no longer type 22 (unlocked), 52 or 0. The lineNb bound stops this
     // loop when the step limit is hit.
     while(i<body.process.size() && lineNb <= length){
        Vector p = (Vector)body.process.elementAt(i);
        boolean succ = false;

        if(p.size()>0){
           Capability c = (Capability)p.elementAt(0);
           // capability types 22, 52 and 0 are reduced at once
           if((c.capType == 22 && c.locked.val == false) || 
		    c.capType == 52 || c.capType == 0){

               transition1(p); 
               succ = true;
            }
         }	

         if(succ == false) i++;
     }

        // Children are reduced only after all of this ambient's own processes.
        for(int j=0; j<body.childAmb.size(); j++){
           Ambient amb = (Ambient)body.childAmb.elementAt(j);
           amb.execCongruence();
        }
  }

  void calAllExecutable(){
     // This ambient is handled first, then each child recursively, depth first.
     calExecutable();
     for(int j=0; j<body.childAmb.size(); j++){
         Ambient amb = (Ambient)body.childAmb.elementAt(j);
         amb.calAllExecutable();
     }
  }

}
