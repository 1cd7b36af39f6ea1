/*
 * java -jar cca.jar [-d] [-c] [-r] [-n N] [-g] [-m] [-spin] program.cca
 * Runs the program and prints its trace, or translates it to Promela (-spin).
 */
class Main {
	public static void main(String[] args) {
		String file = null;
		boolean graph = false, spin = false;
		try {
			for(int i=0; i<args.length; i++) {
				// Options may come in any order; the only argument that is not an option is the
				// program file.
				switch(args[i]) {
					case "-d": Ambient.displayCode = true; break;
					case "-c": Ambient.displayCong = true; break;
					case "-r": Ambient.interleaving = false; break;
					// A missing or non-numeric value after -n is caught below and gives the usage
					// message.
					case "-n": Ambient.length = Integer.parseInt(args[++i]); break;
					case "-g": graph = true; break;
					case "-m": GraphDot.placeGraph = true; break;
					case "-spin": spin = true; break;
					default:
						// An unknown option or a second file name is a usage error.
						if(args[i].startsWith("-") || file != null)
							throw new IllegalArgumentException();
						file = args[i];
				}
			}
			if(file == null)
				throw new IllegalArgumentException();
		} catch (RuntimeException e) {
			System.out.println("usage: java -jar cca.jar [-d] [-c] [-r] [-n N] [-g] [-m] [-spin] program.cca");
			System.exit(1);
		}
		Parser.parse(file);
		// With -spin the Promela translation is printed and the program is not run, so -d and -g
		// have no effect.
		if(spin) {
			Ambient.ROOT.genCode();
			return;
		}
		if(Ambient.displayCode)
			Ambient.ROOT.display(0);
		Ambient.ROOT.exec();
		// The graph is written only after exec() returns.
		if(graph)
			GraphDot.write();
	}
}
