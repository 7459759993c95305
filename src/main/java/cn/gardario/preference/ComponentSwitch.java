/*
 * Every switch starts at SUPPORTED, so all components are on until another value is written.
 */
package cn.gardario.preference;

/**
 * Which data components DataModelCenter creates; a switch equal to SUPPORTED turns its component
 * on. DataModelCenter.applySupportSettings writes them from the domain-status map.
 */
public class ComponentSwitch {
	public static final int SUPPORTED = 1;
	public static int APP = SUPPORTED;
	public static int CONTACT = SUPPORTED;
	public static int LOCATION = SUPPORTED;
	public static int MEMO = SUPPORTED;
}
