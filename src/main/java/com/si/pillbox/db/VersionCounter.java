/*
 * Counter raised by each DAO write, letting a holder compare its copy with the shared one and
 * catch up: syncFrom copies the other value only when it is larger.
 */
package com.si.pillbox.db;

public class VersionCounter
{
	private final Object lock = new Object();
	
	private volatile long value;
	
	public VersionCounter()
	{
		
	}
	
	VersionCounter(long value)
	{
		this.value = value;
	}
	
	public void increment()
	{
		synchronized (lock) {
			value++;
		}
	}
	
	public boolean syncFrom(VersionCounter another)
	{
		synchronized (lock) {
			if (this.isOlderThan(another)) {
				this.value = another.value;
				return true;
			}
			return false;
		}
	}
	
	public boolean isOlderThan(VersionCounter another)
	{
		synchronized (lock) {
			return this.value < another.value;
		}
	}
}
