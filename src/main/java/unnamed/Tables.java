/*
 * Holds two-entry byte tables of layout spacings such as margins, gaps and insets, read by index;
 * both entries of each pair are equal.
 */
package unnamed;

public final class Tables {
	public static final byte[] titleInset = new byte[] {6,6};
	public static final byte[] margin = new byte[] {9,9};
	public static final byte[] headerGap = new byte[] {1,1};
	public static final byte[] bottomMargin = new byte[] {6,6};
	public static final byte[] scrollbarGap = new byte[] {6,6};	
	public static final byte[] itemGap = new byte[] {6,6};
	public static final byte[] softkeyInset = new byte[] {3,3};
}
