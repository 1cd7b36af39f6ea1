/*
 * Runs the hello example with -g and -m in a fresh folder and compares the ccaSPIN.dot file it
 * writes, text for text, with the expected graph: one cluster per ambient holding its send and
 * receive nodes, plus one labelled edge per message.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* The communication graph of a run (-g), with the moves (-m) */
class GraphTest {
	@TempDir
	Path dir;

	@Test
	void writesClustersNodesAndEdges() throws Exception {
		// Nodes are numbered from 0, so trace step 4 (client sends welcome to server) becomes the
		// edge send3 -> recv3. Under -m, step 2 is a box labelled with the move.
		Cca r = Cca.run(dir, Files.readString(Path.of("examples", "hello.cca")), "-g", "-m");
		assertEquals(0, r.status);
		assertEquals("digraph cca {\n"
			+ "   subgraph cluster_0 {\n"
			+ "      label=\"client\";\n"
			+ "      send0;\n"
			+ "      recv1;\n"
			+ "      send2[shape=box, label= \"root --> server\"];\n"
			+ "      send3;\n"
			+ "   }\n"
			+ "   subgraph cluster_1 {\n"
			+ "      label=\"server\";\n"
			+ "      recv0;\n"
			+ "      send1;\n"
			+ "      recv3;\n"
			+ "   }\n"
			+ "   send0 -> recv0[label=\"hello\"];\n"
			+ "   send1 -> recv1[label=\"welcome\"];\n"
			+ "   send3 -> recv3[label=\"welcome\"];\n"
			+ "}\n", Files.readString(dir.resolve("ccaSPIN.dot")));
	}
}
