/*
 * Runnable that disposes the owner's scan panel, if any, then clears the field.
 */
package indicators;

class DisposeTask2 implements Runnable  {

	final CommandHandler owner;

	DisposeTask2(CommandHandler v) {
		this.owner = v;
	}

	public void run() {
		if(owner.scanPanel != null) {
			owner.scanPanel.dispose();
			// Nulling the field makes a repeated run skip dispose.
			owner.scanPanel = null;
		}            
	}


}
