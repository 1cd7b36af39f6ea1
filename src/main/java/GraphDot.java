/*
 * Collects nodes per ambient and edges in static lists during a run. write() then prints them as a
 * dot digraph, one cluster subgraph per ambient name followed by all edges, into the file
 * Ambient.graphName.
 */
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Vector;

/* The Graphviz graph of the communications (and moves) of a run, written to Ambient.graphName */
class GraphDot {
	static String send = "send";						//prefix of the sending nodes
	static String recv = "recv";						//prefix of the receiving nodes
	static int nodeIndex = 0;
	static Vector graphEdges = new Vector();
	static boolean placeGraph = false;					//show the moves too
	static Vector ambNames = new Vector();				//one cluster per ambient name
	static Vector ambNodes = new Vector();				//its nodes

	/* adds the node to the cluster of the ambient, once */
	static void addDistinct(String ambName, String node) {
		// Entry i of ambNames goes with list i of ambNodes; both are appended together so the
		// indexes stay aligned.
		int i = ambNames.indexOf(ambName);
		if(i < 0) {
			ambNames.addElement(ambName);
			ambNodes.addElement(new Vector());
			i = ambNames.size() - 1;
		}
		Vector nodes = (Vector)ambNodes.elementAt(i);
		if(!nodes.contains(node))
			nodes.addElement(node);
	}

	static void write() {
		try {
			PrintWriter out = new PrintWriter(Ambient.graphName);
			out.println("digraph cca {");
			for(int i=0; i<ambNames.size(); i++) {
				out.println("   subgraph cluster_" + i + " {");
				out.println("      label=\"" + ambNames.elementAt(i) + "\";");
				Vector nodes = (Vector)ambNodes.elementAt(i);
				for(int j=0; j<nodes.size(); j++)
					out.println("      " + nodes.elementAt(j) + ";");
				out.println("   }");
			}
			for(int i=0; i<graphEdges.size(); i++)
				out.println("   " + graphEdges.elementAt(i) + ";");
			out.println("}");
			out.close();
		} catch (FileNotFoundException e) {
			// A file that cannot be opened only prints a message, and the run still ends normally.
			System.out.println("ERROR: cannot write " + Ambient.graphName);
		}
	}
}
