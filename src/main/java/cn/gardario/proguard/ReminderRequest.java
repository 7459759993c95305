package cn.gardario.proguard;

/**
 * A reminder (domain reminder); parsed as a note.
 */
public class ReminderRequest extends ReminderMode {
}
