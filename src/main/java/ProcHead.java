/*
 * Plain holder whose two fields are set once by the constructor.
 */
import java.util.Vector;

/* A sequence that can reduce now, with the ambient it runs in */
class ProcHead {
	Ambient amb;
	Vector process;

	ProcHead(Ambient amb, Vector process) {
		this.amb = amb;
		this.process = process;
	}
}
