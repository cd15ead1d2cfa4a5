/*
 * Reacts to a range change on a chart panel. If the range from offset to offset + length is
 * visible, the panel scrolls to it; otherwise only the scroll bar is refreshed.
 */
package indicators;

class SelectionHandler implements RangeListener {
        final ChartPanel3 owner;
        
        SelectionHandler(ChartPanel3 owner) {
                this.owner = owner;
        }
        
        public void onRangeChanged(int offset, int length) {
                if(owner.context.isRangeVisible(offset, offset + length)) {
                        owner.scrollToRange(offset, length);
                } else {
                        owner.context.updateScrollBar();
                }
        }
}
