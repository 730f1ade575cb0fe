package unnamed;

/**
 * Each table holds two equal bytes.
 */
public final class Tables {
	public static final byte[] tableA = new byte[] {6,6};
	public static final byte[] tableB = new byte[] {9,9};
	public static final byte[] tableC = new byte[] {1,1};
	public static final byte[] tableD = new byte[] {6,6};
	public static final byte[] tableE = new byte[] {6,6};	
	public static final byte[] tableF = new byte[] {6,6};
	public static final byte[] tableG = new byte[] {3,3};
}
