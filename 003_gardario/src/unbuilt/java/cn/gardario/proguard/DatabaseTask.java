/*
 * Unit of work that DatabaseOperationCenter's worker runs with the opened ContactDatabase while it
 * holds the queue lock.
 */
package cn.gardario.proguard;

public interface DatabaseTask {
	public void execute(ContactDatabase database);
}
