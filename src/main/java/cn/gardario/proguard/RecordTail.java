/*
 * A serializable holder for a count, an offset and a kind, all starting at zero, with no behavior
 * of its own.
 */
package cn.gardario.proguard;

import java.io.Serializable;

final class RecordTail implements Serializable {
	protected short count = 0;
	protected int offset = 0;
	protected byte kind = 0;
}
