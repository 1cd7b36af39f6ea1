/* One binding of an environment: a name, its current value and the id of what the value denotes */
class EnvItem {
	String name;
	String value;
	int id;
	static int serial = 0;								//source of fresh ids

	EnvItem() {
		// Each item made without an id takes the next serial number, so these ids are distinct.
		id = serial++;
	}

	EnvItem(String name, String value) {
		this();
		this.name = name;
		this.value = value;
	}

	/**
	 * Reuses a given id, so the item matches the original under lookUpmem.
	 */
	EnvItem(String name, String value, int id) {
		this.name = name;
		this.value = value;
		this.id = id;
	}
}
