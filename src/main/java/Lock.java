/* Lock shared by the copies a replication made: the next copy waits until one of them reduces */
class Lock {
	boolean val;

	Lock(boolean val) {
		// The parser creates each replication's lock with false.
		this.val = val;
	}
}
