import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Random;
import java.util.Vector;

class Ambient {
	String name;										//ambient's name
	String labelName;									//name of the corresponding node in the graph
	Body body;											//body of the ambient
	Env env;											//initial environnment of the ambient
	Lock locked;										//lock state of the ambient
	String procId;										//id of the corresponding process
	/**
	 * The static fields are shared by all ambients and are not reset between generations, so
	 * serial numbers keep growing across runs in one JVM.
	 */
	static int lineNb = 1;								//Line nb in the source program
	static Vector definition;							//list of definition in the source program
	static Vector <String> globalNames = new Vector<String>();				//list of global names in the source program
	static Ambient ROOT;								//main body of the ambient
	static int nb_arg = 0;								//nb of arg used by definitions
	static String fileName = "ccaSPIN.h";				//file where generated promela codes are written
	static String graphName = "ccaSPIN.dot";			//file where generated graph codes are written
	static Vector procList;								//list of process generated from the source program
	static int length = 2147483640;						//size of the arguments channel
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
	Ambient parent;										//parent ambient
	static boolean displayCong = false;
	static boolean displayCode = false;
	static boolean interleaving = true;
	static Random selectProc = new Random();
	
	Ambient(){}									//constructor
	Ambient(String s) {
		name = s;
		// procId is unique per ambient built with this constructor because serialAmb grows on each
		// call. The no-arg constructor leaves procId unset and does not advance the counter.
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
		// b must be fully set before its body is copied, since the body copy receives b as its
		// owner.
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
			String s1 = (String)globalNames.elementAt(i);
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
			ecritFile = new PrintWriter(fileName);
			
			// Every generated inline names _x0 explicitly and its loops start at 1, so at least
			// one int payload field must exist for the channel types and the inline signatures to
			// agree. This also changes the static nb_arg for later callers.
			if (nb_arg == 0)
				nb_arg = 1;
			// String concatenation appends the digit 5 to the count as text rather than adding it,
			// so 3 global names give MAX_AMB 35 and 12 give 125.
			ecritFile.println("#define MAX_AMB " + globalNames.size()+"5");
			ecritFile.println("#define root 0");
			ecritFile.println("#define UNDEF 255  //undefined value");
			
			
			
			ecritFile.println("typedef ambient {");
			s = "";
			// Both channels are rendezvous ([0]), so a send blocks until a receiver whose pattern
			// matches is ready.
			s += "   chan down = [0] of { byte, byte, bool, byte";
			// A message is src, dest, flag and nb_param followed by nb_arg ints. With nb_arg 3 the
			// type is { byte, byte, bool, byte, int, int, int }, matching _x0, _x1 and _x2 in the
			// inlines below.
			for(int i=0;i<nb_arg;i++) {
				s += ", int";
			}
			s += "};//{src, dest, flag (0:avec location, 1: sans location), msg}";
			ecritFile.println(s);
			
			s = "";
			s += "   chan link = [0] of { byte, byte, bool, byte";
			for(int i=0;i<nb_arg;i++) {
				s += ", int";
			}
			s += "};";
			ecritFile.println(s);
			ecritFile.println("   byte parent, children = UNDEF, nbc;"); 
			ecritFile.println("   byte lsibling, rsibling;");
			ecritFile.println("}");
			ecritFile.println("ambient contextMem[MAX_AMB]; // contextMem[n]= local memory of the ambient named n");
			ecritFile.println("byte Amb_id; // the ambient unique id");
			ecritFile.println("#define _prt(n) contextMem[n].parent //parent of n");
			ecritFile.println("#define _nbc(n) contextMem[n].nbc  //number of children of n");
			ecritFile.println("#define _nba Amb_id  //number of ambients in the system");
			ecritFile.println("inline freeMyself(_loc1, _loc2, _my_id) {");
			ecritFile.println("   atomic {");
			// In Promela a bare condition blocks until it holds, so removal waits until every
			// index it touches is below MAX_AMB.
			ecritFile.println("      (_my_id < MAX_AMB && contextMem[_my_id].parent < MAX_AMB && contextMem[_my_id].lsibling < MAX_AMB && contextMem[_my_id].rsibling < MAX_AMB);");
			ecritFile.println("      if");
			//si l'ambient à au moins un voisins
			ecritFile.println("      :: (contextMem[contextMem[_my_id].parent].nbc > 1) -> _loc1 = contextMem[_my_id].lsibling;"); //voisin gauche
			ecritFile.println("         _loc2 = contextMem[_my_id].rsibling;"); //voisin droit
			ecritFile.println("         contextMem[_loc1].rsibling = _loc2;"); //voisin de droite
			ecritFile.println("         contextMem[_loc2].lsibling = _loc1;");
			ecritFile.println("         contextMem[contextMem[_my_id].parent].nbc--;"); //retirer l'ambient comme enfant du parent
			//si l'ambient n'a pas de voisins
			ecritFile.println("      :: (contextMem[contextMem[_my_id].parent].nbc == 1) -> contextMem[contextMem[_my_id].parent].children = UNDEF;"); //le premier enfant est indefini
			ecritFile.println("         contextMem[contextMem[_my_id].parent].nbc = 0;"); // la ppte nbc est ramenee a zero
			ecritFile.println("      fi");
			ecritFile.println("   }");
			ecritFile.println("}");
			
			ecritFile.println("inline moveTo(_x, _my_id) {");
			ecritFile.println("   atomic {");
			ecritFile.println("      (_x < MAX_AMB) && (_my_id < MAX_AMB);");
			ecritFile.println("      if");
			// An empty destination makes the mover a one-element ring pointing at itself.
			ecritFile.println("      :: (contextMem[_x].children == UNDEF) ->"); // si l'ambient de destination n'a pas d'enfants
			ecritFile.println("         contextMem[_my_id].lsibling = _my_id;");
			ecritFile.println("         contextMem[_my_id].rsibling = _my_id;");
			ecritFile.println("         contextMem[_x].children = _my_id;"); // mise à jour du premier enfant
			ecritFile.println("         contextMem[_my_id].parent = _x;");
			ecritFile.println("         contextMem[_x].nbc = 1;");
			// A single child is its own left sibling in the ring, which is how this branch tells
			// one child from several.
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
			// The newcomer is spliced in just left of the current first child, at the ring's tail,
			// and then becomes the first child.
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
			
			ecritFile.println("inline initAmb(_parent, _myName, _my_id) {");
			ecritFile.println("   atomic {");
			// The ambient's id is its name value, so names must be distinct and below MAX_AMB for
			// contextMem indexing.
			ecritFile.println("      _my_id = _myName;");
			ecritFile.println("      contextMem[_my_id].children = UNDEF;");
			ecritFile.println("      contextMem[_my_id].lsibling = _my_id;"); // le fr^re gauche est l'id de l'ambiant
			ecritFile.println("      contextMem[_my_id].rsibling = _my_id;"); // le fr^re droit est l'id de l'ambiant
			ecritFile.println("      contextMem[_my_id].nbc = 0;"); // le nombre d'enfants est initialise a zero
			ecritFile.println("      if");
			// Only an ambient created with parent UNDEF, such as the root, stays outside any
			// parent's child ring.
			ecritFile.println("      :: _parent == UNDEF -> contextMem[_my_id].parent = UNDEF;");
			ecritFile.println("      :: else ->  moveTo(_parent, _my_id);");
			ecritFile.println("      fi;");
			ecritFile.println("   }");
			ecritFile.println("}");
			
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
			
			s = "";
			s += "inline localRecv(_nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," +" _x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			// eval(_nb_param) makes the receive match only a message whose count equals the given
			// value; messages of any other count are not taken.
			s += "   loc_chan?eval(_nb_param), _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," +" _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			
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
			s += "inline recvUpLoc(_src, _my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += ", " +"_x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			// Matching dest against eval(_my_id) with flag 0 accepts only a message addressed to
			// this ambient. The 1-suffixed variants leave dest as a wildcard.
			s += "   contextMem[contextMem[_my_id].parent].down?_src, eval(_my_id), 0, eval(_nb_param), _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			//------------------------------------------
			s = "";
			s += "inline recvUpLoc1(_src, _my_id, _nb_param, _x0";
			for(int i=1;i<nb_arg;i++) {
				s += ", " +"_x" + i;
			}
			s += ") {";
			ecritFile.println(s);
			
			s = "";
			s += "   contextMem[contextMem[_my_id].parent].down?_src, _, 0, eval(_nb_param), _x0";
			for(int i=1;i<nb_arg;i++) {
				s += "," + " _x" + i;
			}
			s += ";";
			ecritFile.println(s);
			ecritFile.println("}");
			//recevoir down d'un locus précis ou pas
			s = "";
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
		} catch (FileNotFoundException e) {}
			
	}
	
}
