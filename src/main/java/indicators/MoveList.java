/*
 * Keeps the undo history of SizeMove entries for DividerMouseListener, holding one entry per
 * getIndex value and offering lookups that remove entries by either stored index.
 */
package indicators;

import java.util.ArrayList;

class MoveList extends ArrayList {
  final DividerMouseListener d;
  
  MoveList(DividerMouseListener dml) {
    d = dml;
  }
  
  /**
   * Drops the first entry with the same getIndex before appending, so there is one entry per index
   * as long as every insertion goes through here.
   */
  @Override
  public boolean add(Object o) {
    SizeMove muh = (SizeMove)o;
    // Keep at most one move per component index
    for (int i = 0; i < size(); i++) {
      SizeMove prev = (SizeMove)get(i);
      if (muh.getIndex() == prev.getIndex()) {
        remove(prev);
        break;
      }
    }

    return super.add(muh);
  }
  
  public void removeByTarget(int destIndex) {
    for (int j = 0; j < size(); j++) {
      SizeMove prev = (SizeMove)get(j);
      if (prev.getNeighborIndex() == destIndex)
        remove(prev);
    }
  }
  
  /**
   * Removes and returns the first entry whose getIndex equals the argument, or null when none
   * matches.
   */
  public Object takeBySource(int sourceIndex) {
    for (int j = 0; j < size(); j++) {
      SizeMove prev = (SizeMove)get(j);
      if (prev.getIndex() == sourceIndex) {
        remove(prev);
        return prev;
      }
    }
    return null;
  }
}
