package indicators;

class SelectionHandler implements RangeListener {
        final ChartPanel3 owner;
        
        SelectionHandler(ChartPanel3 owner) {
                this.owner = owner;
        }
        
        public void onRangeChanged(int offset, int length) {
                if(owner.view.isRangeVisible(offset, offset + length)) {
                        owner.applyRange(offset, length);
                } else {
                        owner.view.updateScrollBar();
                }
        }
}
