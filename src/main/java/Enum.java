/**
 * Holds the text of the last rule applied and builds indentation of three spaces per level.
 */
class Enum {
	static String RULE = "";							//text of the last rule applied

	/* indentation of the given level */
	static String space(int n) {
		String s = "";
		for(int i=0; i<n; i++)
			s += "   ";
		return s;
	}
}
