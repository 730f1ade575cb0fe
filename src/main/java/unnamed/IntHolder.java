package unnamed;

/**
 * Holds a mutable int value.
 */
public final class IntHolder {
  /**
   * The value.
   */
  public int value = 0;

  /**
   * Constructs a holder with the given value.
   * @param value the value
   */
  public IntHolder(int value) {
    // The value can be changed directly through the public field after construction.
    this.value = value;
  }
}
