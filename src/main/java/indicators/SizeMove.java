/*
 * Records one divider move as the two component indexes and the amount moved, for a
 * DividerMouseListener to undo. The constructor fixes every field, and afterwards the fields are
 * only read: owner directly within the package, the rest through the getters.
 */
package indicators;

/**
 * One undoable divider move of a DividerMouseListener: the component at <code>index</code> took
 * <code>amount</code> pixels from (or gave them back to) the component at <code>neighborIndex</code>.
 * <code>amount</code> is the original size of the component that dropped to zero.
 */
class SizeMove {
  final DividerMouseListener owner;
  private final int index;
  private final int neighborIndex;
  private final int amount;

  SizeMove(DividerMouseListener owner, int index, int neighborIndex, int amount) {
    this.owner = owner;
    this.index = index;
    this.neighborIndex = neighborIndex;
    this.amount = amount;
  }

  int getIndex() {
    return index;
  }

  int getNeighborIndex() {
    return neighborIndex;
  }

  int getAmount() {
    return amount;
  }
}
