/*
 * Models an ambient in a tree of nested ambients and drives two uses of that tree: a step-by-step
 * interpreter and a generator of Promela source. The interpreter starts at exec. Each round,
 * execCongruence applies immediate reductions, then calAllExecutable and isExecutable gather into
 * the shared procList every sequence whose head can fire. selection resolves a choice, and
 * transition1 applies one step, rewriting process sequences, child lists and environments in
 * place. The generator starts at genCode: genPreDef writes a header of Promela types and inline
 * macros sized by nb_arg, then genDef and genPromela print definitions and one proctype per
 * ambient to standard output, with counters, flags, ROOT and the global names held in static
 * fields shared by every ambient.
 */
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Random;
import java.util.Vector;

/**
 * One node of the ambient tree: its name, an environment that resolves names, a body holding
 * sequences, child ambients and abstractions, and a link to the enclosing ambient. Methods treat a
 * null parent as the top of the tree, so display, genCode and every parent-based rule branch on
 * that test.
 */
class Ambient {
	String name;										//ambient's name
	/**
	 * In the code shown this holds a label. display prints it as label L: before the name, and the
	 * kill step removes this ambient from its parent when the label's looked-up text equals the
	 * kill target.
	 */
	String labelName;									//name of the corresponding node in the graph
	/**
	 * body.process is a Vector of sequences; each sequence is a Vector whose element 0 is the next
	 * Capability to fire. body.childAmb and body.abs hold child ambients and abstractions. Nearly
	 * every method here reads and rewrites these three vectors in place.
	 */
	Body body;											//body of the ambient
	/**
	 * Names are compared through env.lookUp plus env.lookUpmem. Two names count as the same only
	 * when both the looked-up text and the memory value agree.
	 */
	Env env;											//initial environnment of the ambient
	/**
	 * setLock passes this object on to the body, so the body sees any later change to its val
	 * field.
	 */
	Lock locked;										//lock state of the ambient
	/**
	 * The constructor sets this to name_amb_serial: an ambient named cell made while serialAmb is
	 * 2 gets cell_amb_2. genPromela uses it as the proctype name, and the parent's proctype uses
	 * it in its run statement.
	 */
	String procId;										//id of the corresponding process
	/**
	 * exec and transition1 print this before each reported step and then increment it, so in the
	 * interpreter it is the step counter. exec and execCongruence stop once it exceeds length.
	 */
	static int lineNb = 1;								//Line nb in the source program
	/**
	 * A mixed vector of Definition and ContExp entries. genDef and display test each element's
	 * type and ignore any other kind.
	 */
	static Vector definition;							//list of definition in the source program
	/**
	 * genDef numbers these from 1 in list order. genPreDef and genCode derive MAX_AMB and the
	 * first free Amb_id from the list's size.
	 */
	static Vector <String> globalNames = new Vector<String>();				//list of global names in the source program
	/**
	 * The top of the tree. exec prints the whole program from here after a step, and every
	 * condition is evaluated as cond.evalExp(ROOT, capability).
	 */
	static Ambient ROOT;								//main body of the ambient
	/**
	 * genPreDef raises 0 to 1 before use, so every channel, inline macro and loc_chan carries at
	 * least one int value field named _x0.
	 */
	static int nb_arg = 0;								//nb of arg used by definitions
	/**
	 * genPreDef creates or truncates this file on each run, and genCode then prints an #include of
	 * the same name.
	 */
	static String fileName = "ccaSPIN.h";				//file where generated promela codes are written
	static String graphName = "ccaSPIN.dot";			//file where generated graph codes are written
	/**
	 * Rebuilt before every step: exec clears it, and calExecutable appends one ProcHead per
	 * sequence that may fire.
	 */
	static Vector procList;								//list of process generated from the source program
	/**
	 * In the code shown this serves as the cap on lineNb in exec and execCongruence. 2147483640 is
	 * 7 below the largest int, so the test lineNb > length trips before lineNb++ could wrap
	 * around.
	 */
	static int length = 2147483640;						//size of the arguments channel
	/**
	 * Read and advanced only by the one-argument constructor. copy reuses the original's procId
	 * and does not touch this counter.
	 */
	static int serialAmb = 0;							//serial number of created ambient 
	static int serialProc = 0;							//serial number of created process
	static int serialAbs = 0;							//serial number of created abstraction parameters
	static int serialLet = 0;							//serial number of created let processes
	static int serialNew = 0;							//serial number of created new processes
	static int serialRep = 0;							//serial number of created replicate processes
	static int serialFind = 0;							//serial number for find_amb processes associated to named ambients
	static int serialNext = 0;							//serial number for next_amb processes associated to new ambients
	static int serialSwhere = 0;						//serial number for abstraction processes
	static int serialAmb_ce = 0;
	static int serialLabel = 0;							//serial number of the labels in the Promela model
	/**
	 * The move steps (capTypes 27 and 28) reassign this when an ambient changes container. A null
	 * value marks the top ambient.
	 */
	Ambient parent;										//parent ambient
	/**
	 * When true, transition1 numbers and prints the immediate steps (renaming, replication, let)
	 * that otherwise run silently.
	 */
	static boolean displayCong = false;
	/**
	 * When true, the whole tree is printed from ROOT after each reported step.
	 */
	static boolean displayCode = false;
	/**
	 * true makes exec fire the first entry of procList each round; false picks a random entry.
	 */
	static boolean interleaving = true;
	/**
	 * A single generator shared by exec's random pick and by selection's pick among ready
	 * branches. Seeded by default, so runs differ.
	 */
	static Random selectProc = new Random();
	
	/**
	 * Leaves every field unset. copy fills them in and does not advance serialAmb.
	 */
	Ambient(){}									//constructor
	/**
	 * procId is built from the name and the current serialAmb, which is then advanced. env, body,
	 * parent and the other fields stay null until the caller sets them.
	 */
	Ambient(String s) {
		name = s;
		procId = name+"_amb_"+serialAmb;
		serialAmb++;
	}								//constructor

	
	/*Create a copy of the current ambient*/
	Ambient copy(Ambient a, Env env) {
		Ambient b = new Ambient();
		b.name = name;
		b.env = env;
		b.labelName = labelName;
		b.locked = locked;
		b.parent = a;
		b.procId = procId;
		b.body = body.copy(b,env);
		return b;
	}
	
	/*count the number of ambient in the current one*/
	int nbAmbient() {
		int nb =0;
		if(body.childAmb != null) {
			nb = body.childAmb.size();
			for(int i=0; i<body.childAmb.size();i++) {
				Ambient a = (Ambient)body.childAmb.elementAt(i);
				nb += a.nbAmbient();
			}
		}
		return nb;
	}
	
	
	/*Check if an ambient is global*/
	boolean existGlobal(String s) {
		if(globalNames == null)
			return false;
		for(int i=0;i<globalNames.size();i++) {
			String s1 = globalNames.elementAt(i);
			if(s.compareTo(s1)==0) {
				return true;
			}
		}
		return false;
	}
	
	/*lock state management*/
	void setLock(Lock l) {
		locked = l;
		body.setLock(locked);
	}
	
	/* Generate predefined macros */
	static void genPreDef() {
		PrintWriter ecritFile;
		try	{
			String s ="";
			// Constructing a PrintWriter from a file name creates or truncates the file, and
			// throws FileNotFoundException when it cannot; the catch at the end handles that.
			ecritFile = new PrintWriter(fileName);
			
			// Raising nb_arg here changes the shared field. genPromela runs after this within
			// genCode, so it also declares loc_chan with at least one int.
			if (nb_arg == 0)
				nb_arg = 1;
			// The digit 5 is appended as text after the count, so three global names give MAX_AMB
			// 35 and no global names give 5.
			ecritFile.println("#define MAX_AMB " + globalNames.size()+"5");
			// Id 0 is root, which is why genDef numbers global names from 1. UNDEF 255 is the
			// largest byte value and stands for no parent and no child.
			ecritFile.println("#define root 0");
			ecritFile.println("#define UNDEF 255  //undefined value");
			
			
			
			// Each contextMem entry describes one ambient by id: its down and link channels, its
			// parent, its first child in children, the child count nbc, and its left and right
			// neighbours in the sibling ring.
			ecritFile.println("typedef ambient {");
			s = "";
			// A [0] channel is a Promela rendezvous: a send completes only together with a
			// matching receive. With nb_arg 2 this line reads chan down = [0] of { byte, byte,
			// bool, byte, int, int};.
			s += "   chan down = [0] of { byte, byte, bool, byte";
			for(int i=0;i<nb_arg;i++) {
				s += ", int";
			}
			s += "};//{src, dest, flag (0:avec location, 1: sans location), msg}";
			ecritFile.println(s);
			
			s = "";
			// link has the same layout as down. The sibling macros use the parent's link channel,
			// while the up and down macros use down channels.
			s += "   chan link = [0] of { byte, byte, bool, byte";
			for(int i=0;i<nb_arg;i++) {
				s += ", int";
			}
			s += "};";
			ecritFile.println(s);
			// The type only gives children an initial UNDEF. initAmb sets every tree field when an
			// ambient starts.
			ecritFile.println("   byte parent, children = UNDEF, nbc;"); 
			ecritFile.println("   byte lsibling, rsibling;");
			ecritFile.println("}");
			ecritFile.println("ambient contextMem[MAX_AMB]; // contextMem[n]= local memory of the ambient named n");
			ecritFile.println("byte Amb_id; // the ambient unique id");
			ecritFile.println("#define _prt(n) contextMem[n].parent //parent of n");
			ecritFile.println("#define _nbc(n) contextMem[n].nbc  //number of children of n");
			ecritFile.println("#define _nba Amb_id  //number of ambients in the system");
			// freeMyself unlinks an ambient from its parent's circular sibling ring. Inside
			// atomic, the guard expression blocks until every index involved is below MAX_AMB, so
			// an UNDEF parent or neighbour is never used as an array index.
			ecritFile.println("inline freeMyself(_loc1, _loc2, _my_id) {");
			ecritFile.println("   atomic {");
			ecritFile.println("      (_my_id < MAX_AMB && contextMem[_my_id].parent < MAX_AMB && contextMem[_my_id].lsibling < MAX_AMB && contextMem[_my_id].rsibling < MAX_AMB);");
			ecritFile.println("      if");
			//si l'ambient à au moins un voisins
			ecritFile.println("      :: (contextMem[contextMem[_my_id].parent].nbc > 1) -> _loc1 = contextMem[_my_id].lsibling;"); //voisin gauche
			ecritFile.println("         _loc2 = contextMem[_my_id].rsibling;"); //voisin droit
			ecritFile.println("         contextMem[_loc1].rsibling = _loc2;"); //voisin de droite
			ecritFile.println("         contextMem[_loc2].lsibling = _loc1;");
			// a leaving first child hands that place to its right sibling
			ecritFile.println("         contextMem[contextMem[_my_id].parent].children = (contextMem[contextMem[_my_id].parent].children == _my_id -> _loc2 : contextMem[contextMem[_my_id].parent].children);");
			ecritFile.println("         contextMem[contextMem[_my_id].parent].nbc--;"); //retirer l'ambient comme enfant du parent
			//si l'ambient n'a pas de voisins
			ecritFile.println("      :: (contextMem[contextMem[_my_id].parent].nbc == 1) -> contextMem[contextMem[_my_id].parent].children = UNDEF;"); //le premier enfant est indefini
			ecritFile.println("         contextMem[contextMem[_my_id].parent].nbc = 0;"); // la ppte nbc est ramenee a zero
			ecritFile.println("      fi");
			ecritFile.println("   }");
			ecritFile.println("}");
			
			// moveTo makes _my_id the first child of _x. The children form a circular doubly
			// linked ring through lsibling and rsibling, with children pointing at the first
			// member and nbc holding the count.
			ecritFile.println("inline moveTo(_x, _my_id) {");
			ecritFile.println("   atomic {");
			ecritFile.println("      (_x < MAX_AMB) && (_my_id < MAX_AMB);");
			ecritFile.println("      if");
			// Empty destination: the newcomer forms a ring of one, pointing at itself in both
			// directions, and nbc becomes 1.
			ecritFile.println("      :: (contextMem[_x].children == UNDEF) ->"); // si l'ambient de destination n'a pas d'enfants
			ecritFile.println("         contextMem[_my_id].lsibling = _my_id;");
			ecritFile.println("         contextMem[_my_id].rsibling = _my_id;");
			ecritFile.println("         contextMem[_x].children = _my_id;"); // mise à jour du premier enfant
			ecritFile.println("         contextMem[_my_id].parent = _x;");
			ecritFile.println("         contextMem[_x].nbc = 1;");
			// A single existing child is recognised by its lsibling pointing back to itself. The
			// newcomer and that child then point at each other in both directions, forming a ring
			// of two.
			ecritFile.println("      :: (contextMem[_x].children < MAX_AMB && contextMem[contextMem[_x].children].lsibling == contextMem[_x].children) ->");
			//si l'ambient a un seul enfant
			ecritFile.println("         contextMem[_my_id].lsibling = contextMem[_x].children;");
			ecritFile.println("         contextMem[_my_id].rsibling = contextMem[_x].children;");
			ecritFile.println("         contextMem[contextMem[_x].children].lsibling = _my_id;");
			ecritFile.println("         contextMem[contextMem[_x].children].rsibling = _my_id;");
			ecritFile.println("         contextMem[_x].children = _my_id;"); // le nouvel ambient devient le premier enfant
			ecritFile.println("         contextMem[_my_id].parent = _x;");
			ecritFile.println("         contextMem[_x].nbc++;");
			//si l'ambient a au moins deux enfants
			ecritFile.println("      :: (contextMem[_x].children < MAX_AMB && contextMem[contextMem[_x].children].lsibling != contextMem[_x].children) ->");
			// Two or more children: the newcomer is spliced between the last member (the first
			// child's lsibling) and the first child, then becomes the first child. With ring A, B
			// (A first), adding C gives C.lsibling B, C.rsibling A, B.rsibling C and A.lsibling C,
			// so the ring reads C, A, B.
			ecritFile.println("         contextMem[_my_id].lsibling = contextMem[contextMem[_x].children].lsibling;");
			ecritFile.println("         contextMem[_my_id].rsibling = contextMem[_x].children;");
			ecritFile.println("         contextMem[contextMem[contextMem[_x].children].lsibling].rsibling = _my_id;");
			ecritFile.println("         contextMem[contextMem[_x].children].lsibling = _my_id;");
			ecritFile.println("         contextMem[_x].children = _my_id;"); 
			ecritFile.println("         contextMem[_my_id].parent = _x;");
			ecritFile.println("         contextMem[_x].nbc++;");
			ecritFile.println("      fi;");
			ecritFile.println("   }");
			ecritFile.println("}");
			
			// initAmb takes its id from the name constant passed in, empties its child ring,
			// points both neighbours at itself, and attaches under _parent through moveTo. The top
			// process is started with UNDEF and keeps parent UNDEF.
			ecritFile.println("inline initAmb(_parent, _myName, _my_id) {");
			ecritFile.println("   atomic {");
			ecritFile.println("      _my_id = _myName;");
			ecritFile.println("      contextMem[_my_id].children = UNDEF;");
			ecritFile.println("      contextMem[_my_id].lsibling = _my_id;"); // le fr^re gauche est l'id de l'ambiant
			ecritFile.println("      contextMem[_my_id].rsibling = _my_id;"); // le fr^re droit est l'id de l'ambiant
			ecritFile.println("      contextMem[_my_id].nbc = 0;"); // le nombre d'enfants est initialise a zero
			ecritFile.println("      if");
			ecritFile.println("      :: _parent == UNDEF -> contextMem[_my_id].parent = UNDEF;");
			ecritFile.println("      :: else ->  moveTo(_parent, _my_id);");
			ecritFile.println("      fi;");
			ecritFile.println("   }");
			ecritFile.println("}");
			
			// With nb_arg 3 the header becomes inline localSend(_nb_param, _x0, _x1, _x2). The
			// body becomes loc_chan!_nb_param, _x0, _x1, _x2, matching the byte plus three ints
			// that genPromela declares for loc_chan.
			s = "";
			s += "inline localSend(_nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   loc_chan!_nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," +" _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			
			// In a Promela receive, eval(_nb_param) matches the field against the given value
			// instead of assigning it, so only messages with the expected parameter count are
			// taken; the value fields are then bound.
			s = "";
			s += "inline localRecv(_nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," +" _x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   loc_chan?eval(_nb_param), _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," +" _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			
			// Sends on the parent's down channel with src set to the sender's id, dest 0 and flag
			// 1, the untargeted form that the flag-1 receivers accept.
			s = "";
			s += "inline sendUp(_my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += ", _x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   contextMem[contextMem[_my_id].parent].down!_my_id, 0, 1, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," +" _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			
			// Reads the parent's down channel. The _ placeholders discard src and dest, and only
			// flag-1 messages with the expected count match.
			s = "";
			s += "inline recvUp(_my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += ","+" _x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   contextMem[contextMem[_my_id].parent].down?_, _, 1, eval(_nb_param), _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");

			//recevoir down
			s = "";
			// Reads this ambient's own down channel, the one its children write with sendUp and
			// that sendDown also writes.
			s += "inline recvDown(_my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   contextMem[_my_id].down?_, _, 1, eval(_nb_param), _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");

			//envoie down
			s = "";
			// Writes this ambient's own down channel, which its children read through recvUp,
			// since for them it is the parent's channel.
			s += "inline sendDown(_my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += ", " +"_x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   contextMem[_my_id].down!_my_id, 0, 1, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			
			//envoie sur sibling
			s = "";
			// Siblings meet on their common parent's link channel. Flag 1 with dest 0 lets any
			// sibling receiving with flag 1 take the message.
			s += "inline sendSibling(_my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   contextMem[contextMem[_my_id].parent].link!_my_id, 0, 1, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			
			//recevoir sur sibling
			s = "";
			// Counterpart of sendSibling: reads the parent's link channel with flag 1 and the
			// expected count.
			s += "inline recvSibling(_my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += ", " +"_x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   contextMem[contextMem[_my_id].parent].link?_, _, 1, eval(_nb_param), _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			
			//send vers un point précis
			s = "";
			// The Loc senders put a target id in dest and use flag 0. The matching Loc receivers
			// require dest to equal their own id through eval(_my_id), so only the named ambient
			// takes the message.
			s += "inline sendUpLoc(_dest, _my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += ", " +"_x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   contextMem[contextMem[_my_id].parent].down!_my_id, _dest, 0, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			
			//recevoir d'un point precis ou pas
			s = "";
			// _src is bound to the sender's id, while dest must equal _my_id, the flag must be 0,
			// and the count must match.
			s += "inline recvUpLoc(_src, _my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += ", " +"_x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   contextMem[contextMem[_my_id].parent].down?_src, eval(_my_id), 0, eval(_nb_param), _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			//------------------------------------------
			s = "";
			// The Loc1 receivers accept untargeted flag-1 messages like recvUp, but also bind the
			// sender's id into _src so the receiver learns who sent.
			s += "inline recvUpLoc1(_src, _my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += ", " +"_x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   contextMem[contextMem[_my_id].parent].down?_src, _, 1, eval(_nb_param), _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			//recevoir down d'un locus précis ou pas
			s = "";
			// Targeted receive on this ambient's own down channel: dest must be this ambient's id
			// and the flag 0, and the sender's id goes into _src.
			s += "inline recvDownLoc(_src, _my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += ", " +"_x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   contextMem[_my_id].down?_src, eval(_my_id), 0, eval(_nb_param), _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			//------------------------------------------
			s = "";
			// Untargeted receive on the own down channel that still records the sender in _src.
			s += "inline recvDownLoc1(_src, _my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += ", " +"_x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   contextMem[_my_id].down?_src, _, 1, eval(_nb_param), _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			//envoyer down vers un locus particulier ou pas
			s = "";
			// Targeted send on this ambient's own down channel. Only a child calling recvUpLoc
			// with its id equal to _dest can take it.
			s += "inline sendDownLoc(_dest, _my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += ", " +"_x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   contextMem[_my_id].down!_my_id, _dest, 0, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			
			// sendSibling vers un locus particulier ou pas
			s = "";
			// Targeted send to one sibling over the parent's link channel, with the sender's id in
			// src and the target in dest.
			s += "inline sendSiblingLoc(_dest, _my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += ", " +"_x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   contextMem[contextMem[_my_id].parent].link!_my_id, _dest, 0, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			
			// recevoir sur sibling d'un locus particulier ou pas
			s = "";
			// Takes only link messages addressed to _my_id with flag 0, recording the sender in
			// _src.
			s += "inline recvSiblingLoc(_src, _my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += ", " +"_x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   contextMem[contextMem[_my_id].parent].link?_src, eval(_my_id), 0, eval(_nb_param), _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			//-------------
			s = "";
			// Untargeted sibling receive that binds the sender's id in _src.
			s += "inline recvSiblingLoc1(_src, _my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += ", " +"_x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   contextMem[contextMem[_my_id].parent].link?_src, _, 1, eval(_nb_param), _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			// fermeture de lla sortie
			ecritFile.close();
		} catch (FileNotFoundException e) {
			// Only the file-open failure is caught. PrintWriter's print methods do not throw on
			// write errors; they set an internal error flag instead.
			System.out.println("ERROR: cannot write " + fileName);
			System.exit(1);
		}
			
	}

  /**
   * Prints to standard output one #define per global name, numbered from 1 because 0 is root in
   * the header. It then prints every ContExp entry and then every Definition entry in two separate
   * passes, so all ContExp output comes before the definition code whatever their order in the
   * list. Definitions are generated with prefix root_, id name myAmb and an empty let list.
   */
  void genDef(){
     for(int i=0; i<globalNames.size(); i++)
        System.out.println("#define " + globalNames.elementAt(i) + " " + (i+1));

     if(definition!= null){
        for(int i=0; i<definition.size(); i++)
          if(definition.elementAt(i) instanceof ContExp)
	      ((ContExp)definition.elementAt(i)).display();

        for(int i=0; i<definition.size(); i++)
          if(definition.elementAt(i) instanceof Definition)
	      ((Definition)definition.elementAt(i)).genAll("root_", "", "myAmb", new Vector());
     }
  }

  /**
   * Produces the whole Promela model. The header file is written first and then included, followed
   * by the defines and definitions, the proctypes from body.genAll and from this ambient, and
   * finally init. init sets Amb_id to the first id after the global names and runs root_amb_0 with
   * no parent. That name equals this ambient's procId only when the ambient is named root and was
   * built while serialAmb was 0.
   */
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
      // With four global names defined as 1 to 4, Amb_id starts at 5.
      System.out.println("   Amb_id = "+ (globalNames.size()+1) + ";");
      System.out.println("   run " + "root_amb_0(UNDEF);");
      System.out.println("}");
  }

  /**
   * Prints one proctype for this ambient. Its parameters are the parent id and one int per let
   * binding in letExp. It declares a rendezvous loc_chan for exchanges between its own sequences
   * and registers itself with initAmb. It then either starts its children and each parallel
   * sequence as separate processes, or, when it holds a single sequence and no children, generates
   * that sequence inline.
   */
  void genPromela(String prefix, String pid, Vector letExp){
      body.cleanUp();
      Vector procs = new Vector();
      // The counts are taken after cleanUp, and a null vector counts as zero.
      int nbChild = body.childAmb == null? 0 : body.childAmb.size();
      int nbAbs = body.abs ==null? 0 : body.abs.size();
      int nbProc = body.process == null? 0 : body.process.size();
 
      //declare
      System.out.print("proctype "+ procId + "(byte parent");
      for(int i=0; i<letExp.size(); i++)
         System.out.print("; int " + ((EntryLET)letExp.elementAt(i)).name);
	
      System.out.println(") {");

      // loc_chan carries a byte count and nb_arg ints, the same shape localSend and localRecv use.
      // With nb_arg 2 the declaration reads chan loc_chan = [0] of { byte, int, int };.
      System.out.print("   chan loc_chan = [0] of { byte, int"); 
      for(int i=0; i<nb_arg-1; i++)
         System.out.print(", int");
      System.out.println(" };");

      System.out.println("   byte my_id;");

      //LET (EInfo) occuring in pi_calc code
      if(nbProc == 1){ 
         procs = new Vector();
         Body.printLocal((Vector)body.process.elementAt(0), procs, letExp);
      }
      
      // Launching several components inside one atomic block means the processes it starts do not
      // interleave with the launch sequence until the block ends.
      if(nbProc + nbChild > 1) //for >1 parallel computations
         System.out.println ("   atomic {");

      //amb_id process
      System.out.println ("   initAmb(parent, " + name + ", my_id);");

      //child processor
      for(int i=0; i<nbChild; i++){ 
        // Each child starts with this ambient's my_id as its parent, followed by the current let
        // expressions in order, matching the child proctype's parameter list.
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

            // Each parallel sequence runs as a process named by its first capability's procId. It
            // receives the parent id, this ambient's id and loc_chan, so sequences of the same
            // ambient share one local channel.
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
         // A single sequence without children is emitted element by element. Nested ambients are
         // started as processes with the procs values, and each capability generates inline code,
         // receiving its position j and the suffix _j.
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

      // Closes the atomic block opened under the same condition above.
      if(nbProc + nbChild > 1)
         System.out.println ("  }");

      System.out.println ("}");
   }

  /**
   * Prints the program text of this subtree with indentation. The top ambient prints the
   * declarations between BEGIN_DECLS and END_DECLS, then its body without brackets. Other ambients
   * print an optional label, their looked-up name and a bracketed body. The body stays on one line
   * when the ambient holds at most one sequence and no children or abstractions.
   */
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
          // Both labelName and name go through env.lookUp, so the text shown is the current
          // binding; after a renaming step it can read like k$4.
          if(labelName != null) System.out.print ("label " + env.lookUp(labelName) + ": ");
          if(nbProc <= 1 && nbChild + nbAbs <= 0)
             System.out.print (env.lookUp(this.name) + "[ ");
          else System.out.println (env.lookUp(this.name) + "[ ");
     }

     // The compact form passes indent 0, so the body continues on the same line. Otherwise the
     // body is indented one level deeper and the closing bracket goes on its own line at this
     // ambient's indent.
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
     // Runs the interpreter until nothing can fire or the step cap is reached. Every round
     // rebuilds procList from scratch after the immediate reductions, because a single step can
     // enable or disable sequences anywhere in the tree. Requires procList to be non-null.
     procList.removeAllElements();
     execCongruence();
     calAllExecutable();
     // The loop ends when no sequence is ready. Entries whose transition returns 1 or 2 print no
     // step line here; steps that return 1 print themselves when they print at all.
     while(procList.size() > 0){
        if(interleaving==true){
           if(lineNb > length) return;
           // Deterministic mode takes the first entry, which is the first ready sequence in the
           // pre-order walk calAllExecutable makes from this ambient.
           ProcHead ph = (ProcHead)procList.elementAt(0);

           // selection first resolves a select head (capType 23) into one ready branch, or
           // rewrites it as capType 25 over its alternative block, so transition1 receives an
           // ordinary head.
           selection(ph);
           // A 0 result follows a communication, abstraction call, deletion, move, kill, skip or
           // timer step. Enum.RULE was filled in by that step and is printed after the step
           // number.
           if(ph.amb.transition1(ph.process) == 0){
              System.out.print(lineNb + ". --->  {"+ Enum.RULE + "}" + "\n");
              lineNb++;
              if(displayCode == true) ROOT.display(0);
           }
        }
        else{ //random interleaving
           int index = 0;
           // nextInt(size) returns an index from 0 to size-1. With three ready entries, each has
           // the same chance.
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

	// Also checked after each round, so the loop ends in either mode once lineNb passes length.
	if(lineNb > length) break;
     }
  }

  /**
   * Resolves a select (capType 23) at the head of ph's sequence. Each non-empty branch is placed
   * in the sequence's slot of amb.body.process and given the select's label for the test.
   * isExecutable and the branch head's condition then decide whether it is ready, after which slot
   * and label are restored. One ready branch is picked at random and spliced in place of the
   * select head. If none is ready and block2 is non-empty, the select becomes capType 25 over
   * block2.
   */
  void selection(ProcHead ph){
     Vector p = ph.process;

     Ambient amb =ph.amb;
     // A null sequence or ambient leaves everything unchanged.
     if(p ==null || amb == null) return;
     if(p.size()>0){
     Capability c0 = (Capability)p.elementAt(0);
     if(c0.capType == 23){ //select

        Vector executableP = new Vector(); 
        // indexOf finds the slot by equals. Each branch is swapped into that slot and p is put
        // back there afterwards.
        int index = amb.body.process.indexOf(p);
        for(int i=0; i<c0.block1.process.size(); i++){
           Vector q = (Vector)c0.block1.process.elementAt(i);
           if(q.size()>0){

              amb.body.process.setElementAt(q, index);
              Capability c = (Capability)q.elementAt(0); 
              // The branch head's own label is saved, so the select's label applies only during
              // the test and the original is restored right after.
              String oldLabel = c.labelName; //to store the old fail-label inside capability (in block)
              if(c0.labelName != null) c.labelName = c0.labelName; //fail-label from select process
              if(amb.isExecutable(q) == 1){ 

                 if(c.cond == null || c.cond.evalExp(ROOT, c) == true) executableP.addElement(q);
 	      }

              if(oldLabel != null) c.labelName = oldLabel; //recover the old fail-label inside capability (in block)
           }
        }

        // Restores p in its slot, leaving the process list as it was before the tests.
        amb.body.process.setElementAt(p, index);

        if(executableP.size() > 0){

           int no = selectProc.nextInt(executableP.size());
         
           // The chosen branch's elements replace the select head at the front of p, so a select
           // followed by Q with chosen branch [a, b] becomes [a, b, Q]. The branch vector itself
           // stays in block1.
           p.removeElementAt(0);
           p.addAll(0, (Vector)executableP.elementAt(no));
           // The select's lock is cleared like that of any capability that fires.
           if(c0.locked != null) c0.locked.val = false;

           // The select's label moves to the new head, because labels are read from the head of
           // each sequence.
           if(c0.labelName != null && p.size() > 0)
              ((Capability)p.elementAt(0)).labelName = c0.labelName;


        }
        else if(c0.block2 != null && 
                (c0.block2.process.size() > 0 || c0.block2.childAmb.size() > 0 || c0.block2.abs.size() > 0)){ 
               //select-alt

           c0.capType = 25;
           // With no ready branch, the select is rewritten in place as a 25 over block2. block2 is
           // replaced by an empty Body, so the alternative is used once; transition1 then merges
           // it into the body.
           c0.block1 = c0.block2;
           c0.block2 = new Body();
        }
     }
   }
  }


  /**
   * Applies immediate reductions throughout this subtree before each round. At a sequence head, an
   * unlocked replication (22), a let (52) and a renaming (0) fire at once through transition1.
   * After a reduction the same index is examined again, since the sequence now has a new head or,
   * for replication, is locked; i advances only when nothing fired. Children are handled
   * recursively after this ambient's own list.
   */
  void execCongruence(){ 
     int i=0, echec=0; 

     // Also stops once lineNb exceeds length, the same cap exec uses.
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

        // Requires childAmb to be non-null; nbAmbient, by contrast, tests for null.
        for(int j=0; j<body.childAmb.size(); j++){
           Ambient amb = (Ambient)body.childAmb.elementAt(j);
           amb.execCongruence();
        }
  }

  /**
   * Fills procList for the whole subtree in pre-order: this ambient's ready sequences first, then
   * each child's, recursively. exec's deterministic mode depends on this order.
   */
  void calAllExecutable(){
     calExecutable();
     for(int j=0; j<body.childAmb.size(); j++){
         Ambient amb = (Ambient)body.childAmb.elementAt(j);
         amb.calAllExecutable();
     }
  }

  // --------------------------- isExecutable -----------------------

  // Returns 1 when the first capability of the sequence can fire now, 0 otherwise.
  int isExecutable(Vector seq) {
      // Decides whether the head of seq could fire now. The tree is changed only through temporary
      // additions that are undone before returning. Most cases also set Enum.RULE to a prefix that
      // transition1 later extends. Ambient and abstraction names are matched on both env.lookUp
      // text and env.lookUpmem value. Capability types with no case return 0. Requires seq to be
      // non-empty.
      this.body.cleanUp();
      Capability c1 = (Capability) seq.elementAt(0);
      int j, k;
      Vector t;
      switch(c1.capType) {
        // A renaming of restricted names has no partner and is ready at once.
        case 0:
            return 1;
        // Call to an abstraction of the named parent. Ready when the parent's name matches c1.loc
        // and the parent holds an abstraction named c1.name with as many parameters as the call.
        // Same-named abstractions of another arity are skipped and the search continues.
        case 1:
            Enum.RULE = "";
            if (this.parent == null)
                return 0;
            // A name matches only when the looked-up text and the memory value both agree, so
            // equal text with different memory values counts as a different name.
            if  (this.parent.env.lookUp(this.parent.name).compareTo(c1.env.lookUp(c1.loc)) == 0 &&
                 this.parent.env.lookUpmem(this.parent.name) == c1.env.lookUpmem(c1.loc)) {
                 for (j=0; j< this.parent.body.abs.size(); j++) {
                     Abstraction a1 = (Abstraction) this.parent.body.abs.elementAt(j);
                     if  (a1.env.lookUp(a1.name).compareTo(c1.env.lookUp(c1.name)) == 0 &&
                          a1.env.lookUpmem(a1.name) == c1.env.lookUpmem(c1.name)) {
          // start ok opening of abstraction <A>
                         if (seq.size() > 1 && a1.body.process.size() + a1.body.childAmb.size() + a1.body.abs.size() > 1) {
                             // A call with a continuation (seq longer than one) is fatal when the
                             // abstraction body holds more than one component in total, such as
                             // one sequence plus a child ambient. The message is printed and the
                             // JVM exits with status 1, even though this is only a readiness
                             // check.
                             System.out.print("\nERROR: a call to the prcess abstraction  \"" + c1.env.lookUp(c1.name) + "\" cannot have a continuation.\n This process abstraction contains parallel components or an ambient.\n");
                             System.exit(1);
                         }
                         else if (seq.size() > 1 && a1.body.process.size() == 1  &&
                              ((Capability) ((Vector) a1.body.process.elementAt(0)).elementAt(0)).capType == 25 &&
                              ((Capability) ((Vector) a1.body.process.elementAt(0)).elementAt(0)).block1.process.size() + ((Capability) ((Vector) a1.body.process.elementAt(0)).elementAt(0)).block1.childAmb.size() + ((Capability) ((Vector) a1.body.process.elementAt(0)).elementAt(0)).block1.abs.size() > 1) {
                             // The second fatal case covers a body that is a single 25 wrapper
                             // whose block holds more than one component. It mirrors transition1,
                             // which splices only one sequence into the caller.
                             System.out.print("\nERROR: a call to the prcess abstraction  \"" + c1.env.lookUp(c1.name) + "\" cannot have a continuation.\n This process abstraction contains parallel components or an ambient.\n");
                             System.exit(1);
                         }
                         else if (c1.param.size() == a1.param.size())
                            return 1;
                     }
                 }

      } break;

      // Call into the named child. Every child whose name matches c1.loc is searched for an
      // abstraction named c1.name with the caller's arity, so duplicate child names are all tried.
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

      // Call into the named sibling: the same search over the parent's other children. a1 != this
      // keeps an ambient from reaching its own abstractions through the sibling form.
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
      // Call into the parent without naming it: any parent abstraction with the right name and
      // arity qualifies. An ambient with no parent skips the search, ends up at the final return
      // 0, and is not ready.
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
      // Local call: the abstraction must be defined in this ambient's own body.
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
      // Call into any child: every child's abstractions are searched, with no check on the child's
      // name.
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
      // Call into any sibling: every other child of the parent is searched, with no check on its
      // name.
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
      // Input from the named parent. The parent must carry c1.loc's name and have a sequence
      // headed by an output to any child (19), or by an output to a named child (16) whose
      // location names this ambient. The parameter counts must be equal and the partner's
      // condition true or absent.
      case 8:
          Enum.RULE = "Parent to child: ";
          if (this.parent == null)
             return 0;
          if (this.parent.env.lookUp(this.parent.name).compareTo(c1.env.lookUp(c1.loc)) == 0 && this.parent.env.lookUpmem(this.parent.name)  == c1.env.lookUpmem(c1.loc)) {
              for (j=0; j < this.parent.body.process.size(); j++) {
                   t = (Vector) this.parent.body.process.elementAt(j);
                   if (t.size() > 0) {
                       Capability c2 = (Capability) t.elementAt(0);
                       // this.name is looked up through c1's environment to compare with the
                       // partner's target, so both sides must resolve to the same text and memory
                       // value.
                       if (c2.capType == 19 || (c2.capType == 16 &&
                             (c1.env.lookUp(this.name).compareTo(c2.env.lookUp(c2.loc)) == 0)
                             && c1.env.lookUpmem(this.name) == c2.env.lookUpmem(c2.loc))) {
                             if  ((c1.param.size() == c2.param.size()) && (c2.cond == null || c2.cond.evalExp(ROOT,c2)))
                                 return 1;
                       }
                       else if (c2.capType == 23) {
                           // A partner waiting in a select is checked branch by branch. Each
                           // branch with a fitting head is appended to the parent's process list
                           // while its condition is evaluated, then removed again on either
                           // outcome, so the list ends as it began.
                           for (k = 0; k < c2.block1.process.size(); k++) {
                                Vector v = (Vector) c2.block1.process.elementAt(k);
                                if (v.size() > 0) {
                                    Capability c3 = (Capability) v.elementAt(0);
                                    if (c3.capType == 19 || (c3.capType == 16 && (c1.env.lookUp(this.name).compareTo(c3.env.lookUp(c3.loc)) == 0) && c1.env.lookUpmem(this.name) == c3.env.lookUpmem(c3.loc))) {
                                        this.parent.body.process.addElement(v);
                                        if  (c1.param.size() == c3.param.size() && (c3.cond == null || c3.cond.evalExp(ROOT,c3))) {
                                                 this.parent.body.process.removeElement(v);
                                                 return 1;
                                        }
                                        this.parent.body.process.removeElement(v);
              } } } } } } }
              // The parent's name differed or no partner fits. The communication cases return 0
              // directly instead of breaking out of the switch; the caller sees the same result.
              return 0;

      // Input from a named child. The child named by c1.loc must have a sequence headed by an
      // output to the parent (18), or by an output to a named parent (15) whose location names
      // this ambient, with matching counts and a true condition.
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
                                             // The branch joins the child's list only while its
                                             // condition is evaluated and is taken out before
                                             // either return or the next branch.
                                             amb.body.process.addElement(v);
                                             if  (c1.param.size() == c3.param.size() && (c3.cond == null || c3.cond.evalExp(ROOT,c3))) {
                                                     amb.body.process.removeElement(v);
                                                     return 1;
                                             }
                                             amb.body.process.removeElement(v);
                       } } } } } } }
           }
           return 0;

      // Input from a named sibling. The sibling named by c1.loc, other than this ambient, must
      // offer an output to any sibling (20) or a named-sibling output (17) aimed at this ambient.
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

      // Input from the parent without naming it. The partner test is the same as for the
      // named-parent input, but the parent's own name is not checked.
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

      // Input from any child. Every child's sequences are scanned for an output to the parent
      // (18), or a named-parent output (15) naming this ambient.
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

      // Input from any sibling. Every other child of the parent is scanned for an output to any
      // sibling (20), or a named-sibling output (17) naming this ambient.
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

      // Output to the named parent. The parent must have a sequence headed by an input from any
      // child (12), or an input from a named child (9) naming this ambient. The null-parent test
      // is folded into the name condition.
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

      // Output to a named child. The child named by c1.loc must be waiting with an input from the
      // parent (11), or a named-parent input (8) naming this ambient.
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

     // Output to a named sibling. The sibling must be waiting with an input from any sibling (13),
     // or a named-sibling input (10) naming this ambient.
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

      // Output to the parent without naming it. The parent must be waiting with input from any
      // child (12), or named-child input (9) naming this ambient.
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

      // Output to any child. Any child waiting with input from the parent (11), or a named-parent
      // input (8) naming this ambient, makes the output ready.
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

      // Output to any sibling. Any other child of the parent waiting with input from any sibling
      // (13), or a named-sibling input (10) naming this ambient, qualifies.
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

      // Local input needs another sequence of this ambient headed by a local output (21). The scan
      // includes seq itself, but its head is 14, so it cannot match itself.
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

      // Local output needs a local input (14) in some sequence of this ambient, directly or as the
      // head of a select branch.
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

      // A replication is ready only while its Lock holds false. locked must be non-null.
      case 22:
          if (c1.locked.val == true)
              return 0;
          else
              return 1;

      // A wrapper of type 25 only unfolds its block, so nothing can stop it.
      case 25:
          return 1;

      // Deleting a child is ready only when a child of the given name and memory value is
      // completely empty: no sequences, no children and no abstractions.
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

      // Moving in needs another child of the parent carrying c1.name with the same memory value.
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

      // Moving out needs a grandparent, so an ambient sitting directly under the top one cannot
      // leave.
      case 28:
           Enum.RULE = "moves out of ambient";
           if (this.parent == null || this.parent.parent == null)
             return 0;
           else
             return 1;

      // The timer is ready every round; transition1 either advances its do part or counts down one
      // tick.
      case 43:
          return 1;

      case 44:
      {
         // Kill is ready when something in this ambient carries the label that c1.name resolves
         // to: a sequence head, a child ambient or an abstraction. Only label text is compared,
         // not memory values. Once a match is found, the remaining searches are skipped.
         boolean label = false;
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

      // Types 52, 77 and 78 need no partner.
      case 52:
          return 1;
      case 77:
          return 1;
      case 78:
          return 1;
      default: break;
     }
     return 0;
  }

  //------------------ calExecutable ------------------

  void calExecutable() {
      // Scans this ambient's sequences and adds a ProcHead to procList for each one that can fire.
      // Every sequence is assumed non-empty at this point; an empty one would make elementAt(0)
      // throw.
      this.body.cleanUp();
      for (int j = 0; j < this.body.process.size(); j++) {
           Vector seq = (Vector) this.body.process.elementAt(j);
           Capability c1 = (Capability) seq.elementAt(0);
            // A 42 head is listed when find(0) succeeds, before its own condition is consulted.
            // transition1 also tries 42 before checking conditions.
            if ((c1.capType == 42) && (c1.find(0) == true)) {
                ProcHead p = new ProcHead(this,seq);
                procList.addElement(p);
            }
            else if (c1.cond != null && !c1.cond.evalExp(ROOT,c1)) {
                continue;
            }
            else if (c1.capType == 77) { //remove the first
                // A 77 head is dropped immediately and its sequence is not listed this round; the
                // new head is considered in the next round.
                seq.removeElementAt(0);
            }
            else if (c1.capType == 23) {
                // b is the select's slot. Each branch is put there in turn, so isExecutable and
                // the condition see that branch in place of the select; seq goes back as soon as a
                // branch is ready.
                int b = this.body.process.indexOf(seq);
                boolean found = false;
                // try each branch of the block in place of the sequence
                for (int k = 0; k < c1.block1.process.size(); k++) {
                    Vector t = (Vector) c1.block1.process.elementAt(k);
                    if (t.size() > 0) {
                        Capability c2 = (Capability) t.elementAt(0);
                        this.body.process.setElementAt(t,b);
                        // The select itself, not the branch, is listed; selection makes the actual
                        // choice when the entry is fired.
                        if  (isExecutable(t) == 1 && (c2.cond == null || c2.cond.evalExp(ROOT,c2))) {
                           this.body.process.setElementAt(seq,b);
                           ProcHead p = new ProcHead(this,seq);
                           procList.addElement(p);
                           found = true;
                           break;
                        }
                    }
                }
                // With no ready branch, a non-empty block2 still makes the select listable, since
                // selection will turn it into a 25 step.
                if (!found && (c1.block2 != null)) {
                    if (c1.block2.process.size() > 0 || c1.block2.childAmb.size() > 0 || c1.block2.abs.size() > 0) {
                        this.body.process.setElementAt(seq,b);
                        ProcHead p = new ProcHead(this,seq);
                        procList.addElement(p);
                    }
                }
                // Restores seq in its slot when no branch was ready or none was tried.
                this.body.process.setElementAt(seq,b);
            }
            else {
                // Every other head is listed when isExecutable reports 1.
                if (isExecutable(seq) == 1) {
                          ProcHead p = new ProcHead(this,seq);
                          procList.addElement(p);
                }
            }
      }
  }

    // Tries one transition for the capability at the head of pSeq.
    // Returns 2 when no transition applies.
    int transition1(Vector pSeq) {
        // Returns 0 after a step that exec prints with Enum.RULE: communication, call, deletion,
        // move, kill, skip or timer. Returns 1 after a step that reports itself or nothing: 42,
        // renaming, replication, a 25 wrapper or let. Returns 2 when no rule applies. The
        // sequence, the partner's sequence, child lists and environments are changed in place, so
        // procList must be rebuilt afterwards, as exec does.
        Vector sVec;

        // An empty sequence has nothing to fire.
        if ( pSeq.size() == 0 ) return 2;

        // Element 0 must be a Capability; the cast fails otherwise.
        Capability cap = (Capability)pSeq.elementAt(0);

        // A 42 head is tried before its condition, so it depends on find(0) alone. If find fails,
        // control reaches the condition check and the switch, which has no case for 42, so the
        // result is 2.
        if ( cap.capType == 42) {
            // if find(0) succeeds, the block is unfolded into this ambient
            if (cap.find(0)) {
                // Builds text such as x -> a, y -> b from each parameter and its current binding,
                // for the step line printed below.
                String binding="";
                for ( int i=0; i<cap.param.size(); i++) {
                    binding += (String)cap.param.elementAt(i) + " -> " +
                            cap.env.lookUp((String)cap.param.elementAt(i));
                    if ( i<cap.param.size()-1) binding +=", ";
                }
                // Clearing the lock is what every firing step does, so a replication sharing this
                // Lock can copy its block again.
                if (cap.locked != null) cap.locked.val = false;
                // Label cap.block1;
                if (cap.labelName != null){
                    // Every component of the block receives the 42 head's label before merging, so
                    // a later kill of that label reaches them.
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
                // merge places the block's components in this body. The head is then removed and
                // its label, if any, passes to the new head.
                body.merge(cap.block1);
                pSeq.remove(0);
                body.cleanUp();
                if (cap.labelName != null && pSeq.size()>0) {
                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                }
                // Printed here, not in exec, because exec prints nothing for the return value 1.
                System.out.print(lineNb+". --->  {binding: "+binding+"}\n");
                lineNb++;
                if (displayCode) ROOT.display(0);
                return 1;
            }
        }

        // A false condition blocks every remaining rule; 2 tells the caller nothing happened.
        if ( cap.cond != null && !cap.cond.evalExp(ROOT, cap) ) return 2;

        switch (cap.capType) {
            // Renames each restricted name by rebinding it to its current value followed by $ and
            // its memory value, keeping the memory value. A name n bound to k with memory value 4
            // becomes k$4. The block is then merged and the head removed.
            case 0:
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
               
                // Counted and printed as a step only when displayCong is on; otherwise the
                // renaming happens silently.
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
                return 1;

            // Call to an abstraction of the named parent. Finds one with matching name and arity,
            // copies it for this ambient, and binds formals to the caller's values. It then merges
            // the copy's body when nothing follows the call, or splices the copy's sequence in
            // front of the continuation.
            case 1:
                // call of an abstraction of the named parent
                Enum.RULE="";
                if ( parent != null &&
                        parent.env.lookUp(parent.name).compareTo( cap.env.lookUp(cap.loc)) == 0 &&
                        parent.env.lookUpmem(parent.name) == cap.env.lookUpmem(cap.loc) ) { 
                    for ( int k=0; k< parent.body.abs.size(); k++) {
                        Abstraction aa = (Abstraction)parent.body.abs.elementAt(k);
                        // Skips abstractions whose name text or memory value differs from the
                        // call.
                        if ( aa.env.lookUp(aa.name).compareTo(cap.env.lookUp(cap.name)) != 0 ||
                                aa.env.lookUpmem(aa.name) != cap.env.lookUpmem(cap.name) ) continue;
                        // Same fatal rule as in isExecutable: with a continuation, the body must
                        // be one component. This runs before the arity test, so a same-named
                        // abstraction of another arity can still end the program.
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

                        // An arity mismatch moves on to the next abstraction of the parent.
                        if ( cap.param.size() != aa.param.size() ) continue;
                        // A fresh copy is made per call, built for this ambient with the caller's
                        // env, and the stored abstraction is left as it was for later calls.
                        Abstraction newaa = aa.copy(this, cap.env);
                        // Formal km gets the value and memory value of actual km. A call A(x) with
                        // x bound to a binds A's first parameter to a in the copy's bodyEnv.
                        for (int km=0; km<newaa.param.size(); km++) {
                            newaa.bodyEnv.assign((String)newaa.param.elementAt(km), 
                                    cap.env.lookUp((String)cap.param.elementAt(km)),
                                    cap.env.lookUpmem((String)cap.param.elementAt(km)));
                        }

                        if (cap.locked != null) cap.locked.val = false;
                        // The rule text joins the parent's and the abstraction's names with @,
                        // e.g. call to the abstraction "p@A" in the ambient "c".
                        Enum.RULE = "call to the abstraction \""+parent.env.lookUp(parent.name)+
                                "@"+cap.env.lookUp(cap.name)+"\" in the ambient \""+
                                env.lookUp(name)+"\"" ;
                        // Label newaa.body
                        if (cap.labelName != null) {
                            // The label goes on every component of the copied body, as it does
                            // when a block is unfolded.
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
                        // The call is removed before the copy's contents are placed, so the splice
                        // below lands in front of what followed the call.
                        pSeq.remove(0);
                        // With no continuation, every component of the copy joins this ambient's
                        // body.
                        if (pSeq.size()<=0) {
                            body.merge(newaa.body);
                        } else if (newaa.body.process.size()>0) {
                            // splice the abstraction's sequence in front of the continuation
                            sVec = (Vector)newaa.body.process.elementAt(0);
                            // A leading 25 wrapper is looked through: the first sequence of its
                            // block is spliced instead.
                            Capability scap = (Capability)sVec.elementAt(0);
                            if ( scap.capType == 25 &&
                                    scap.block1.process.size()>0) 
                                sVec = (Vector)scap.block1.process.elementAt(0);
                            // Inserting from the last element at index 0 keeps the order: for pSeq
                            // [Q] and sVec [a, b], b goes in first, then a, giving [a, b, Q]. sVec
                            // is emptied in the process.
                            for (int mj=sVec.size()-1; mj>=0; mj--) 
                                pSeq.add(0, sVec.remove(mj));
                        }
                        if (cap.labelName != null && pSeq.size()>0) 
                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                        // 0 lets exec print the rule text set above.
                        return 0;
                    } 
                } 
                // No parent of that name, or no matching abstraction: falls to the final return 2.
                break;

            // Call to an abstraction of a named child. Every child whose name matches cap.loc is
            // searched, and the first abstraction with matching name and arity is copied, bound
            // and placed exactly as in the parent case.
            case 2:
                // call of an abstraction of a named child
                Enum.RULE="";
                for (int i=0;i<body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)body.childAmb.elementAt(i);

                    // A child is considered only when both its name text and memory value equal
                    // cap.loc's.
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

                        // The copy belongs to this calling ambient, not to the child that defines
                        // it, so merged components run here.
                        Abstraction newaa = aa.copy(this, cap.env);
                        // assign actual paramters to formal parameters of aa
                        for (int km=0; km<newaa.param.size(); km++) {
                            newaa.bodyEnv.assign((String)newaa.param.elementAt(km), 
                                    cap.env.lookUp((String)cap.param.elementAt(km)),
                                    cap.env.lookUpmem((String)cap.param.elementAt(km)));
                        }

                        if (cap.locked != null) cap.locked.val = false;
                        // The rule text joins child and abstraction names with #, e.g. "b#A".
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
                        // Placement follows the same rule as the parent case: merge the whole body
                        // when nothing follows, or splice one sequence before the continuation.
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
                // No child of that name or no matching abstraction: result 2.
                break;

            // Call to an abstraction of a named sibling. The parent's other children are searched
            // by name and memory value.
            case 3:
                // call of an abstraction of a named sibling
                Enum.RULE="";
                if ( parent != null ) 
                for (int i=0;i<parent.body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)parent.body.childAmb.elementAt(i);

                    // don't check with yourself 
                    if ( thatAmb == this ) continue;

                    // Siblings are matched on both name text and memory value of cap.loc.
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

                        // The copy runs in this ambient with the caller's env; the sibling keeps
                        // its abstraction.
                        Abstraction newaa = aa.copy(this, cap.env);
                        for (int km=0; km<newaa.param.size(); km++) {
                            newaa.bodyEnv.assign((String)newaa.param.elementAt(km), 
                                    cap.env.lookUp((String)cap.param.elementAt(km)),
                                    cap.env.lookUpmem((String)cap.param.elementAt(km)));
                        }

                        if (cap.locked != null) cap.locked.val = false;
                        // The rule text joins sibling and abstraction names with ::, e.g. "s::A".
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
                // No sibling of that name or no matching abstraction, or no parent at all: result
                // 2.
                break;

            // Call to any parent abstraction of the given name, with no check on the parent's
            // name.
            case 4:
                // call of an abstraction of the parent
                Enum.RULE="";
                // Without a parent the loop is skipped and the break yields 2.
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

                    // Same copy and binding as the named form; only the parent-name test is
                    // missing.
                    Abstraction newaa = aa.copy(this, cap.env);
                    for (int km=0; km<newaa.param.size(); km++) {
                        newaa.bodyEnv.assign((String)newaa.param.elementAt(km), 
                                cap.env.lookUp((String)cap.param.elementAt(km)),
                                cap.env.lookUpmem((String)cap.param.elementAt(km)));
                    }

                    if (cap.locked != null) cap.locked.val = false;
                    // The rule text uses the parent's actual name with @, even though the call did
                    // not name it.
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
                    // Placement as in the other call cases.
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

            // Call to an abstraction of any child: every child's abstractions are searched in
            // child order, and the first with matching name and arity is used.
            case 5:
                // call of an abstraction of any child
                Enum.RULE="";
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

                        // The child that defines the abstraction is not changed; the copy runs in
                        // this ambient.
                        Abstraction newaa = aa.copy(this, cap.env);
                        for (int km=0; km<newaa.param.size(); km++) {
                            newaa.bodyEnv.assign((String)newaa.param.elementAt(km), 
                                    cap.env.lookUp((String)cap.param.elementAt(km)),
                                    cap.env.lookUpmem((String)cap.param.elementAt(km)));
                        }

                        if (cap.locked != null) cap.locked.val = false;
                        // The rule text names the child that supplied the abstraction, joined with
                        // #.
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

            // Call to an abstraction of any sibling: every other child of the parent is searched
            // in order.
            case 6:
                // call of an abstraction of any sibling
                Enum.RULE="";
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

                        // cleanUp runs on this ambient's body once a name has matched, as in the
                        // same case of isExecutable.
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

                        // The copy is bound to this ambient and the caller's env before the actual
                        // values are assigned.
                        Abstraction newaa = aa.copy(this, cap.env);
                        for (int km=0; km<newaa.param.size(); km++) {
                            newaa.bodyEnv.assign((String)newaa.param.elementAt(km), 
                                    cap.env.lookUp((String)cap.param.elementAt(km)),
                                    cap.env.lookUpmem((String)cap.param.elementAt(km)));
                        }

                        if (cap.locked != null) cap.locked.val = false;
                        // The rule text names the sibling that supplied the abstraction, joined
                        // with ::.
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

            // Local call: the abstraction is taken from this ambient's own abs list.
            case 7:
                // local call of an abstraction
                Enum.RULE="";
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

                    // Copying keeps the local definition reusable; only the copy receives the
                    // actual values.
                    Abstraction newaa = aa.copy(this, cap.env);
                    for (int km=0; km<newaa.param.size(); km++) {
                        newaa.bodyEnv.assign((String)newaa.param.elementAt(km), 
                                cap.env.lookUp((String)cap.param.elementAt(km)),
                                cap.env.lookUpmem((String)cap.param.elementAt(km)));
                    }

                    if (cap.locked != null) cap.locked.val = false;
                    // The rule text reads local call to the abstraction "A" in the ambient "c".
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
                    // Placement as in the other call cases; 0 lets exec print the rule.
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

            // Input from the named parent. The parent must carry cap.loc's name, and one of its
            // sequences must start with an output to any child (19) or an output to a named child
            // (16) aimed at this ambient. Counts must match and the partner's condition must hold.
            // The values flow into this ambient's parameters.
            case 8:
                // input from the named parent
                Enum.RULE="Parent to child: ";
                // The top ambient has no parent to receive from.
                if ( parent == null ) break;
                
                // Leaves the switch when the parent's name text or memory value differs from
                // cap.loc.
                if ( parent.env.lookUp(parent.name).compareTo( cap.env.lookUp(cap.loc)) != 0 ||
                        parent.env.lookUpmem(parent.name) != cap.env.lookUpmem(cap.loc) ) break;

                for (int i=0; i< parent.body.process.size(); i++) {
                    sVec = (Vector)parent.body.process.elementAt(i);
                    // Empty sequences in the parent are skipped.
                    if (sVec.size() <=0) continue;
                    
                    Capability sCap = (Capability)sVec.elementAt(0);
                    // cap.env.lookUp(name) resolves this ambient's name in the receiver's env so
                    // it can be compared with the output's target.
                    if ( sCap.capType==19 || 
                            (sCap.capType==16 && 
                                cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 &&
                                cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc) ) ) { 
                            // The first fitting partner in list order wins; later ones are not
                            // considered.
                            if ( cap.param.size() == sCap.param.size() && 
                                (sCap.cond==null || sCap.cond.evalExp(ROOT, sCap)) ) {
                                String b="";
                                // Receiver side: each of cap's parameters is bound, position by
                                // position, to the sender's value and memory value. b collects the
                                // values, so sending a and b gives a,b.
                                for (int j=0; j<cap.param.size(); j++) {
                                    String ss = sCap.env.lookUp((String)sCap.param.elementAt(j));
                                    b+=ss;
                                    if (j<cap.param.size()-1) b+=",";
                                    cap.env.assign((String)cap.param.elementAt(j), ss, 
                                        sCap.env.lookUpmem((String)sCap.param.elementAt(j)));
                                }
                                // Both locks are cleared, since both capabilities fire in this
                                // exchange.
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                // The rule text reads like p ===(a,b)===> c, sender first.
                                Enum.RULE += parent.env.lookUp(parent.name)+" ===("+b+")===> "+env.lookUp(name);
                                // Adds a send node for the parent and a receive node for this
                                // ambient, numbered with the current nodeIndex, plus an edge
                                // labelled with the values. nodeIndex then advances so the next
                                // exchange gets new node ids.
                                GraphDot.addDistinct(parent.env.lookUp(parent.name),
                                        GraphDot.send+GraphDot.nodeIndex);
                                GraphDot.addDistinct(env.lookUp(name),
                                        GraphDot.recv+GraphDot.nodeIndex);
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                    GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;

                                // Both heads are consumed: the input here and the output in the
                                // parent's sequence.
                                pSeq.remove(0);
                                sVec.remove(0);
                                body.cleanUp();
                                parent.body.cleanUp();
                                // Each side's label moves to its own next head, because kills look
                                // only at heads.
                                if (cap.labelName != null && pSeq.size()>0) 
                                        ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                                if (sCap.labelName != null && sVec.size()>0)  
                                        ((Capability)sVec.elementAt(0)).labelName = sCap.labelName;
                                return 0;
                            }
                        }
                    else if ( sCap.capType == 23 ) {
                        // The parent's sequence may start with a select; its branches are searched
                        // for an output head fitting this input.
                        for (int js=0; js<sCap.block1.process.size();js++) {
                            Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                            if (sssVec.size()<=0) continue;
                            Capability ssCap = (Capability)sssVec.elementAt(0);
                            if ( ssCap.capType==19 || 
                                ssCap.capType==16 && 
                                    cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                    cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc) ) { 
                                // The branch joins the parent's list only while its condition is
                                // evaluated, and is removed on either outcome.
                                parent.body.process.addElement(sssVec);
                                if ( cap.param.size() == ssCap.param.size() &&
                                    (ssCap.cond==null || ssCap.cond.evalExp(ROOT, ssCap)) ) {
                                    String b="";
                                    // Removed before the binding, so only the select's sequence
                                    // ends up holding the chosen branch.
                                    parent.body.process.removeElement(sssVec);
                                    for (int j=0; j<cap.param.size(); j++) {
                                        String ss = ssCap.env.lookUp((String)ssCap.param.elementAt(j));
                                        b+=ss;
                                        if (j<cap.param.size()-1) b+=",";
                                        cap.env.assign((String)cap.param.elementAt(j), ss, 
                                            ssCap.env.lookUpmem((String)ssCap.param.elementAt(j)));
                                    }
                                    if (cap.locked != null) cap.locked.val = false;
                                    // The select's lock is cleared, not the branch head's.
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
                                    // The select head leaves the partner sequence, the matched
                                    // output leaves the branch, and the rest of the branch goes to
                                    // the front. Partner [select, Q] with chosen branch [out, R]
                                    // becomes [R, Q]. The branch vector in block1 is consumed.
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
                // No fitting partner: result 2.
                break;

            // Input from a named child. Each child matching cap.loc is searched for a sequence
            // headed by an output to the parent (18), or a named-parent output (15) aimed at this
            // ambient. The values are bound into this ambient's parameters.
            case 9:
                // input from a named child
                Enum.RULE="Child to parent: ";
                for (int i=0;i<body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)body.childAmb.elementAt(i);
                    // Children whose name or memory value differs are skipped, so duplicate names
                    // are all tried.
                    if (thatAmb.env.lookUp(thatAmb.name).compareTo( cap.env.lookUp(cap.loc)) != 0 ||
                        thatAmb.env.lookUpmem(thatAmb.name) != cap.env.lookUpmem(cap.loc) ) continue;

                    // Now thatAmb is matched, look for related process inside thatAmb
                    for ( int j=0; j < thatAmb.body.process.size(); j++ ) {
                        sVec = (Vector)thatAmb.body.process.elementAt(j);
                        if (sVec.size() <=0) continue;
                        
                        Capability sCap = (Capability)sVec.elementAt(0);
                        // The output's target must resolve to this ambient's name through cap's
                        // env.
                        if ( sCap.capType == 18 ||
                                ( sCap.capType==15 &&
                                    cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 &&
                                    cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc) ) ) { 
                            if ( cap.param.size() == sCap.param.size() && 
                                (sCap.cond==null || sCap.cond.evalExp(ROOT, sCap)) ) { 
                                String b="";
                                // Parameters are bound from the child's values in order; b joins
                                // them with commas for the rule text and graph label.
                                for (int jy=0; jy<cap.param.size(); jy++) {
                                    String ss = sCap.env.lookUp((String)sCap.param.elementAt(jy));
                                    b+=ss;
                                    if (jy<cap.param.size()-1) b+=",";
                                    cap.env.assign((String)cap.param.elementAt(jy), ss, 
                                        sCap.env.lookUpmem((String)sCap.param.elementAt(jy)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                // The rule text reads like b ===(v)===> p, child first.
                                Enum.RULE += thatAmb.env.lookUp(thatAmb.name)+" ===("+b+")===> "+env.lookUp(name);
                                // The child gets the send node and this ambient the receive node
                                // for this exchange.
                                GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                        GraphDot.send+GraphDot.nodeIndex);
                                GraphDot.addDistinct(env.lookUp(name),
                                        GraphDot.recv+GraphDot.nodeIndex);
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                    GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;
                                // Both heads are consumed; each body is cleaned afterwards.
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
                            // A select in the child's sequence is searched branch by branch for a
                            // fitting output.
                            for (int js=0; js<sCap.block1.process.size(); js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;
                                Capability ssCap = (Capability)sssVec.elementAt(0);
                                if ( ssCap.capType == 18 ||
                                        ssCap.capType==15 &&
                                        cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 &&
                                        cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc) ) { 
                                    // The branch joins the child's list only while its condition
                                    // is evaluated.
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
                                        // The child's sequence continues with the rest of the
                                        // chosen branch, followed by what came after the select.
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
                // No fitting child partner: result 2.
                break;

            // Input from a named sibling. The sibling named by cap.loc must offer an output to any
            // sibling (20), or a named-sibling output (17) aimed at this ambient.
            case 10:
                // input from a named sibling
                Enum.RULE="Sibling to sibling: ";
                if ( parent == null ) break;

                for (int i=0;i< parent.body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)parent.body.childAmb.elementAt(i);

                    // An ambient never communicates with itself through the sibling rules.
                    if ( thatAmb==this) continue;  // snagged itself! 
                    if (thatAmb.env.lookUp(thatAmb.name).compareTo( cap.env.lookUp(cap.loc)) != 0 ||
                            thatAmb.env.lookUpmem(thatAmb.name) != cap.env.lookUpmem(cap.loc)) continue;

                    for (int j=0; j< thatAmb.body.process.size(); j++) {
                        sVec = (Vector)thatAmb.body.process.elementAt(j);
                        if (sVec.size() <=0) continue;
                        Capability sCap = (Capability)sVec.elementAt(0);

                        // The output's target is resolved in this input's env and compared with
                        // this ambient's name.
                        if ( sCap.capType == 20 ||
                                (sCap.capType==17 && 
                                    cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 && 
                                    cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            // Arity and the partner's condition decide; the first fitting sequence
                            // wins.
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
                                // The rule text reads like s ===(v)===> c, sibling first.
                                Enum.RULE += thatAmb.env.lookUp(thatAmb.name)+" ===("+b+")===> "+env.lookUp(name);
                                GraphDot.addDistinct(thatAmb.env.lookUp(thatAmb.name),
                                        GraphDot.send+GraphDot.nodeIndex);
                                GraphDot.addDistinct(env.lookUp(name),
                                        GraphDot.recv+GraphDot.nodeIndex);
                                GraphDot.graphEdges.addElement(new String(
                                    GraphDot.send+GraphDot.nodeIndex+" -> "+GraphDot.recv+
                                    GraphDot.nodeIndex+"[label=\""+b+"\"]"));
                                GraphDot.nodeIndex++;
                                // Both heads are consumed.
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
                            // Select branches in the sibling are tried the same way as direct
                            // heads.
                            for (int js=0; js<sCap.block1.process.size();js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;
                                Capability ssCap = (Capability)sssVec.elementAt(0);

                                if ( ssCap.capType == 20 ||
                                        (ssCap.capType==17 && 
                                            cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 &&
                                            cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc)) ) { 
                                    // Added only for the condition evaluation and removed on
                                    // either outcome.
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
                                        // The sibling continues with the chosen branch's remainder
                                        // in front of what followed its select.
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
                // No sibling partner: result 2.
                break;

            // Input from the parent without naming it: the same partner rules as the named form,
            // minus the check on the parent's name.
            case 11:
                // input from the parent
                Enum.RULE="Parent to child: ";
                if ( parent == null ) break;

                // The parent's sequences are scanned in order for an output to any child (19), or
                // a named-child output (16) aimed at this ambient.
                for (int i=0; i< parent.body.process.size(); i++) {
                    sVec = (Vector)parent.body.process.elementAt(i);
                    if ( sVec.size() <=0 ) continue;
                    
                    Capability sCap = (Capability)sVec.elementAt(0);
                    if ( sCap.capType == 19 || 
                            (sCap.capType==16 && 
                                 cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 &&
                                 cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            // Counts must match and the partner's condition must hold or be
                            // absent.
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
                                // The rule text uses the parent's actual name as the sender.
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
                        // The parent's select branches are tried when the head itself is a select.
                        for (int js=0; js<sCap.block1.process.size(); js++) {
                            Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                            if ( sssVec.size() <=0 ) continue;

                            Capability ssCap = (Capability)sssVec.elementAt(0);

                            if ( ssCap.capType == 19 || 
                                    (ssCap.capType==16 &&
                                        cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                        cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc)) ) { 
                                // The branch is present in the parent's list only during its
                                // condition evaluation.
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
                                    // Both heads go, and the parent continues with the branch
                                    // remainder before its old continuation.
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
                // The parent has nothing fitting: result 2.
                break;

            // Input from any child. Children are scanned in order, and within each child its
            // sequences, for an output to the parent (18) or a named-parent output (15) naming
            // this ambient.
            case 12:
                // input from any child
                Enum.RULE="Child to parent: ";
                for (int i=0;i<body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)body.childAmb.elementAt(i);

                    // Unlike the named form, every child is searched.
                    for (int j=0; j< thatAmb.body.process.size(); j++) {
                        sVec = (Vector)thatAmb.body.process.elementAt(j);
                        if ( sVec.size() <= 0 ) continue;

                        Capability sCap = (Capability)sVec.elementAt(0);
                        // The first fitting output found across all children wins.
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
                                // The rule text names the child that actually sent.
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
                            // A select in a child is searched for a fitting output branch.
                            for (int js=0; js<sCap.block1.process.size(); js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;

                                Capability ssCap = (Capability)sssVec.elementAt(0);

                                if ( ssCap.capType == 18 || 
                                        (ssCap.capType==15 && 
                                            cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                            cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc)) ) { 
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
                                        // After the exchange, the child's select is replaced by
                                        // the remainder of the chosen branch.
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
                // No child can send: result 2.
                break;

            // Input from any sibling. Every other child of the parent is scanned for an output to
            // any sibling (20) or a named-sibling output (17) naming this ambient.
            case 13:
                // input from any sibling
                Enum.RULE="Sibling to sibling: ";
                if ( parent == null ) break;

                for (int i=0;i< parent.body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)parent.body.childAmb.elementAt(i);
                    // Skips this ambient itself among its parent's children.
                    if ( thatAmb==this) continue;

                    for (int j=0; j< thatAmb.body.process.size(); j++) {
                        sVec = (Vector)thatAmb.body.process.elementAt(j);
                        if (sVec.size() <=0 ) continue;

                        Capability sCap = (Capability)sVec.elementAt(0);

                        // The named variant of the output must resolve to this ambient's name
                        // through this input's env.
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
                                // The rule text names the sibling that actually sent.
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
                            // Branches of a sibling's select are tried with the same pattern.
                            for (int js=0; js<sCap.block1.process.size();js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;

                                Capability ssCap = (Capability)sssVec.elementAt(0);

                                if ( ssCap.capType == 20 || 
                                        (ssCap.capType==17 && 
                                            cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                            cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc)) ) { 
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
                                        // Consumes both heads and splices the chosen branch's
                                        // remainder into the sibling's sequence.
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
                // No sibling can send: result 2.
                break;

            // Local input: another sequence of this ambient headed by a local output (21) supplies
            // the values. The exchange stays inside one ambient.
            case 14:
                // local input
                Enum.RULE="Local: ";
                // The scan covers all sequences of this ambient, including pSeq, whose head is 14
                // and so never matches.
                for (int i=0; i< body.process.size(); i++) {
                    sVec = (Vector)body.process.elementAt(i);
                    if (sVec.size() <=0) continue;
                    
                    Capability sCap = (Capability)sVec.elementAt(0);
                    // Only capType 21 fits; counts and the partner's condition are checked as in
                    // the other cases.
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
                                // The rule text names this ambient on both sides, e.g. c
                                // ===(a)===> c.
                                Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+env.lookUp(name);
                                // A local exchange adds one send node and an edge from that node
                                // to itself, labelled with the values.
                                GraphDot.addDistinct(env.lookUp(name),
                                    GraphDot.send+GraphDot.nodeIndex);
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
                        // A local select is searched for a local output branch.
                        for (int js=0; js<sCap.block1.process.size(); js++) {
                            Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                            if (sssVec.size()<=0) continue;

                            Capability ssCap = (Capability)sssVec.elementAt(0);
                            if ( ssCap.capType == 21) { 
                                // The branch sits in this ambient's list only while its condition
                                // is evaluated.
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
                                    // Both heads are consumed, and the select's sequence continues
                                    // with the branch remainder.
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
                // No local partner: result 2.
                break;

            // Output to the named parent. The parent, whose name must match cap.loc, must be
            // waiting with input from any child (12) or input from a named child (9) aimed at this
            // ambient. Values flow into the parent's parameters.
            case 15:
                // output to the named parent
                Enum.RULE="Child to parent: ";
                // The top ambient has no parent to send to.
                if ( parent == null ) break;

                // Leaves the switch when the parent's name or memory value differs from cap.loc.
                if ( parent.env.lookUp(parent.name).compareTo( cap.env.lookUp(cap.loc)) != 0 ||
                        parent.env.lookUpmem(parent.name) != cap.env.lookUpmem(cap.loc) ) break;

                for (int i=0; i< parent.body.process.size(); i++) {
                    sVec = (Vector)parent.body.process.elementAt(i);
                    if (sVec.size() <=0) continue;
                    
                    Capability sCap = (Capability)sVec.elementAt(0);
                    // The partner input's target is compared with this ambient's name as resolved
                    // in this output's env.
                    if ( sCap.capType == 12 ||
                            (sCap.capType==9 && 
                                cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 && 
                                cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            if ( cap.param.size() == sCap.param.size() &&
                                ( sCap.cond==null || sCap.cond.evalExp(ROOT, sCap) )   ) {
                                String b="";
                                // Sender side: the partner's parameters are bound, in sCap's env,
                                // to this ambient's values and memory values, in order.
                                for (int j=0; j<cap.param.size(); j++) {
                                    String ss = cap.env.lookUp((String)cap.param.elementAt(j));
                                    b+=ss;
                                    if (j<cap.param.size()-1) b+=",";
                                    sCap.env.assign((String)sCap.param.elementAt(j), ss, 
                                        cap.env.lookUpmem((String)cap.param.elementAt(j)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                // The rule text reads like c ===(a)===> p, this ambient first.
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
                        // A select in the parent is searched for an input branch that fits.
                        for (int js=0; js<sCap.block1.process.size();js++) {
                            Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                            if (sssVec.size()<=0) continue;
                            Capability ssCap = (Capability)sssVec.elementAt(0);
                            if ( ssCap.capType == 12 ||
                                    (ssCap.capType==9 && 
                                        cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                        cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc)) ) { 
                                parent.body.process.addElement(sssVec);
                                if ( cap.param.size() == ssCap.param.size() && 
                                    ( ssCap.cond==null || ssCap.cond.evalExp(ROOT, ssCap) )   ) {
                                    String b="";
                                    parent.body.process.removeElement(sssVec);
                                    for (int j=0; j<cap.param.size(); j++) {
                                        String ss = cap.env.lookUp((String)cap.param.elementAt(j));
                                        b+=ss;
                                        if (j<cap.param.size()-1) b+=",";
                                        // The branch head's parameters receive the values; the
                                        // select capability itself binds nothing.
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
                                    // The parent continues with the remainder of the chosen input
                                    // branch before its old continuation.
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
                // No waiting input in the parent: result 2.
                break;

            // Output to a named child. Each child matching cap.loc is searched for an input from
            // the parent (11), or a named-parent input (8) aimed at this ambient.
            case 16:
                // output to a named child
                Enum.RULE="Parent to child: ";
                for (int i=0;i<body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)body.childAmb.elementAt(i);
                    // Children whose name text or memory value differ are skipped.
                    if (thatAmb.env.lookUp(thatAmb.name).compareTo( cap.env.lookUp(cap.loc)) != 0 ||
                        thatAmb.env.lookUpmem(thatAmb.name) != cap.env.lookUpmem(cap.loc) ) continue;

                    for (int j=0; j< thatAmb.body.process.size(); j++) {
                        sVec = (Vector)thatAmb.body.process.elementAt(j);
                        if (sVec.size() <=0) continue;
                        
                        Capability sCap = (Capability)sVec.elementAt(0);
                        // The first fitting input found in the child's list order is used.
                        if ( sCap.capType == 11 ||
                                (sCap.capType==8 && 
                                    cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 && 
                                    cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            if ( cap.param.size() == sCap.param.size() &&
                                ( sCap.cond==null || sCap.cond.evalExp(ROOT, sCap) )   ) { 
                                String b="";
                                // Values go into the child's parameters through its own env.
                                for (int jy=0; jy<cap.param.size(); jy++) {
                                    String ss = cap.env.lookUp((String)cap.param.elementAt(jy));
                                    b+=ss;
                                    if (jy<cap.param.size()-1) b+=",";
                                    sCap.env.assign((String)sCap.param.elementAt(jy), ss, 
                                        cap.env.lookUpmem((String)cap.param.elementAt(jy)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                // The rule text reads like p ===(a)===> b, parent first.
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
                            // A select in the child is searched branch by branch.
                            for (int js=0; js<sCap.block1.process.size();js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;
                                Capability ssCap = (Capability)sssVec.elementAt(0);
                                if ( ssCap.capType == 11 ||
                                        ssCap.capType==8 && 
                                            cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 &&
                                            cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc) ) {
                                    // Added only while the branch's condition is evaluated.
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
                                        // The child's select is replaced by the remainder of the
                                        // chosen branch.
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
                // No fitting child: result 2.
                break;

            // Output to a named sibling. The sibling named by cap.loc must wait with input from
            // any sibling (13), or a named-sibling input (10) aimed at this ambient.
            case 17:
                // output to a named sibling
                Enum.RULE="Sibling to sibling: ";
                // Without a parent there are no siblings.
                if ( parent == null ) break;

                for (int i=0;i< parent.body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)parent.body.childAmb.elementAt(i);

                    // Skips this ambient itself among the parent's children.
                    if (thatAmb==this) continue;  
                    if (thatAmb.env.lookUp(thatAmb.name).compareTo( cap.env.lookUp(cap.loc)) != 0 ||
                            thatAmb.env.lookUpmem(thatAmb.name) != cap.env.lookUpmem(cap.loc)) continue;

                    for (int j=0; j< thatAmb.body.process.size(); j++) {
                        sVec = (Vector)thatAmb.body.process.elementAt(j);
                        if (sVec.size() <=0) continue;

                        Capability sCap = (Capability)sVec.elementAt(0);

                        // The sibling's named input must target this ambient's name as resolved in
                        // this output's env.
                        if ( sCap.capType == 13 ||
                                (sCap.capType==10 && 
                                    cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 &&
                                    cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            if ( cap.param.size() == sCap.param.size() && 
                                ( sCap.cond==null || sCap.cond.evalExp(ROOT, sCap) )   ) {
                                String b="";
                                // The sibling's parameters receive this ambient's values in order.
                                for (int jy=0; jy<cap.param.size(); jy++) {
                                    String ss = cap.env.lookUp((String)cap.param.elementAt(jy));
                                    b+=ss;
                                    if (jy<cap.param.size()-1) b+=",";
                                    sCap.env.assign((String)sCap.param.elementAt(jy), ss, 
                                        cap.env.lookUpmem((String)cap.param.elementAt(jy)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                // The rule text reads like c ===(a)===> s.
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
                            // A select in the sibling is searched for a fitting input branch.
                            for (int js=0; js<sCap.block1.process.size();js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;
                                Capability ssCap = (Capability)sssVec.elementAt(0);
                                if ( ssCap.capType == 13 ||
                                        ssCap.capType==10 && 
                                            cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                            cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc) ) { 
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
                                        // Both heads are consumed, and the sibling continues with
                                        // the branch remainder.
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
                // No sibling input fits: result 2.
                break;

            // Output to the parent without naming it: same partner rules as the named form, minus
            // the name check on the parent.
            case 18:
                // output to the parent
                Enum.RULE = "Child to parent: ";
                // The top ambient skips the whole search and the result is 2.
                if (parent != null) {
                    for (int i=0; i< parent.body.process.size(); i++) {
                        sVec = (Vector)parent.body.process.elementAt(i);
                        if (sVec.size() <=0) continue;
                        
                        Capability sCap = (Capability)sVec.elementAt(0);
                        // The parent must wait with input from any child (12), or a named-child
                        // input (9) naming this ambient.
                        if ( sCap.capType == 12 ||
                                (sCap.capType==9 && 
                                    cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 && 
                                    cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            if ( cap.param.size() == sCap.param.size() && 
                                ( sCap.cond==null || sCap.cond.evalExp(ROOT, sCap) )   ) {
                                String b="";
                                // The parent's parameters are bound from this ambient's values,
                                // position by position.
                                for (int j=0; j<cap.param.size(); j++) {
                                    String ss = cap.env.lookUp((String)cap.param.elementAt(j));
                                    b+=ss;
                                    if (j<cap.param.size()-1) b+=",";
                                    sCap.env.assign((String)sCap.param.elementAt(j), ss, 
                                        cap.env.lookUpmem((String)cap.param.elementAt(j)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                // The rule text uses the parent's actual name as the receiver.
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
                            // Input branches inside a parent select are tried as well.
                            for (int js=0; js<sCap.block1.process.size(); js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;

                                Capability ssCap = (Capability)sssVec.elementAt(0);
                                if ( ssCap.capType == 12 ||
                                        (ssCap.capType==9 && 
                                            cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                            cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc)) ) { 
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
                                        // Consumes both heads and splices the branch remainder
                                        // into the parent's sequence.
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
                // No parent input fits: result 2.
                break;

            // Output to any child. Children are scanned in order for an input from the parent
            // (11), or a named-parent input (8) naming this ambient; the first fit receives the
            // values.
            case 19:
                // output to any child
                Enum.RULE = "Parent to child: ";
                // Every child is searched, with no name filter.
                for (int i=0;i<body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)body.childAmb.elementAt(i);

                    for (int j=0; j< thatAmb.body.process.size(); j++) {
                        sVec = (Vector)thatAmb.body.process.elementAt(j);
                        if (sVec.size() <=0) continue;
                        
                        Capability sCap = (Capability)sVec.elementAt(0);
                        // Counts and the partner's condition are checked next.
                        if ( sCap.capType == 11 ||
                                (sCap.capType==8 && 
                                    cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 && 
                                    cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            if ( cap.param.size() == sCap.param.size() && 
                                ( sCap.cond==null || sCap.cond.evalExp(ROOT, sCap) )   ) {
                                String b="";
                                // Values flow into the chosen child's parameters.
                                for (int jy=0; jy<cap.param.size(); jy++) {
                                    String ss = cap.env.lookUp((String)cap.param.elementAt(jy));
                                    b+=ss;
                                    if (jy<cap.param.size()-1) b+=",";
                                    sCap.env.assign((String)sCap.param.elementAt(jy), ss, 
                                        cap.env.lookUpmem((String)cap.param.elementAt(jy)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                // The rule text names the child that actually received.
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
                            // Select branches in a child are tried too.
                            for (int js=0; js<sCap.block1.process.size(); js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;

                                Capability ssCap = (Capability)sssVec.elementAt(0);
                                if ( ssCap.capType == 11 ||
                                        (ssCap.capType==8 && 
                                            cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                            cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc)) ) { 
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
                                        // The child's select is replaced by the remainder of the
                                        // chosen branch.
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
                // No child can receive: result 2.
                break;

            // Output to any sibling. Every other child of the parent is scanned for an input from
            // any sibling (13), or a named-sibling input (10) naming this ambient.
            case 20:
                // output to any sibling
                Enum.RULE="Sibling to sibling: ";
                // Without a parent there are no siblings.
                if ( parent == null ) break;

                for (int i=0;i< parent.body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)parent.body.childAmb.elementAt(i);

                    // An ambient never sends to itself here.
                    if ( thatAmb==this) continue;  
                    for (int j=0; j< thatAmb.body.process.size(); j++) {
                        sVec = (Vector)thatAmb.body.process.elementAt(j);
                        if (sVec.size() <=0) continue;

                        Capability sCap = (Capability)sVec.elementAt(0);

                        // The first fitting input wins.
                        if ( sCap.capType == 13 ||
                                (sCap.capType==10 && 
                                    cap.env.lookUp(name).compareTo(sCap.env.lookUp(sCap.loc)) == 0 &&
                                    cap.env.lookUpmem(name) == sCap.env.lookUpmem(sCap.loc)) ) { 
                            if ( cap.param.size() == sCap.param.size() && 
                                ( sCap.cond==null || sCap.cond.evalExp(ROOT, sCap) )   ) { 
                                String b="";
                                // The sibling's parameters receive the values through its env.
                                for (int jy=0; jy<cap.param.size(); jy++) {
                                    String ss = cap.env.lookUp((String)cap.param.elementAt(jy));
                                    b+=ss;
                                    if (jy<cap.param.size()-1) b+=",";
                                    sCap.env.assign((String)sCap.param.elementAt(jy), ss, 
                                        cap.env.lookUpmem((String)cap.param.elementAt(jy)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                // The rule text names the sibling that actually received.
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
                            // Select branches in siblings are searched in the same way.
                            for (int js=0; js<sCap.block1.process.size();js++) {
                                Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                                if (sssVec.size()<=0) continue;
                                Capability ssCap = (Capability)sssVec.elementAt(0);
                                if ( ssCap.capType == 13 ||
                                        ssCap.capType==10 && 
                                            cap.env.lookUp(name).compareTo(ssCap.env.lookUp(ssCap.loc)) == 0 && 
                                            cap.env.lookUpmem(name) == ssCap.env.lookUpmem(ssCap.loc) ) { 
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
                                        // Both heads are consumed, and the sibling's select gives
                                        // way to the branch remainder.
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
                // No sibling can receive: result 2.
                break;

            // Local output: another sequence of this ambient headed by a local input (14) receives
            // the values.
            case 21:
                // local output
                Enum.RULE="Local: ";
                // pSeq itself is scanned as well but cannot match, because its head is 21.
                for (int i=0; i< body.process.size(); i++) {
                    sVec = (Vector)body.process.elementAt(i);
                    if ( sVec.size() <= 0) continue;
                    
                    Capability sCap = (Capability)sVec.elementAt(0);
                    // Only capType 14 fits here.
                    if ( sCap.capType == 14) { 
                            if ( cap.param.size() == sCap.param.size() &&
                                ( sCap.cond==null || sCap.cond.evalExp(ROOT, sCap) )   ) {
                                String b="";
                                // The local input's parameters are bound from this output's
                                // values.
                                for (int j=0; j<cap.param.size(); j++) {
                                    String ss = cap.env.lookUp((String)cap.param.elementAt(j));
                                    b+=ss;
                                    if (j<cap.param.size()-1) b+=",";
                                    sCap.env.assign((String)sCap.param.elementAt(j), ss, 
                                        cap.env.lookUpmem((String)cap.param.elementAt(j)));
                                }
                                if (cap.locked != null) cap.locked.val = false;
                                if (sCap.locked != null) sCap.locked.val = false;
                                // The rule text names this ambient on both sides.
                                Enum.RULE += env.lookUp(name)+" ===("+b+")===> "+env.lookUp(name);
                                GraphDot.addDistinct(env.lookUp(name),
                                    GraphDot.send+GraphDot.nodeIndex);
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
                        // A local select is searched for an input branch.
                        for (int js=0; js<sCap.block1.process.size(); js++) {
                            Vector sssVec= (Vector) sCap.block1.process.elementAt(js);
                            if (sssVec.size()<=0) continue;

                            Capability ssCap = (Capability)sssVec.elementAt(0);
                            if ( ssCap.capType == 14) { 
                                // The branch is present in this ambient's list only while its
                                // condition is evaluated.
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
                                    // Both heads are consumed, and the select's sequence continues
                                    // with the branch remainder.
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
                // No local input fits: result 2.
                break;

            // Replication. It stays at the head of pSeq, and each firing adds one copy of block1
            // to the body.
            case 22:
                // replication: runs only while the previous copy is not locked
                if ( cap.locked.val == true ) break;
                
                // The copy is built for this ambient with the replication's env; block1 stays
                // intact for later copies.
                Body newbody = cap.block1.copy(this, cap.env);

                // Label newbody
                if (cap.labelName != null) {
                    // Every component of the copy carries the replication's label, so a kill of
                    // that label removes the copies too.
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

                // A new Lock set to true is stored in the replication and handed to the copy
                // through setLock. This case and execCongruence keep the replication waiting until
                // a capability holding that Lock fires and sets val to false.
                cap.locked = new Lock(true);
                newbody.setLock(cap.locked);
                // The copy joins this body as further parallel components.
                body.merge(newbody);
                body.cleanUp();
           
                // Counted and printed as a step only when displayCong is on.
                if ( displayCong ) { 
                    System.out.print(lineNb+". <--->  {replication}\n");
                    lineNb++;
                    if (displayCode) ROOT.display(0);
                }
                return 1;

            // Unfolds a wrapper: its block's components, labelled when needed, join this body and
            // the wrapper is removed. Nothing is printed and 1 is returned.
            case 25:
                // ambient -> P 
                if (cap.labelName != null) {
                    // The label is copied to each component before the merge.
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
                // Merging before removing the head places the block's sequences in this ambient,
                // while pSeq continues with whatever followed the wrapper.
                body.merge(cap.block1);
                pSeq.remove(0);
                body.cleanUp();
                return 1;

            // Deletes a child that matches by name and memory value and has an empty body.
            case 26:
                // delete an empty child ambient
                Enum.RULE="delete ambient ";
                // The first fitting child is removed.
                for (int i=0;i<body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)body.childAmb.elementAt(i);

                    // A child with any sequence, child or abstraction left is not deleted.
                    if (thatAmb.env.lookUp(thatAmb.name).compareTo( cap.env.lookUp(cap.name)) != 0 ||
                            thatAmb.body.process.size() != 0 || thatAmb.body.childAmb.size() != 0 || 
                            thatAmb.body.abs.size() != 0 ||
                            thatAmb.env.lookUpmem(thatAmb.name) != cap.env.lookUpmem(cap.name)) continue;

                    // The rule text reads like delete ambient "b" in ambient "a".
                    Enum.RULE +="\""+cap.env.lookUp(thatAmb.name)+"\" in ambient \""+env.lookUp(name)+"\"";
                    // remove(i) drops exactly the matched child, and the method returns right
                    // after, so shifted indices are never used.
                    body.childAmb.remove(i);
                    if (cap.locked != null) cap.locked.val = false;
                    pSeq.remove(0);
                    body.cleanUp();
                    if (cap.labelName != null && pSeq.size()>0) 
                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                    return 0;
                }
                // No empty child of that name: result 2.
                break;

            // Moves this ambient, with its whole subtree, into a sibling named by cap.name.
            case 27:
                // move into a sibling
                Enum.RULE=" moves into ambient ";
                // The top ambient has no siblings to enter.
                if ( parent == null ) break;

                for (int i=0;i< parent.body.childAmb.size();i++) {
                    Ambient thatAmb = (Ambient)parent.body.childAmb.elementAt(i);

                    // An ambient cannot enter itself.
                    if ( thatAmb==this) continue;

                    // The target must match on both name text and memory value.
                    if (thatAmb.env.lookUp(thatAmb.name).compareTo( cap.env.lookUp(cap.name)) != 0 ||
                            thatAmb.env.lookUpmem(thatAmb.name) != cap.env.lookUpmem(cap.name)) continue;

                    // The rule text reads like ambient "a" moves into ambient "b"; the stored
                    // prefix already carries the spaces.
                    Enum.RULE = "ambient \""+env.lookUp(name)+"\"" + Enum.RULE +"\""+
                            thatAmb.env.lookUp(thatAmb.name)+"\"";
                    // display the move if this is displayed by GraphDot
                    if (GraphDot.placeGraph) {
                        // Adds a box node labelled with the old and new containers, e.g. p --> b,
                        // under this ambient's name.
                        GraphDot.addDistinct(env.lookUp(name),
                                GraphDot.send+GraphDot.nodeIndex+"[shape=box, label= \""+
                                parent.env.lookUp(parent.name)+" --> "+
                                thatAmb.env.lookUp(thatAmb.name) +"\"]");
                        GraphDot.nodeIndex++;
                    }
                    // The ambient leaves the old parent's list, joins the sibling's list, and then
                    // updates its parent link. Its children hang off this object, so the subtree
                    // moves with it.
                    parent.body.childAmb.remove(this);
                    thatAmb.body.childAmb.addElement(this);
                    parent = thatAmb;
                    if (cap.locked != null) cap.locked.val = false;
                    pSeq.remove(0);
                    body.cleanUp();
                    if (cap.labelName != null && pSeq.size()>0) 
                        ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                    // 0 lets exec print the move.
                    return 0;
                }
                // No sibling of that name: result 2.
                break;

            // Moves this ambient out of its parent into the grandparent, alongside the old parent.
            case 28:
                // move out of the parent
                Enum.RULE="moves out of ambient";

                // ROOT and the ambients directly inside it cannot move out
                if ( parent==null || parent.parent==null) break;

                // The rule text reads like ambient "a" moves out of ambient "p".
                Enum.RULE="ambient \""+env.lookUp(name)+"\" "+Enum.RULE+" \""+
                        parent.env.lookUp(parent.name)+"\"";
                // display the move if this is displayed by GraphDot
                if (GraphDot.placeGraph) {
                    // The box node shows the move from the parent to the grandparent, e.g. p -->
                    // g.
                    GraphDot.addDistinct(env.lookUp(name),
                            GraphDot.send+GraphDot.nodeIndex+"[shape=box, label=\""+
                            parent.env.lookUp(parent.name)+" --> "+
                            parent.parent.env.lookUp(parent.parent.name)+"\"]");
                    GraphDot.nodeIndex++;
                }

                // This ambient leaves the parent's children and joins the grandparent's children,
                // and then its parent link moves up one level.
                parent.body.childAmb.remove(this);
                parent.parent.body.childAmb.addElement(this);
                parent = parent.parent;
                if (cap.locked != null) cap.locked.val = false;
                pSeq.remove(0);
                body.cleanUp();
                if (cap.labelName != null && pSeq.size()>0) 
                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                // 0 lets exec print the move.
                return 0;

            // Kills every sequence, child ambient and abstraction in this ambient whose label
            // resolves to the text of cap.name. Succeeds only if at least one item was removed.
            case 44:
                // kill everything carrying the given label
                int killed=0;
                Enum.RULE="kill all processes labelled ";
                // Only the head of each sequence is inspected, which is why every step passes its
                // label on to the next head.
                for ( int i=0;  i < body.process.size(); i++) {
                    sVec = (Vector)body.process.elementAt(i);
                    if (sVec.size()==0) continue;
                    Capability sCap = (Capability)sVec.elementAt(0);
                    if ( sCap.labelName != null && 
                        sCap.env.lookUp(sCap.labelName).compareTo(cap.env.lookUp(cap.name))==0) {
                        // removeAllElements empties the sequence in place instead of removing it
                        // from body.process, so the loop index stays valid and emptied sequences
                        // remain in the list.
                        sVec.removeAllElements();
                        killed = 1;
                    }
                }
                // Children and abstractions are removed by index, and j advances only when nothing
                // was removed, so neighbouring labelled entries are all caught.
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

                // When anything was removed, the kill is consumed and the rule text names the
                // label and this ambient.
                if (killed != 0) { // something with this label has been removed
                    Enum.RULE += "\""+cap.env.lookUp(cap.name)+"\" in ambient \""+env.lookUp(name)+"\"";
                    if (cap.locked != null) cap.locked.val = false;
                    pSeq.remove(0);
                    body.cleanUp();
                    if (cap.labelName != null && pSeq.size()>0) 
                            ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                    return 0;
                }
                // Nothing carried the label: result 2.
                break;

            // Let: each binding is evaluated and assigned, then the block is merged into the body.
            case 52:
                // evaluate each binding and assign it
                String b="";
                // cap.param holds EntryLET items here, not names, and a null list binds nothing.
                if (cap.param!=null) 
                for (int j=0; j<cap.param.size(); j++) {
                    EntryLET entry = (EntryLET)cap.param.elementAt(j);
                    // calExp turns the expression into text, and that text is assigned to the
                    // binding's name.
                    String va = entry.exp.calExp();
                    b+=entry.name+" = "+va;
                    // The memory value is looked up with the computed value used as a name. b
                    // collects text like x = 3, y = 4.
                    cap.env.assign(entry.name, va, cap.env.lookUpmem(va));
                    if (j<cap.param.size()-1) b+=", ";
                }
                // Clears the lock as other firing steps do.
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
                // The block joins this body after the bindings are made, so its components read
                // the new values through the shared env.
                body.merge(cap.block1);
                pSeq.remove(0);
                body.cleanUp();

                if (cap.labelName != null && pSeq.size()>0) {
                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                }
                // Printed and counted only when displayCong is on.
                if ( displayCong ) { 
                    System.out.print(lineNb+". <--->  {let : "+b+"}\n");
                    lineNb++;
                    if (displayCode) ROOT.display(0);
                }
                return 1;

            // Timer whose remaining ticks are kept as text in cap.name. Each visit either advances
            // the do part (first sequence of block1) by one step or counts down one tick, and at 1
            // or below it runs block2.
            case 43:
                // `within' timer: cap.name holds the remaining ticks
                int t;

                // On the first visit, if cap.name is bound in env, its value is read once and
                // written over cap.name, so later visits parse the ticks directly from cap.name.
                if ( cap.env.existsName(cap.name) && 
                        cap.firstTime == true) {
                            cap.firstTime = false;
                            String s = cap.env.lookUp(cap.name);
                            try {
                                // A value that is not a number gives 0, so the timer expires on
                                // this visit.
                                t = Integer.parseInt(s);
                                cap.name = new String(s);
                            }
                            catch (java.lang.NumberFormatException e) {
                                t = 0;
                            }
                } else {
                    try {
                        // Later visits, or a name not bound in env, parse cap.name itself.
                        t = Integer.parseInt(cap.name);
                    }
                    catch (java.lang.NumberFormatException e) {
                        t = 0;
                    }
                }
    
                // Worked example: with a bound value of 3, the first visit sees t 3. If the do
                // part never progresses, cap.name becomes 2 and then 1, and the third visit times
                // out, so the do part gets two tries.
                if (t <= 1) { // time is up: run the timeout block
                    Enum.RULE="time out";
                    if (cap.locked != null ) cap.locked.val = false;
                    // The timer is removed, and block2 is merged into the body, where it runs
                    // beside the rest of pSeq.
                    pSeq.removeElementAt(0); // be sure to remove this capability
                            // Label cap.block2;
                    if (cap.labelName != null) {
                        // The label reaches every component of the timeout block.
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
                    // Only the first sequence of block1 is driven. The other sequences of the do
                    // block are not used here.
                    if (cap.block1.process.size() > 0) {
                        // transition1 is called recursively on this sequence within this ambient,
                        // so the do part fires under the same rules as any other sequence.
                        sVec = (Vector)cap.block1.process.elementAt(0); // get the process sequence.

                            // Label the first capability with the label
                        if ( cap.labelName != null && sVec.size()>0 
                                && cap.firstTime == true ) { 
                            ((Capability)sVec.elementAt(0)).labelName = cap.labelName;
                        }

                        // try a transition of the `do' part
                        if (transition1(sVec) <2) {
                            // Progress (0 or 1): the timer is replaced by what remains of the do
                            // sequence, so after one step of [a, b] the caller holds [b, rest] and
                            // the countdown is dropped.
                            if ( cap.locked != null ) cap.locked.val = false;
                            pSeq.removeElementAt(0); // take off this timer capability. (replaced with work part.)
                            // Inserting from the last index at position 0 keeps the remaining
                            // elements in their order.
                            for (int k=sVec.size()-1; k>=0; k--) { // k->0 because add(0,...)
                                pSeq.add(0,sVec.remove(k));
                            }
                            if (cap.labelName != null && pSeq.size()>0) {
			                    ((Capability)pSeq.elementAt(0)).labelName=cap.labelName;
                            }
                            return 0;
                        } else { // count down one tick
                            // No progress: one tick is used and stored back as text. exec still
                            // prints a step with the rule clock tick.
                            t--;
                            cap.name = String.valueOf(t); 
                            Enum.RULE="clock tick";
                            return 0;
                        }
                    } else {
                        // An empty do part drops the timer without running block2.
                        pSeq.removeElementAt(0); // empty `do' part: drop the timer
                        Enum.RULE="the `do' part of `within' is empty!"; 
                        return 0;
                    }
                }

            // Skip: the head is removed with no other effect, and 0 lets exec print skip.
            case 78:
                Enum.RULE="skip";
                if (cap.locked != null) cap.locked.val = false;
                pSeq.remove(0);
                body.cleanUp();
                if (cap.labelName != null && pSeq.size()>0) 
                    ((Capability)pSeq.elementAt(0)).labelName = cap.labelName;
                return 0;

            // Unknown capability types, including 42 when find fails, end with result 2.
            default: 
                break;
        }
        // no transition matches this capability. return 2.
        return 2;
    }
}
